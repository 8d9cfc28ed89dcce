/*
 * Shows the stored user name only while the shared editor holds a session, since the stored
 * account can outlive the in-memory session.
 */
package com.sensorcam.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.atomslabs.sighthd.R;
import com.sensorcam.SensorCamStore;

/** Cloud management: the signed-in storage account, with sign out. */
public class AdvGuideStorageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sensorcam_storage);

        TextView account = findViewById(R.id.sensorcamStorageAccount);
        account.setText(SensorCamStore.edit(this).isLoggedIn()
                ? SensorCamStore.getUserName(this) : getString(R.string.sensorcam_not_signed_in));

        findViewById(R.id.sensorcamStorageSignOut).setOnClickListener(v -> {
            // logout also clears the stored account. RESULT_OK comes only from signing out; Close
            // finishes with the default canceled result.
            SensorCamStore.edit(this).logout();
            setResult(RESULT_OK);
            finish();
        });
        findViewById(R.id.sensorcamStorageClose).setOnClickListener(v -> finish());
    }
}
