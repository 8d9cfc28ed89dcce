/*
 * Both buttons end in done, which saves the editor's camera fields and adds the camera to the
 * device list once. Sign in registers a callback and starts the editor's login. On success the
 * callback binds the camera on the login thread and then runs done on the UI thread. On failure it
 * shows a toast and the screen stays open.
 */
package com.sensorcam.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.atomslabs.sighthd.R;
import com.sensorcam.SensorCamCallback;
import com.sensorcam.SensorCamEditor;
import com.sensorcam.SensorCamInfo;
import com.sensorcam.SensorCamStore;

import core.device.DeviceDb;
import core.device.DeviceManager;

/**
 * Setup guide of a sensor camera: sign in to the storage account, which binds the camera to it,
 * or skip. Either way the camera is stored and saved in the camera list.
 */
public class FirstGuideOnActivity extends Activity {

    private EditText userInput;
    private EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sensorcam_first_guide);

        SensorCamEditor editor = SensorCamStore.edit(this);
        ((TextView) findViewById(R.id.sensorcamGuideDid)).setText(editor.getDid());
        userInput = findViewById(R.id.sensorcamGuideUser);
        passwordInput = findViewById(R.id.sensorcamGuidePassword);
        // Fills in the last signed-in user name; the password field starts empty.
        userInput.setText(SensorCamStore.getUserName(this));

        findViewById(R.id.sensorcamGuideSignIn).setOnClickListener(v -> signIn());
        findViewById(R.id.sensorcamGuideSkip).setOnClickListener(v -> done());
    }

    private void signIn() {
        final SensorCamEditor editor = SensorCamStore.edit(this);
        // Set anew on each tap, replacing any earlier callback on the shared editor.
        editor.setCallback(new SensorCamCallback() {
            @Override
            public void onLogout() {
            }

            @Override
            public void onLoginFailed(SensorCamInfo info) {
                runOnUiThread(() -> Toast.makeText(FirstGuideOnActivity.this,
                        R.string.sensorcam_login_failed, Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onLoginInfo(SensorCamInfo info) {
            }

            @Override
            public void onLoginSuccess() {
                // Runs on the login thread, so bind stays off the UI thread, while done has to hop
                // back to it.
                editor.bind(editor.getDid());
                runOnUiThread(() -> done());
            }
        });
        // The user name is trimmed; the password is passed as typed.
        editor.login(userInput.getText().toString().trim(), passwordInput.getText().toString());
    }

    /** Stores the camera, adds it to the camera list when it is not there yet, and closes. */
    private void done() {
        SensorCamEditor editor = SensorCamStore.edit(this);
        SensorCamStore.save(this);
        String did = editor.getDid();
        // Skips an empty DID and one DeviceManager already knows, so repeating the guide adds no
        // duplicate.
        if (did != null && did.length() > 0 && DeviceManager.getDeviceById(did) == null) {
            // An empty or null name falls back to the DID, so DID X is listed as X.
            String name = editor.getName() == null || editor.getName().length() == 0 ? did : editor.getName();
            DeviceDb.addDevice(this, name, did, editor.getPassword());
        }
        setResult(RESULT_OK);
        finish();
    }
}
