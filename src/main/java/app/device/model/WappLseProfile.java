package app.device.model;

/**
 * Profile for id 412 (names starting WAPP-LSE).
 */
public class WappLseProfile extends DefaultProfile {
}
