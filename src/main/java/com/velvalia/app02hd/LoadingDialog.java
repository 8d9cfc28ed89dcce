/*
 * Shows a wait dialog that dismisses itself after the given number of seconds, counting down by
 * reposting itself to a Handler once a second. Three constructors inflate the same layout and
 * differ only in setting an optional title or in hiding the progress bar. Each sets the tip text
 * only when a resource id is given and then posts the first tick. onStop removes any pending tick,
 * so the countdown ends however the dialog closes.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.atomslabs.sighthd.R;

public class LoadingDialog extends AlertDialog implements Runnable
{
    private int tickIntervalMs = 1000;

    protected int remainingSeconds = 30;
    protected TextView tipView;


    public LoadingDialog(Context context, int seconds, Integer tipResId)
    {
        super(context, 3);
        this.remainingSeconds = seconds;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View layout = inflater.inflate( R.layout.loading_dlgwait, null );
        setView( layout );

        // With a null tipResId, tipView stays null and the layout's own tip text is kept.
        if (tipResId != null)
        {
            tipView = layout.findViewById(R.id.text_tip);
            tipView.setText(tipResId);
        }
        scheduleTick(1000);
    }
    public LoadingDialog(Context context, int seconds, Integer tipResId, boolean isTitleless)
    {
        super(context, 3);
        this.remainingSeconds = seconds;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View layout = inflater.inflate( R.layout.loading_dlgwait, null );
        setView( layout );

        if (tipResId != null)
        {
            tipView = layout.findViewById(R.id.text_tip);
            tipView.setText(tipResId);
        }

        // The progress bar is hidden when isTitleless is false and left visible when it is true.
        if (!isTitleless) {
            ProgressBar progressBar = layout.findViewById(R.id.progress_bar);
            progressBar.setVisibility(View.GONE);
        }
        scheduleTick(1000);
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

    @Override
    public void run()
    {
        remainingSeconds--;
        // E.g. seconds = 30 dismisses on the 30th tick, about 30 s after construction; seconds of
        // 1 or less dismisses on the first tick.
        if (remainingSeconds <= 0)
        {
            // dismiss() reaches onStop and cancelCountdown, which leaves remainingSeconds at 100.
            dismiss();
            return;
        }
        handler.postDelayed(this, tickIntervalMs);
    }

    protected void cancelCountdown()
    {
        remainingSeconds = 100;
        handler.removeCallbacks(this);
    }

    class LoadingTickHandler extends Handler
    {
    }

    LoadingTickHandler handler = new LoadingTickHandler();

    public LoadingDialog(Context context,int seconds, Integer tipResId, Integer titleResId) {
        super(context,3);
        remainingSeconds = seconds;

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View layout = inflater.inflate( R.layout.loading_dlgwait, null );


        // The title is set before setView, and only when a resource id is given.
        if (titleResId != null) {
            setTitle(titleResId);
        }
        setView( layout );

        if (tipResId != null) {
            tipView = layout.findViewById(R.id.text_tip);
            tipView.setText(tipResId);
        }
        scheduleTick(1 * 1000);
    }

}
