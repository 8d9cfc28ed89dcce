package app.device.model;

/**
 * Profile for id 1 (names starting DWS or DWH3).
 */
public class DwsProfile extends DefaultProfile {
}
