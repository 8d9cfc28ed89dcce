package app.device.model;

/**
 * Profile for id 604 (RVDP-EGS).
 */
public class RvdpEgsProfile extends DefaultProfile {
}
