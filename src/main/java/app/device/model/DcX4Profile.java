package app.device.model;

/**
 * Profile for id 559 (DC-X4).
 */
public class DcX4Profile extends DefaultProfile {
}
