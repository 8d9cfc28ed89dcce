package app.device.model;

/**
 * Profile for id 440 (names starting WAPP-PS).
 */
public class WappPsProfile extends DefaultProfile {
}
