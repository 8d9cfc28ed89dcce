// Stand-in for the AVS360 Avisonic 360-degree video renderer (a vendor library): a plain TextureView that
// shows the frames drawn onto its decode surface as they are, without the spherical projection.
package com.AVS360.Avisonic.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;
import java.io.InputStream;

public class SphericalVideoPlayer extends TextureView {
    private Surface decodeSurface;
    private Handler messageHandler;
    private int tapWhat;
    private int tapArg1;

    public SphericalVideoPlayer(Context context) {
        super(context);
    }

    public SphericalVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes the renderer's parameters; the stand-in has no projection to set up, so it only closes the stream. */
    public void setParameter(InputStream in) throws IOException {
        in.close();
    }

    /** Starts rendering into the view's texture; message 1 on handler says the decode surface is ready. */
    public void start(SurfaceTexture texture, int width, int height, Handler handler) {
        decodeSurface = new Surface(texture);
        handler.sendEmptyMessage(1);
    }

    /** The Surface the decoder draws the frames onto; null before start. */
    public Surface getVideoDecodeSurface() {
        return decodeSurface;
    }

    public void release() {
        if (decodeSurface != null) {
            decodeSurface.release();
            decodeSurface = null;
        }
    }

    /** The stand-in shows the frames as they are: nothing to re-project on a new size. */
    public void resize(int width, int height) {
    }

    /** 1 = the normal field of view, 2 = zoomed; the stand-in shows the frames as they are. */
    public void setRatio(int ratio) {
    }

    /** A tap posts what with arg1 on handler. */
    public void setMessageHandler(Handler handler, int what, int arg1) {
        messageHandler = handler;
        tapWhat = what;
        tapArg1 = arg1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && messageHandler != null) {
            messageHandler.obtainMessage(tapWhat, tapArg1, 0).sendToTarget();
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
