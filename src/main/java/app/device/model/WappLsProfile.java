package app.device.model;

/**
 * Profile for id 410 (names starting WAPP-LS).
 */
public class WappLsProfile extends DefaultProfile {
}
