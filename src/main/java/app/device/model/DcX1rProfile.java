package app.device.model;

/**
 * Profile for ids 542 (DC-X1R) and 544 (DC-X2R).
 */
public class DcX1rProfile extends DefaultProfile {
}
