package app.device.model;

/**
 * Profile for ids 541 (DC-X1) and 543 (DC-X2).
 */
public class DcX1Profile extends DefaultProfile {
}
