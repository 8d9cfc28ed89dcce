package app.device.model;

/**
 * Profile for ids 556 (DC-X1LR) and 558 (DC-X2LR).
 */
public class DcX1lrProfile extends DefaultProfile {
}
