/*
 * Turns touches on a video view into pan, pinch-zoom and swipe actions, and forwards surface
 * lifecycle to a bound camera device. The owner attaches the listeners from createTouchListener
 * and createSurfaceListener, supplies the view size and a shared Matrix with edge offsets, and
 * optionally binds a CameraDevice with an index. Each touch event first goes through a
 * GestureDetector for tap and long-press callbacks. TouchListener then edits the shared matrix
 * relative to a snapshot taken at gesture start and reports it through OnMatrixChangedListener.
 * When the image sits at its minimum fit scale, a one-finger swipe instead becomes move commands
 * to the device, throttled by a 200 ms busy flag.
 */
package com.app.view;

import static android.graphics.Matrix.MSCALE_X;
import static android.graphics.Matrix.MSCALE_Y;
import static android.graphics.Matrix.MSKEW_X;
import static android.graphics.Matrix.MSKEW_Y;
import static android.graphics.Matrix.MTRANS_X;
import static android.graphics.Matrix.MTRANS_Y;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import core.device.CameraDevice;

/**
 * A controller to manage view zoom actions.
 */
public class ZoomController {

    private Context context;

    // The value of the view size
    private float viewWidth, viewHeight;

    // The value of the media player image
    private float imageWidth, imageHeight;

    // Enable UI debugging output
    private boolean debugEnabled = false;

    // Prevent swipe events from repeated operations
    private boolean busy = false;

    // Record the initial zoom factor of the media player image to the view
    private float minScale = 1f;

    /**
     * Shared transform applied to the image. setMatrix replaces this object with the caller's own,
     * and touch handling mutates it in place so the caller sees every change.
     */
    private Matrix matrix = new Matrix();
    /**
     * Snapshot of matrix taken when a gesture starts; drag and zoom results are computed from it
     * rather than accumulated per move event.
     */
    private Matrix savedMatrix = new Matrix();

    /**
     * Finger position at gesture start, used as the origin for both drags and swipes.
     */
    private PointF startPoint = new PointF();
    /**
     * Pivot for pinch zoom: the first touch point on a single-finger down, then the midpoint
     * between two fingers once a second one lands.
     */
    private PointF midPoint = new PointF();
    /**
     * offsetX and offsetY are the edge margins that clamping keeps the image within; startDistance
     * is the finger spacing when the pinch began.
     */
    private float offsetX, offsetY, startDistance;

    /**
     * Index reported to OnTapListener; it stays -1 until bind is called.
     */
    private int tapIndex = -1;
    private CameraDevice player;
    private GestureDetector gestureDetector;

    private OnTapListener tapListener;
    private OnMatrixChangedListener matrixListener;
    private OnSurfaceAvailableListener surfaceListener;

    /**
     * The matrix change callback interface when using zoom operation
     */
    public interface OnMatrixChangedListener {
        void onMatrixChanged(Matrix matrix);
    }

    /**
     * Tap event callback interface
     */
    public interface OnTapListener {
        /**
         * Triggered when the view is tapped
         *
         * @param index Binding index
         * @param e Touch event
         */
        public void onTap(int index, MotionEvent e);

        /**
         * Triggered when the view is pressed for a long time
         *
         * @param index Binding index
         * @param e Touch event
         */
        public void onLongPress(int index, MotionEvent e);
    }

