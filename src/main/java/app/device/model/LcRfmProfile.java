package app.device.model;

/**
 * Profile for id 574 (names starting LC-RFM).
 */
public class LcRfmProfile extends DefaultProfile {
}
