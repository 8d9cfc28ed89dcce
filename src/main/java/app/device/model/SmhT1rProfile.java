package app.device.model;

/**
 * Profile for id 801 (SMH-T1R).
 */
public class SmhT1rProfile extends DefaultProfile {
}
