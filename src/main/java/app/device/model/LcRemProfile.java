package app.device.model;

/**
 * Profile for id 573 (names starting LC-REM).
 */
public class LcRemProfile extends DefaultProfile {
}
