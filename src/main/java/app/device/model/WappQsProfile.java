package app.device.model;

/**
 * Profile for id 513 (names starting WAPP-QS).
 */
public class WappQsProfile extends DefaultProfile {
}
