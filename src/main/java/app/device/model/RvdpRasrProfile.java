package app.device.model;

/**
 * Profile for id 612 (RVDP-RASR).
 */
public class RvdpRasrProfile extends DefaultProfile {
}
