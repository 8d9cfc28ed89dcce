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
import java.util.Properties;

public class SphericalVideoPlayer extends TextureView {
    private final Properties parameters = new Properties();
    private Surface decodeSurface;
    private Handler messageHandler;
    private int tapWhat;
    private int tapArg1;
    private int viewWidth;
    private int viewHeight;
    private int ratio = 1;

    public SphericalVideoPlayer(Context context) {
        super(context);
    }

    public SphericalVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Reads the renderer's parameters ("key=value" lines). */
    public void setParameter(InputStream in) throws IOException {
        try {
            parameters.load(in);
        } finally {
            in.close();
        }
    }

    public String getParameter(String key) {
        return parameters.getProperty(key);
    }

    /** Starts rendering into the view's texture; message 1 on handler says the decode surface is ready. */
    public void start(SurfaceTexture texture, int width, int height, Handler handler) {
        viewWidth = width;
        viewHeight = height;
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

    public void resize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /** 1 = the normal field of view, 2 = zoomed. */
    public void setRatio(int ratio) {
        this.ratio = ratio;
    }

    public int getRatio() {
        return ratio;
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
