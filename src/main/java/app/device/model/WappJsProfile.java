package app.device.model;

/**
 * Profile for id 521 (names starting WAPP-JS).
 */
public class WappJsProfile extends DefaultProfile {
}
