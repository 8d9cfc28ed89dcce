package app.device.model;

/**
 * Profile for id 703 (SAPP-IS).
 */
public class SappIsProfile extends DefaultProfile {
}
