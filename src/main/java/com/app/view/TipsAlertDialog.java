/*
 * Builds a light-themed alert dialog from the tips layout that by default shows only a message.
 * Construction inflates the layout, hides the title, every optional section and both buttons, then
 * fills in or hides the message. A later setOkListener call reveals the OK button with the
 * caller's handler and turns off cancellation.
 */
package com.app.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.atomslabs.sighthd.R;

public class TipsAlertDialog extends AlertDialog.Builder {
    private Context context;
    private TextView titleView;
    private TextView messageView;
    private LinearLayout switchLayer;
    private RelativeLayout editTextLayer;
    private LinearLayout progressLayer;

    private TextView okButton, cancelButton;

    public TipsAlertDialog(Context context, CharSequence msg) {
        super(context, AlertDialog.THEME_HOLO_LIGHT);
        this.context = context;
        this.setupViews(msg);
    }

    private void setupViews(CharSequence msg) {
        View dialogView = View.inflate(this.context, R.layout.tips_alert_dialog, null);

        this.titleView = dialogView.findViewById(R.id.tipsDialogTitle);
        this.messageView = dialogView.findViewById(R.id.tipsDialogMsg);

        this.editTextLayer = dialogView.findViewById(R.id.tipsDialogEditTextLayout);

        this.okButton     = dialogView.findViewById(R.id.tipsDialogOk);
        this.cancelButton = dialogView.findViewById(R.id.tipsDialogCancel);

        this.switchLayer = dialogView.findViewById(R.id.tipsDialogSwitchLayer);

        this.progressLayer = dialogView.findViewById(R.id.tipsDialogProgressLayer);

        /* Hide all interactive UI */
        this.titleView.setVisibility(View.GONE);
        this.editTextLayer.setVisibility(View.GONE);
        this.switchLayer.setVisibility(View.GONE);

        this.progressLayer.setVisibility(View.GONE);
        this.okButton.setVisibility(View.GONE);
        this.cancelButton.setVisibility(View.GONE);

        // A null message collapses the text view rather than showing it empty.
        if (msg != null) {
            this.messageView.setText(msg);
        } else {
            this.messageView.setVisibility(View.GONE);
        }

        this.setView(dialogView);
    }

    /**
     * A null listener changes nothing, so the button stays hidden and the dialog stays cancelable.
     * Like every Builder setting, this applies only to dialogs created after the call, so call it
     * before create or show.
     */
    public void setOkListener(final View.OnClickListener listener) {
        if (listener != null) {
            this.okButton.setOnClickListener(listener);
            this.okButton.setVisibility(View.VISIBLE);
            this.setCancelable(false);
        }
    }
}