    /**
     * Triggered when the view surface is created readily
     */
    public interface OnSurfaceAvailableListener {
        /**
         * @param st Current view surface texture
         * @param width View actual width
         * @param height View actual height
         */
        void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height);
    }

    /**
     * UI gesture detection
     */
    private class GestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (debugEnabled) {
                Toast.makeText(context, "onSingleTapUp", Toast.LENGTH_SHORT).show();
            }
            if (tapListener != null) {
                tapListener.onTap(tapIndex, e);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (tapListener != null) {
                tapListener.onLongPress(tapIndex, e);
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    /**
     * UI touch event
     */
    private class TouchListener implements View.OnTouchListener {
        int MODE_NONE = 0;
        int MODE_DRAG = 1;
        int MODE_ZOOM = 2;

        int mode = MODE_NONE;

        boolean hasMoved;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every event reaches the GestureDetector first, so taps and long presses are reported
            // regardless of the drag or zoom handling below.
            gestureDetector.onTouchEvent(event);
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mode = MODE_DRAG;
                    // A new gesture recomputes the fit scale from the current view and image sizes
                    // and snapshots the matrix, so drags start from the present transform.
                    updateMinScale();
                    savedMatrix.set(matrix);
                    midPoint.set(event.getX(), event.getY());
                    startPoint.set(midPoint);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting either finger of a pinch ends zooming; the remaining finger does
                    // nothing until a fresh ACTION_DOWN starts a drag.
                    mode = MODE_NONE;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == MODE_DRAG) {
                        // At or below the fit scale there is nothing to pan, so the move is only
                        // flagged as a swipe candidate for ACTION_UP. Otherwise the image is
                        // panned and clamped.
                        if (isAtMinScale()) {
                            hasMoved = true;
                            break;
                        } else {
                            hasMoved = false;
                            matrix.set(dragMatrix(savedMatrix, event, startPoint));
                            break;
                        }
                    }

                    if (MODE_ZOOM == mode) {
                        hasMoved = false;
                        matrix.set(zoomMatrix(savedMatrix, event, midPoint));
                    }

                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger switches to zoom, re-snapshots the matrix, and records the
                    // spacing and midpoint that zoomMatrix scales against.
                    mode = MODE_ZOOM;
                    startPoint.set(event.getX(), event.getY());
                    savedMatrix.set(matrix);
                    startDistance = spacing(event);
                    computeMidPoint(midPoint, event);
                    break;
                case MotionEvent.ACTION_UP:
                    if (mode == MODE_DRAG) {
                        // Only a one-finger gesture flagged at the fit scale becomes a swipe, and
                        // only when no device is bound or the bound device reports pan-tilt
                        // support.
                        if (hasMoved == true) {
                            mode = MODE_NONE;
                            if (player == null || player.getDeviceInfo().supportsPanTilt()) {
                                handleSwipe(event);
                            }
                        }
                    }
                    break;
                // A cancelled gesture ends without a click.
                case MotionEvent.ACTION_CANCEL:
                    mode = MODE_NONE;
                    return false;
                default:
                    // Any other action only triggers a click and is not consumed.
                    v.performClick();
                    return false;
            }

            // Handled events are consumed only when a matrix listener is attached; the listener is
            // notified even when the matrix did not change.
            if (matrixListener != null) {
                matrixListener.onMatrixChanged(matrix);
                return true;
            } else {
                return false;
            }
        }

        /**
         * Converts the swipe into a direction and a step count per axis. One step is
         * a sixteenth of the image width horizontally and a fifth of the image height
         * vertically.
         *
         * @param event Touch event
         */
        private void handleSwipe(MotionEvent event) {
            // dx and dy are start minus end, so a finger moving right or down gives negative
            // values. For example, a 350 px leftward swipe over a 1600 px wide image gives dx 350,
            // x code 4, and 350 / 100 = 3.5 steps, truncated to 3. An axis that moved 100 px or
            // less gets code -1, and dispatchSwipe skips it.
            float dx = startPoint.x - event.getX();
            float dy = startPoint.y - event.getY();

            try {
                int xDirection = Math.abs(dx) > 100 ? (dx < 0 ? 3 : 4) : -1;
                int yDirection = Math.abs(dy) > 100 ? (dy < 0 ? 1 : 2) : -1;

                float xSteps = (startPoint.x - event.getX()) / (getImageWidth() / 16f);
                float ySteps = (startPoint.y - event.getY()) / (getImageHeight() / 5f);

                dispatchSwipe(xDirection, (int)Math.abs(xSteps), yDirection, (int)Math.abs(ySteps));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Offsets the gesture-start matrix by the finger's total travel, so move events do not
         * accumulate error; clamping is skipped until the view size is known.
         */
        private Matrix dragMatrix(Matrix matrix, MotionEvent event, PointF startPoint) {
            Matrix m = new Matrix();
            m.set(matrix);
            m.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);

            if (viewHeight == 0 || viewWidth == 0)
                return m;
            return clampMatrix(m);
        }

        private Matrix zoomMatrix(Matrix matrix, MotionEvent event, PointF midPoint) {
            // Scale is the ratio of current to starting finger spacing, e.g. 300 px over 200 px
            // gives 1.5 times the snapshot's scale around the pivot. If the result drops below the
            // fit scale, the matrix snaps to exactly minScale positioned at the offsets, skipping
            // the clamp.
            float scale = spacing(event) / startDistance;
            Matrix m = new Matrix();
            m.set(matrix);
            m.postScale(scale, scale, midPoint.x, midPoint.y);

            float[] values = new float[9];
            m.getValues(values);
            if (values[MSCALE_X] < minScale) {
                m.setScale(minScale, minScale);
                m.postTranslate(offsetX, offsetY);
                return m;
            }

            if (viewHeight == 0 || viewWidth == 0)
                return m;
            return clampMatrix(m);
        }

        /**
         * Calculate the image size and position after zooming
         *
         * @return Computed new matrix
         */
        private Matrix clampMatrix(Matrix matrix) {
            // Maps the four image corners through the matrix, then pulls any edge that has moved
            // inward past its margin back to that margin. Example: with view width 1000, offsetX
            // 0, scale 2 and image width 800, a translate of 50 leaves a gap on the left and is
            // reset to 0. A translate of -700 puts the right edge at 900 and becomes 1000 - 1600 =
            // -600.
            float[] v = new float[9];
            matrix.getValues(v);
            float tLX = v[MSCALE_X] * 0 + v[MSKEW_X] * 0 + v[MTRANS_X];
            float tLY = v[MSKEW_Y] * 0 + v[MSCALE_Y] * 0 + v[MTRANS_Y];
            float tRX = v[MSCALE_X] * getImageWidth() + v[MSKEW_X] * 0 + v[MTRANS_X];
            float tRY = v[MSKEW_Y] * getImageWidth() + v[MSCALE_Y] * 0 + v[MTRANS_Y];
            float bLX = v[MSCALE_X] * 0 + v[MSKEW_X] * getImageHeight() + v[MTRANS_X];
            float bLY = v[MSKEW_Y] * 0 + v[MSCALE_Y] * getImageHeight() + v[MTRANS_Y];
            float bRX = v[MSCALE_X] * getImageWidth() + v[MSKEW_X] * getImageHeight() + v[MTRANS_X];
            float bRY = v[MSKEW_Y] * getImageWidth() + v[MSCALE_Y] * getImageHeight() + v[MTRANS_Y];

            if (tLX > offsetX || bLX > offsetX) {
                v[MTRANS_X] = offsetX;
            }
            // Checked after the left edge, using corners computed before either change, so when
            // the scaled image is narrower than the margins allow, right alignment wins. The
            // vertical checks likewise let bottom alignment win.
            if (tRX < viewWidth - offsetX || bRX < viewWidth - offsetX) {
                v[MTRANS_X] = viewWidth - offsetX - v[MSCALE_X] * getImageWidth();
            }
            if (tLY > offsetY || tRY > offsetY) {
                v[MTRANS_Y] = offsetY;
            }
            if ((bLY < viewHeight - offsetY) && (bRY < viewHeight - offsetY))
                v[MTRANS_Y] = viewHeight - offsetY - v[MSCALE_Y] * getImageHeight();

            matrix.setValues(v);
            return matrix;
        }

        /**
         * Calculate the relative distance of two fingers touching the screen
         *
         * @param event touch event
         * @return Relative value
         */
        private float spacing(MotionEvent event) {
            // Euclidean distance between pointers 0 and 1; the event must hold at least two
            // pointers.
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);

            return (float)Math.sqrt(x * x + y * y);
        }

        /**
         * Calculate the center point of the two fingers touching the screen
         *
         * @param midPoint Midpoint position
         * @param event Touch event
         */
        private void computeMidPoint(PointF midPoint, MotionEvent event) {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            midPoint.set(x / 2, y / 2);
        }

        private void updateMinScale() {
            // Fit scale is the smaller view-to-image ratio, e.g. a 1080x600 view and a 1920x1080
            // image give min(0.5625, 0.5556) = 0.5556.
            minScale = Math.min(viewWidth / getImageWidth(), viewHeight / getImageHeight());
        }

        private boolean isAtMinScale() {
            float[] values = new float[9];
            matrix.getValues(values);
            // Reads only the X scale, since every transform built here scales both axes equally.
            return values[MSCALE_X] <= minScale;
        }
    }

    private class SurfaceListener implements TextureView.SurfaceTextureListener {
        public String tag = SurfaceListener.class.getSimpleName();
        public boolean debug = false;

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
            // The external listener hears about the surface before the image size is updated and
            // the surface is handed to the device.
            if (surfaceListener != null) {
                surfaceListener.onSurfaceTextureAvailable(st, width, height);
            }

            if (debug) {
                Log.d(tag, "onSurfaceTextureAvailable(): " + width + "x" + height + " @ " + st);
            }
            onSurfaceReady(st, width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
            if (debug) {
                Log.d(tag, "onSurfaceTextureSizeChanged(): " + width + "x" + height + " @ " + st);
            }
            onSurfaceReady(st, width, height);
            // A size change also resets the view to scale 1 with a fit scale of 1, until the next
            // touch-down recomputes it.
            resetMatrix();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
            if (debug) {
                Log.d(tag, "onSurfaceTextureDestroyed(): " + st);
            }

            // Returning false tells the TextureView not to release the SurfaceTexture itself.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture st) {
            if (debug) {
                Log.d(tag, "onSurfaceTextureUpdated(): " + st);
            }
        }
    }

    private void onSurfaceReady(SurfaceTexture st, int width, int height) {
        // The surface size becomes the image size used by the fit-scale, clamping and swipe step
        // calculations; the device gets a new Surface wrapping the texture each time.
        setImageSize(width, height);
        if (player != null) {
            player.setSurface(new Surface(st), width, height);
        }
    }

    private void dispatchSwipe(int xDirection, int xSteps, int yDirection, int ySteps) {
        // Swipes arriving while a previous one is within its 200 ms window are dropped; the flag
        // is set even when no device is bound.
        if (busy == true) {
            return;
        }

        busy = true;
        if (player != null) {
            player.moving = true;

            if (xDirection != -1) {
                player.move(xDirection, xSteps);
            }

            if (yDirection != -1) {
                player.move(yDirection, ySteps);
            }
        }

        // The Handler uses the current thread's looper, so this must run on a looper thread such
        // as the UI thread that delivers touches.
        new Handler().postDelayed(() -> {
            busy = false;
            if (player != null) {
                player.moving = false;
            }
        }, 200);
    }

    private void resetMatrix() {
        // Restores a fit scale of 1 and an unscaled, untranslated matrix, then notifies the matrix
        // listener.
        minScale = 1f;
        midPoint.set(0, 0);
        matrix.setScale(minScale, minScale);
        matrix.postTranslate(0, 0);
        if (matrixListener != null) {
            matrixListener.onMatrixChanged(matrix);
        }
    }

    ZoomController(Context context) {
        this.context = context;
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    View.OnTouchListener createTouchListener() {
        return new TouchListener();
    }

    TextureView.SurfaceTextureListener createSurfaceListener() {
        return new SurfaceListener();
    }

    private float getImageHeight() {
        return imageHeight;
    }

    private float getImageWidth() {
        return imageWidth;
    }

    /**
     * Bind the view with a player
     *
     * @param player Player
     * @param index Unique index of the view
     */
    void bind(CameraDevice player, int index) {
        // The index is echoed in tap callbacks; the player receives surfaces and swipe moves.
        this.tapIndex = index;
        this.player = player;
    }

    void unbind() {
        // Only drops the player; the tap index from bind stays.
        if (player != null)
            player = null;
    }

    void setTapListener(OnTapListener listener) {
        tapListener = listener;
    }

    void setSurfaceListener(OnSurfaceAvailableListener listener) {
        this.surfaceListener = listener;
    }

    void setMatrixListener(OnMatrixChangedListener listener) {
        this.matrixListener = listener;
    }

    void setViewSize(int viewWidth, int viewHeight) {
        // Arguments are MeasureSpec values, e.g. from onMeasure; only the size part is kept and
        // the mode bits are dropped.
        this.viewWidth = View.MeasureSpec.getSize(viewWidth);
        this.viewHeight = View.MeasureSpec.getSize(viewHeight);
    }

    void setMatrix(Matrix matrix, float offsetX, float offsetY) {
        // Keeps the caller's Matrix object itself, not a copy, so gesture updates write straight
        // into it; the offsets are the margins used by clamping and min-scale snapping.
        this.matrix = matrix;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    void setImageSize(float imageWidth, float imageHeight) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }
}
