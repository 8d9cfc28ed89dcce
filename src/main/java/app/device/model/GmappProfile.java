package app.device.model;

/**
 * Profile for ids 11 (GMAPP) and 41 (names starting GMAPP4).
 */
public class GmappProfile extends DefaultProfile {
}
