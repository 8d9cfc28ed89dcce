/*
 * Shows a camera's password form and returns the entered passwords as the activity result. It does
 * not talk to the camera: the caller applies the change. The intent's extras give the device name,
 * the current password to compare with and whether the stricter rule applies. The device id and
 * the password type pass through unchanged.
 */
package core.account.password;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.atomslabs.sighthd.R;

/**
 * Password screen of a camera: old, new and confirmed password. OK returns them (RESULT_OK,
 * extras deviceId, passwordType, oldPwd, newPwd) when the old one is the camera's and the new one
 * is entered twice alike (with the enhanced rule: at least 8 characters, letters and digits).
 */
public class PasswordSettingActivity extends Activity {

    /**
     * The public keys name the result's extras read by the caller. The package-private ones below
     * can be set only by code in this package, such as PasswordSettingLauncher.
     */
    public static final String EXTRA_DEVICE_ID = "deviceId";
    public static final String EXTRA_PASSWORD_TYPE = "passwordType";
    public static final String EXTRA_OLD_PASSWORD = "oldPwd";
    public static final String EXTRA_NEW_PASSWORD = "newPwd";
    static final String EXTRA_ENHANCE_RULE = "enhanceRule";
    static final String EXTRA_NAME = "deviceName";
    static final String EXTRA_CURRENT_PASSWORD = "currentPwd";

    private static final int ENHANCED_MIN_LENGTH = 8;

    private EditText oldInput;
    private EditText newInput;
    private EditText confirmInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_setting);

        String name = getIntent().getStringExtra(EXTRA_NAME);
        ((TextView) findViewById(R.id.passwordSettingDevice)).setText(name == null ? "" : name);
        oldInput = findViewById(R.id.passwordSettingOld);
        newInput = findViewById(R.id.passwordSettingNew);
        confirmInput = findViewById(R.id.passwordSettingConfirm);

        findViewById(R.id.passwordSettingOk).setOnClickListener(v -> confirm());
        findViewById(R.id.passwordSettingCancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    private void confirm() {
        // Without a current-password extra the old field is not checked at all, so any old text is
        // accepted.
        String current = getIntent().getStringExtra(EXTRA_CURRENT_PASSWORD);
        String oldPwd = oldInput.getText().toString();
        String newPwd = newInput.getText().toString();

        // Checks stop at the first failure and show its toast: a wrong old password, an empty new
        // one, the enhanced rule when asked for, then a differing confirmation. An empty new
        // password is refused even without the enhanced rule.
        if (current != null && !current.equals(oldPwd)) {
            Toast.makeText(this, R.string.password_setting_wrong_old, Toast.LENGTH_SHORT).show();
            return;
        }
        if (newPwd.length() == 0) {
            Toast.makeText(this, R.string.password_setting_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (getIntent().getBooleanExtra(EXTRA_ENHANCE_RULE, false) && !isEnhanced(newPwd)) {
            Toast.makeText(this, R.string.password_setting_weak, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!newPwd.equals(confirmInput.getText().toString())) {
            Toast.makeText(this, R.string.password_setting_mismatch, Toast.LENGTH_SHORT).show();
            return;
        }

        // Int extras the caller did not pass come back as -1.
        Intent data = new Intent()
                .putExtra(EXTRA_DEVICE_ID, getIntent().getIntExtra(EXTRA_DEVICE_ID, -1))
                .putExtra(EXTRA_PASSWORD_TYPE, getIntent().getIntExtra(EXTRA_PASSWORD_TYPE, -1))
                .putExtra(EXTRA_OLD_PASSWORD, oldPwd)
                .putExtra(EXTRA_NEW_PASSWORD, newPwd);
        setResult(RESULT_OK, data);
        finish();
    }

    private static boolean isEnhanced(String pwd) {
        // "abcd1234" passes. "abcdefgh" fails for lack of a digit, and "abc123" fails for length.
        // Only ASCII letters count, so "äöüß1234" fails. matches needs the whole string to match,
        // hence the ".*" on both sides.
        return pwd.length() >= ENHANCED_MIN_LENGTH && pwd.matches(".*[A-Za-z].*") && pwd.matches(".*[0-9].*");
    }
}
