/*
 * Shows one camera's live video full screen, with the screen kept on. onCreate takes the current
 * device, marks it as in live view, registers this activity as its message sink and sets the
 * decoder from the app setting. It then attaches either the software view or the texture view to
 * channel 0, connects if needed and starts video. onDestroy undoes these steps. Camera messages go
 * through a main-looper Handler, so the views change only on the UI thread. The static helpers
 * store snapshots as JPEG at quality 90, either to a file path or through the MediaStore.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.app.view.TouchedTextureView;
import com.app.view.TouchedView;
import com.atomslabs.sighthd.R;

import core.device.CameraDevice;
import core.device.DeviceManager;
import core.device.MessageSink;
import core.protocol.data.EventFileNames;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * The live view of one camera: the camera DeviceManager.getCurrentDevice() names, full screen,
 * with its video (TouchedView for software decoding, TouchedTextureView for hardware decoding),
 * its connection state and resolution. Its static members save LiveViewFragment's snapshots.
 */
public class ActivityLiveView extends Activity implements MessageSink {
    private static final String TAG = "ActivityLiveView";

    protected CameraDevice camera;
    private TouchedView touchView;
    private TouchedTextureView textureView;
    private TextView statusText;
    private TextView resolutionText;
    /**
     * Remembered from setup so onDestroy releases the same view that was attached.
     */
    private boolean hwDecode;
    /**
     * Bound to the main looper, so handleMessage runs on the UI thread whatever thread posted the
     * message.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this::handleMessage);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_liveview);
        camera = DeviceManager.getInstance(this).getCurrentDevice();
        if (camera == null) {
            finish();
            return;
        }
        // The result is OK from the start, so the caller gets RESULT_OK however the screen is
        // closed.
        setResult(RESULT_OK);
        ((TextView) findViewById(R.id.liveViewTitle)).setText(camera.getName());
        statusText = findViewById(R.id.liveViewStatus);
        resolutionText = findViewById(R.id.liveViewResolution);
        touchView = findViewById(R.id.liveViewTouch);
        textureView = findViewById(R.id.liveViewTexture);
        findViewById(R.id.liveViewReturn).setOnClickListener(v -> finish());

        camera.enterLiveView = true;
        camera.registerListener(this);
        // The decoder type is set before isHwDecode is read, because that answer picks which view
        // is shown and attached.
        camera.setDecoderType(MainApplication.getDecoderType());
        hwDecode = camera.isHwDecode();
        if (hwDecode) {
            touchView.setVisibility(View.GONE);
            textureView.setVisibility(View.VISIBLE);
            textureView.attach(camera, 0);
        } else {
            textureView.setVisibility(View.GONE);
            touchView.setVisibility(View.VISIBLE);
            touchView.attach(camera, 0);
        }
        // Shows the current state at once instead of waiting for the next connection message.
        showStatus(camera.getConnectStatus());
        if (!camera.isConnected()) {
            camera.connect(0);
        }
        // Video is started right after connect, without waiting for CONN_CONNECTED.
        camera.startVideo(1, 0, (byte) 0, 0, false);
    }

    @Override
    protected void onDestroy() {
        // camera is null only after an early finish. Otherwise the listener is removed, the
        // attached view released, video stopped and the live-view mark cleared.
        if (camera != null) {
            camera.unregisterListener(this);
            if (hwDecode) {
                textureView.release();
            } else {
                touchView.release();
            }
            camera.stopVideo();
            camera.enterLiveView = false;
        }
        super.onDestroy();
    }

    @Override
    public void postMessage(int what, Object target, int arg1, int arg2) {
        // The sending camera travels as obj, so handleMessage can ignore messages about other
        // cameras.
        handler.obtainMessage(what, arg1, arg2, target).sendToTarget();
    }

    private boolean handleMessage(Message msg) {
        // Returning false leaves messages about other cameras unhandled.
        if (msg.obj != camera) {
            return false;
        }
        // Any state from CONN_CONNECTING to CONN_CONNECTED refreshes the overlay. A frame that
        // arrives while the overlay is still visible proves that video flows, so the overlay is
        // hidden even if no connected state was received.
        if (msg.what >= CameraDevice.CONN_CONNECTING && msg.what <= CameraDevice.CONN_CONNECTED) {
            showStatus(msg.what);
        } else if (msg.what == CameraDevice.MSG_RESOLUTION) {
            resolutionText.setText(String.format(Locale.US, "%dX%d", msg.arg1, msg.arg2));
        } else if (msg.what == CameraDevice.MSG_FRAME_RECEIVED && statusText.getVisibility() == View.VISIBLE) {
            showStatus(CameraDevice.CONN_CONNECTED);
        }
        return true;
    }

    /** The state over the video while it is not connected; hidden once it is. */
    private void showStatus(int status) {
        if (status == CameraDevice.CONN_CONNECTED) {
            statusText.setVisibility(View.GONE);
            return;
        }
        statusText.setVisibility(View.VISIBLE);
        // Connecting and countdown show "connecting"; every other state that is not connected
        // shows offline.
        statusText.setText(status == CameraDevice.CONN_CONNECTING || status == CameraDevice.CONN_COUNTDOWN
                ? R.string.live_connecting : R.string.live_offline);
    }

    /** Snapshots can be stored: on API 30+ in the gallery, before that on mounted shared storage. */
    public static boolean canSaveSnapshot() {
        return Build.VERSION.SDK_INT > 29
                || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A new snapshot's file name, from the time: IMG_yyyyMMdd_HHmmss.jpg. */
    public static String getSnapshotFileName() {
        // The quoted parts of the pattern are literal, so only the date and time digits change
        // between names.
        return EventFileNames.formatTime(System.currentTimeMillis(), "'IMG_'yyyyMMdd_HHmmss'.jpg'");
    }

    /** Writes the bitmap as a JPEG file at path; false when it cannot. */
    public static boolean saveBitmap(String path, Bitmap bitmap) {
        // try-with-resources closes the file even on failure; an IOException is logged and
        // reported as false, like a failed compress.
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.w(TAG, "saveBitmap " + path, e);
            return false;
        }
    }

    /** Adds the bitmap as a JPEG to the shared pictures (Pictures/snapshot); false when it cannot. */
    public static boolean saveToGallery(Bitmap bitmap) {
        ContentResolver resolver = MainApplication.getInstance().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, getSnapshotFileName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/snapshot");
        // IS_PENDING 1 keeps the new entry hidden from other apps while it is written; it is
        // cleared at the end to publish the image.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return false;
        }
        boolean saved;
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // A null stream counts as a failure, just like a failed compress.
            saved = out != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.w(TAG, "saveToGallery " + uri, e);
            saved = false;
        }
        if (!saved) {
            // The half-written entry is deleted, so no empty image is left in the gallery.
            resolver.delete(uri, null, null);
            return false;
        }
        // Cleared so the update changes only IS_PENDING.
        values.clear();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return true;
    }
}
