/*
 * Texture view whose zooming and tapping are handled by a ZoomController. The constructor installs
 * the controller's surface and touch listeners and applies every matrix the controller reports
 * through setTransform. attach binds the controller to a camera device channel, and release
 * removes touch handling and unbinds.
 */
package com.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

import core.device.CameraDevice;

public class TouchedTextureView extends TextureView {
    private ZoomController touchController;

    public TouchedTextureView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.setLongClickable(true);
        touchController = new ZoomController(context);
        setupListeners();
    }

    public void release() {
        // The surface texture listener stays installed; only touch input is cut off.
        setOnTouchListener(null);
        touchController.unbind();
    }

    public void setupListeners() {
        setSurfaceTextureListener(touchController.createSurfaceListener());
        setOnTouchListener(touchController.createTouchListener());
        touchController.setMatrixListener(this::setTransform);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The raw measure specs, not the sizes extracted from them, are passed on.
        touchController.setViewSize(widthMeasureSpec, heightMeasureSpec);
    }

    public void setSurfaceTextureCallback(ZoomController.OnSurfaceAvailableListener listener) {
        touchController.setSurfaceListener(listener);
    }

    public void attach(CameraDevice deviceController, int channel) {
        touchController.bind(deviceController, channel);
    }

    /**
     * The controller is bound first, and the tap listener is set after.
     */
    public void attachWithCallback(CameraDevice deviceController, int channel, ZoomController.OnTapListener callback) {
        attach(deviceController, channel);
        touchController.setTapListener(callback);
    }
}
