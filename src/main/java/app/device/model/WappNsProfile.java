package app.device.model;

/**
 * Profile for id 430 (names starting WAPP-NS).
 */
public class WappNsProfile extends DefaultProfile {
}
