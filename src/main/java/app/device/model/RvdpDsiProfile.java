package app.device.model;

/**
 * Profile for id 603 (RVDP-DSI).
 */
public class RvdpDsiProfile extends DefaultProfile {
}
