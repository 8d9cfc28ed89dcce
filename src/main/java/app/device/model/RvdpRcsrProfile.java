package app.device.model;

/**
 * Profile for id 623 (RVDP-RCSR).
 */
public class RvdpRcsrProfile extends DefaultProfile {
}
