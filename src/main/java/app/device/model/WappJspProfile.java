package app.device.model;

/**
 * Profile for id 522 (names starting WAPP-JSP).
 */
public class WappJspProfile extends DefaultProfile {
}
