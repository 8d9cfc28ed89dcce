package app.device.model;

/**
 * Profile for id 3 (WAPP).
 */
public class WappProfile extends DefaultProfile {
}
