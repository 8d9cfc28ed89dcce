package app.device.model;

/**
 * Profile for id 311 (names starting HDNVR9).
 */
public class Hdnvr9Profile extends DefaultProfile {
}
