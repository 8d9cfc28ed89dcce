package app.device.model;

/**
 * Profile for ids 33 (names starting GMAPP3D) and 34 (names starting GMAPP3E).
 */
public class Gmapp3dProfile extends DefaultProfile {
}
