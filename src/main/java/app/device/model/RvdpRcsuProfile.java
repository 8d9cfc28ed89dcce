package app.device.model;

/**
 * Profile for id 621 (names starting RVDP-RCSU).
 */
public class RvdpRcsuProfile extends DefaultProfile {
}
