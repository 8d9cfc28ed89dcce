package app.device.model;

/**
 * Profile for id 547 (DP-D2A).
 */
public class DpD2aProfile extends DefaultProfile {
}
