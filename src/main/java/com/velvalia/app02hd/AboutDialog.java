/*
 * The version TextView counts taps in versionTaps. The fifth tap sets
 * ActivityMain.reattachCommonSettings and shows a toast. The count belongs to this dialog
 * instance, so a newly created dialog starts again at zero.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.atomslabs.sighthd.R;

/**
 * About: the app name and version. Tapping the version five times unlocks the "Common Settings"
 * menu item (ActivityMain adds it when the dialog closes).
 */
public class AboutDialog extends AlertDialog {

    private static final int UNLOCK_TAPS = 5;

    private int versionTaps = 0;

    public AboutDialog(Context context, String appName, String version, Object unused) {
        super(context, AlertDialog.THEME_HOLO_LIGHT);
        View layout = View.inflate(context, R.layout.about_dialog, null);
        ((TextView) layout.findViewById(R.id.aboutAppName)).setText(appName);
        TextView versionText = layout.findViewById(R.id.aboutVersion);
        versionText.setText(version);
        versionText.setOnClickListener(v -> {
            versionTaps++;
            // == rather than >= fires the flag and the toast once; later taps keep counting with
            // no effect.
            if (versionTaps == UNLOCK_TAPS) {
                ActivityMain.reattachCommonSettings = true;
                Toast.makeText(getContext(), R.string.about_common_settings_unlocked, Toast.LENGTH_SHORT).show();
            }
        });
        setView(layout);
        // OK only dismisses the dialog and resets nothing.
        setButton(BUTTON_POSITIVE, context.getString(R.string.btn_ok), (dialog, which) -> dismiss());
    }
}
