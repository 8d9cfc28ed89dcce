package app.device.model;

/**
 * Profile for id 650 (RVDP-OCSRO).
 */
public class RvdpOcsroProfile extends DefaultProfile {
}
