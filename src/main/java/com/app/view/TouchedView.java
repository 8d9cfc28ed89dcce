/*
 * Image view that shows camera frames from a CameraDevice and lets a ZoomController pan and zoom
 * them. attach registers the view as a frame listener and binds the controller. Each onFrame call
 * is posted to a Handler, which sets the bitmap and reports new image sizes to the controller.
 * onMeasure fits the image centered in the view and hands that base matrix and its offsets to the
 * controller, whose later matrices are applied with setImageMatrix. release undoes attach.
 */
package com.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import core.device.CameraDevice;
import core.device.FrameListener;

public class TouchedView extends AppCompatImageView implements FrameListener {
    private ZoomController touchController;
    private Matrix matrix = new Matrix();
    private float imageWidth, imageHeight;
    private Bitmap lastFrame = null;
    private CameraDevice device;

    public TouchedView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        super.setClickable(true);
        this.setLongClickable(true);
        touchController = new ZoomController(context);
        setScaleType(ScaleType.MATRIX);
    }

    public synchronized Bitmap getLastFrame() {
        return lastFrame;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Fit-center scale: a 1920x1080 frame in a 1080x1920 view gives min(0.5625, 1.78) =
        // 0.5625. The image is then drawn at 1080x607.5, so translateY is (1920 - 607.5) / 2 =
        // 656.25.
        final float scale = Math.min(widthSize / imageWidth, heightSize / imageHeight);

        matrix.setScale(scale, scale);
        final float translateX = (widthSize - imageWidth * scale) / 2.0f;
        final float translateY = (heightSize - imageHeight * scale) / 2.0f;
        matrix.postTranslate(translateX, translateY);
        setImageMatrix(matrix);
        touchController.setViewSize(widthMeasureSpec, heightMeasureSpec);
        touchController.setMatrix(matrix, translateX, translateY);
    }

    public void attach(CameraDevice deviceController, int channel) {
        device = deviceController;
        deviceController.registerListener(this);
        setOnTouchListener(touchController.createTouchListener());
        touchController.bind(deviceController, channel);
        touchController.setMatrixListener(this::setImageMatrix);
    }

    public void attachWithCallback(CameraDevice deviceController, int channel, ZoomController.OnTapListener callback) {
        attach(deviceController, channel);
        touchController.setTapListener(callback);
    }

    public void release() {
        setOnTouchListener(null);
        touchController.unbind();
        // device is cleared so that a second release skips unregistering.
        if (device != null) {
            device.unregisterListener(this);
            device = null;
        }
    }

    /**
     * The Handler is bound to the looper of the thread that constructs the view, normally the main
     * thread. Frames delivered on any thread are therefore applied there, where changing the view
     * is allowed.
     */
    private Handler frameHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            final Bundle bundle = message.getData();
            final Bitmap bitmap = bundle.getParcelable("image");
            if(bitmap == null)
                return false;
            lastFrame = bitmap;
            // The size is pushed to the controller only when it changes, not for every frame.
            if(!(imageWidth == bitmap.getWidth() && imageHeight == bitmap.getHeight())) {
                imageWidth = bitmap.getWidth();
                imageHeight = bitmap.getHeight();
                touchController.setImageSize(bitmap.getWidth(), bitmap.getHeight());
            }
            setImageBitmap(bitmap);
            invalidate();
            return true;
        }
    });

    @Override
    public void onFrame(Bitmap bmp, Object tag) {
        // The bitmap travels in a Bundle under the "image" key, which the handler reads back.
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putParcelable("image", bmp);
        msg.setData(bundle);
        frameHandler.sendMessage(msg);
    }

    @Override
    public void onFrameTiming(int ms, Object tag, int size, int avgBitrate) {

    }

    @Override
    public void onFrameBrightness(int brightness, Object tag, int size, int avgBitrate) {

    }
}
