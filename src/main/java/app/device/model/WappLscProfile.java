package app.device.model;

/**
 * Profile for id 411 (names starting WAPP-LSC).
 */
public class WappLscProfile extends DefaultProfile {
}
