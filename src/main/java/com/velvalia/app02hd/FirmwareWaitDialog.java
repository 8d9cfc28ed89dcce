/*
 * Shows a firmware-upgrade wait dialog with a per-second countdown, driven by posting the dialog
 * itself as a Runnable to a Handler. The constructor sets the initial text and posts the first
 * tick. Each run() decrements remainingSeconds and then either reposts with an updated wait tip
 * or, at zero, switches to the finish text and stops. The OK button and onStop both end the
 * countdown by removing any pending tick.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.atomslabs.sighthd.R;

public class FirmwareWaitDialog extends AlertDialog implements Runnable
{
    private Context context;
    private int tickIntervalMs = 1000;
    protected int remainingSeconds = 300;
    protected TextView tipView;

    public FirmwareWaitDialog(Context context, int seconds, int mode)
    {
        super(context);
        this.context = context;
        this.remainingSeconds = seconds;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View layout = inflater.inflate( R.layout.dlg_wait_firmware2, null );
        setView( layout );

        // Field initializers for handler and dismissListener run right after super(), so both are
        // ready before they are used here and in scheduleTick.
        okButton = layout.findViewById(R.id.btn_OK);
        okButton.setOnClickListener(dismissListener);

        tipView = layout.findViewById(R.id.text_tip);
        scheduleTick(1000);

        String tips = context.getString(R.string.FWUploadOK) + "\n"
                + context.getString(R.string.startUpgradeFW) + "\n"
                + context.getString(R.string.PressSkipOrFinishToContinue);

        String title = String.format("%s\n%s",
                context.getString(R.string.UploadFW), tips);

        // The assembled text is itself used as a format string, so a format specifier in the
        // string resources receives remainingSeconds; String.format ignores the argument when
        // there is none.
        String text = String.format(title, remainingSeconds);
        tipView.setText(text);
    }

    protected void scheduleTick(int delayMillis)
    {
        tickIntervalMs = delayMillis;
        handler.postDelayed(this, delayMillis);
    }

    @Override
    protected void onStop()
    {
        cancelCountdown();
        super.onStop();
    }




    /**
     * Reposts itself every second until zero. At zero the count is clamped, the button label
     * switches to finish and the finish tip stays.
     */
    @Override
    public void run()
    {
        remainingSeconds--;
        // E.g. with seconds = 3, the ticks at 1 s and 2 s show 2 and 1, and the third tick reaches
        // 0 and shows the finish text without reposting.
        if (remainingSeconds <= 0)
        {
            remainingSeconds = 0;

            String tips = context.getString(R.string.FWUploadOK) + "\n"
                    + context.getString(R.string.startUpgradeFW) + "\n"
                    + context.getString(R.string.PressSkipOrFinishToContinue);

            String title = String.format("%s\n%s",
                    context.getString(R.string.finish), tips);

            String text = String.format(title, remainingSeconds);
            tipView.setText(text);
            okButton.setText(context.getString(R.string.finish));
            return;
        }


        // Reposts before updating the text, so the next tick is queued tickIntervalMs from now.
        handler.postDelayed(this, tickIntervalMs);

        String tips =  context.getString(R.string.FWUploadOK) + "\n"
                        + context.getString(R.string.startUpgradeFW) + "\n"
                        + context.getString(R.string.PressSkipOrFinishToContinue);

        String title = String.format("%s\n%s",
                    tips, context.getText(R.string.tips_wait_time).toString());

        String text = String.format(title, remainingSeconds);
        tipView.setText(text);
    }

    protected void cancelCountdown()
    {
        // Removing the callback drops any queued tick; remainingSeconds is reset to 100 as well.
        remainingSeconds = 100;
        handler.removeCallbacks(this);
    }

    class FirmwareTickHandler extends Handler
    {
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the dialog, and
     * run() executes there, so construction belongs on the UI thread.
     */
    FirmwareTickHandler handler = new FirmwareTickHandler();

    private View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // dismiss() leads to onStop, which calls cancelCountdown, so remainingSeconds ends at
            // 100 rather than the 0 set here.
            remainingSeconds = 0;
            FirmwareWaitDialog.this.dismiss();
        }
    };

    public Button okButton;

}
