package app.device.model;

/**
 * Profile for ids 611 (RVDP-RASRA) and 622 (RVDP-RCSRA).
 */
public class RvdpRasraProfile extends DefaultProfile {
}
