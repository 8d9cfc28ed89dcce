package app.device.model;

/**
 * Profile for ids 101 (GMPT), 111 (names starting GMPT2) and 121 (names starting GMPT3).
 */
public class GmptProfile extends DefaultProfile {
}
