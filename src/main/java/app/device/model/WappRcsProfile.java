package app.device.model;

/**
 * Profile for id 451 (names starting WAPP-RCS) and base of NvrProfile.
 */
public class WappRcsProfile extends DefaultProfile {
}
