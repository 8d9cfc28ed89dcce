package app.device.model;

/**
 * Profile for id 613 (RVDP-RASU).
 */
public class RvdpRasuProfile extends DefaultProfile {
}
