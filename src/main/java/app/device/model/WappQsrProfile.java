package app.device.model;

/**
 * Profile for id 512 (names starting WAPP-QSR).
 */
public class WappQsrProfile extends DefaultProfile {
}
