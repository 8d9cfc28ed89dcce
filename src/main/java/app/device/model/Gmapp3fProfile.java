package app.device.model;

/**
 * Profile for id 35 (names starting GMAPP3F).
 */
public class Gmapp3fProfile extends DefaultProfile {
}
