package app.device.model;

/**
 * Profile for id 414 (names starting WAPP-LSEP).
 */
public class WappLsepProfile extends DefaultProfile {
}
