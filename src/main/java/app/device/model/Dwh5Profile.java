package app.device.model;

/**
 * Profile for id 2 (names starting DWH5).
 */
public class Dwh5Profile extends DefaultProfile {
}
