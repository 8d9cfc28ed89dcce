package app.device.model;

/**
 * Profile for id 620 (names starting RVDP-RCS not matched by a more specific RVDP-RCS name).
 */
public class RvdpRcsProfile extends DefaultProfile {
}
