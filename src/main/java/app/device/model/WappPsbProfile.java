package app.device.model;

/**
 * Profile for id 441 (names starting WAPP-PSB).
 */
public class WappPsbProfile extends DefaultProfile {
}
