package app.device.model;

/**
 * Profile for ids 31 (names starting GMAPP3) and 32 (names starting GMAPP3B).
 */
public class Gmapp3Profile extends DefaultProfile {
}
