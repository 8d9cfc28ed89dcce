package app.device.model;

/**
 * Profile for id 531 (names starting WAPP-EI2R).
 */
public class WappEi2rProfile extends DefaultProfile {
}
