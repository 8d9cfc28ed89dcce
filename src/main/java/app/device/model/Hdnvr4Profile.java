package app.device.model;

/**
 * Profile for id 301 (names starting HDNVR4).
 */
public class Hdnvr4Profile extends DefaultProfile {
}
