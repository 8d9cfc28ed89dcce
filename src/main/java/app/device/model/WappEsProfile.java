package app.device.model;

/**
 * Profile for id 501 (names starting WAPP-ES).
 */
public class WappEsProfile extends DefaultProfile {
}
