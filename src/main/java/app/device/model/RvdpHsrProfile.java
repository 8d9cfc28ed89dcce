package app.device.model;

/**
 * Profile for id 630 (RVDP-HSR).
 */
public class RvdpHsrProfile extends DefaultProfile {
}
