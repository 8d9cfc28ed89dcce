package app.device.model;

/**
 * Profile for id 601 (RVDP-JS).
 */
public class RvdpJsProfile extends DefaultProfile {
}
