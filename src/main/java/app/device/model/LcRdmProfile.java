package app.device.model;

/**
 * Profile for id 572 (names starting LC-RDM).
 */
public class LcRdmProfile extends DefaultProfile {
}
