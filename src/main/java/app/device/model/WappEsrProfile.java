package app.device.model;

/**
 * Profile for id 511 (names starting WAPP-ESR).
 */
public class WappEsrProfile extends DefaultProfile {
}
