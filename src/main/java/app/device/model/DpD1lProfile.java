package app.device.model;

/**
 * Profile for id 534 (DP-D1L).
 */
public class DpD1lProfile extends DefaultProfile {
}
