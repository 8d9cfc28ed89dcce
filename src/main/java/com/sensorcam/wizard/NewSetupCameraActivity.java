/*
 * Reads the DID and SSID from the shared editor, so whatever filled the editor earlier decides
 * what shows here, and nothing is saved on this screen. Next starts FirstGuideOnActivity and
 * finishes this one, so going back from the guide does not return here.
 */
package com.sensorcam.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.atomslabs.sighthd.R;
import com.sensorcam.SensorCamEditor;
import com.sensorcam.SensorCamStore;

/** A sensor camera found by the wizard: shows its DID and Wi-Fi, then goes on to the setup guide. */
public class NewSetupCameraActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sensorcam_new_setup);

        SensorCamEditor editor = SensorCamStore.edit(this);
        ((TextView) findViewById(R.id.sensorcamNewSetupDid)).setText(editor.getDid());
        ((TextView) findViewById(R.id.sensorcamNewSetupSsid)).setText(editor.getSsid());

        findViewById(R.id.sensorcamNewSetupNext).setOnClickListener(v -> {
            startActivity(new Intent(this, FirstGuideOnActivity.class));
            finish();
        });
    }
}
