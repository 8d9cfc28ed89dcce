package app.device.model;

/**
 * Profile for ids 21 (names starting GMAPP2) and 51 (names starting GMAPP5).
 */
public class Gmapp2Profile extends DefaultProfile {
}
