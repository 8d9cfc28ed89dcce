package app.device.model;

/**
 * Profile for id 624 (RVDP-RCSC).
 */
public class RvdpRcscProfile extends DefaultProfile {
}
