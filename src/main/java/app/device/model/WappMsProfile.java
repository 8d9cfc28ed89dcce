package app.device.model;

/**
 * Profile for ids 551 (names starting WAPP-MS) and 552 (names starting WAPP-EMS).
 */
public class WappMsProfile extends DefaultProfile {
}
