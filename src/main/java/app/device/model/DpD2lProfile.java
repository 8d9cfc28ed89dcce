package app.device.model;

/**
 * Profile for id 565 (DP-D2L).
 */
public class DpD2lProfile extends DefaultProfile {
}
