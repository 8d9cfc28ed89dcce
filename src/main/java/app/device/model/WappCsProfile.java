package app.device.model;

/**
 * Profile for ids 401 (names starting WAPP-CS) and 420 (names starting WAPP-EHS).
 */
public class WappCsProfile extends DefaultProfile {
}
