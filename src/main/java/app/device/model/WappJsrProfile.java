package app.device.model;

/**
 * Profile for id 523 (names starting WAPP-JSR).
 */
public class WappJsrProfile extends DefaultProfile {
}
