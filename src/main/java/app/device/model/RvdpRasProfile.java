package app.device.model;

/**
 * Profile for id 610 (RVDP-RAS).
 */
public class RvdpRasProfile extends DefaultProfile {
}
