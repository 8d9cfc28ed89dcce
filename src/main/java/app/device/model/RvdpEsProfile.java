package app.device.model;

/**
 * Profile for id 602 (RVDP-ES).
 */
public class RvdpEsProfile extends DefaultProfile {
}
