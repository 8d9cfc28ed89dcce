package app.device.model;

/**
 * Profile for ids 546 (DP-D2R) and 566 (DP-D2LR).
 */
public class DpD2rProfile extends DefaultProfile {
}
