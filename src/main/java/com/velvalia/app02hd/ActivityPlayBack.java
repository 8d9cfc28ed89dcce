/*
 * Plays back one recorded event in one of two ways, chosen in onCreate by LiveViewType. From the
 * camera, it switches decoding to software, registers as frame and message listener and starts
 * playback; each frame is copied and shown on the UI thread. From a downloaded file, it reads the
 * whole file, splits it into JPEG images and shows one every 200 ms through the main handler.
 * ActivityMain.liveViewType holds the type while the screen is open and goes back to 1 in
 * onDestroy, which also clears pending posts and restores the decoder after camera playback.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.atomslabs.sighthd.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import core.device.CameraDevice;
import core.device.DeviceManager;
import core.device.FrameListener;
import core.device.MessageSink;
import core.protocol.data.EventFileNames;

/**
 * Plays one recorded event. Extras: "index" (the camera's place in DeviceManager's list),
 * "LiveViewType" (2 = on the camera, 4 = the downloaded file), "CamIndex" (channel) and
 * "PlaybackTime" (the event time). On the camera: it asks the camera to play the event and shows
 * the frames it sends. A downloaded file: it shows the JPEG frames found in it, one after another.
 */
public class ActivityPlayBack extends Activity implements FrameListener, MessageSink {
    private static final String TAG = "ActivityPlayBack";
    /** The reply to a playback request: [i32 result][u32 frames]. */
    static final int PLAYBACK_RESP = 0x31B;
    static final int FRAME_INTERVAL_MS = 200;

    protected CameraDevice device;
    protected int liveViewType;
    protected int channel;
    protected long playbackTime;
    protected ImageView imageView;
    protected TextView statusText;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read before the switch to software decoding, so onDestroy can restore the camera's previous
     * decoder.
     */
    private boolean wasHardwareDecoding;
    /**
     * Counts the frames shown and is also the index of the next file frame.
     */
    private volatile int framesShown;
    /**
     * Starts empty, so a failed read falls through to the "no frames" message.
     */
    private List<byte[]> fileFrames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playback);
        imageView = findViewById(R.id.playbackImage);
        statusText = findViewById(R.id.playbackStatus);
        findViewById(R.id.playbackBtnBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        int index = getIntent().getIntExtra("index", -1);
        liveViewType = getIntent().getIntExtra("LiveViewType", 2);
        channel = getIntent().getIntExtra("CamIndex", 0);
        playbackTime = getIntent().getLongExtra("PlaybackTime", 0);
        ((TextView) findViewById(R.id.playbackTitle)).setText(
                EventFileNames.formatTime(playbackTime, EventFileNames.DISPLAY_FORMAT));
        device = DeviceManager.getDevice(index);
        if (device == null) {
            finish();
            return;
        }
        ActivityMain.liveViewType = liveViewType;
        if (liveViewType == 4) {
            playFile();
        } else {
            playOnCamera();
        }
    }

    /** The downloaded recording of the event. */
    protected File getRecordFile() {
        // The name comes from the event time plus the extension from the device's settings, inside
        // the device's record directory.
        return new File(device.getRecordDir(), EventFileNames.getRecordFileName(playbackTime)
                + device.getSettings().getRecordFileExtension());
    }

    private void playFile() {
        try {
            // The whole file is read into memory before it is split.
            fileFrames = jpegFrames(Files.readAllBytes(getRecordFile().toPath()));
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + getRecordFile() + ": " + e);
        }
        if (fileFrames.isEmpty()) {
            statusText.setText(R.string.playback_no_frames);
            return;
        }
        handler.post(showNextFileFrame);
    }

    private final Runnable showNextFileFrame = new Runnable() {
        public void run() {
            // Rescheduling stops once every frame has been shown.
            if (framesShown >= fileFrames.size()) {
                return;
            }
            byte[] jpeg = fileFrames.get(framesShown);
            showFrame(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
            // The next frame follows 200 ms later; onDestroy removes any pending run.
            handler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    private void playOnCamera() {
        wasHardwareDecoding = device.isHwDecode();
        device.setDecoderType(CameraDevice.DECODER_SOFTWARE);
        device.registerListener((FrameListener) this);
        device.registerListener((MessageSink) this);
        // When the request cannot be sent, the status shows offline and no frames follow.
        if (!device.startPlayback(channel, playbackTime)) {
            statusText.setText(R.string.toast_sys_offline);
        }
    }

    /** Shows a frame and the number shown so far. */
    protected void showFrame(Bitmap frame) {
        if (frame != null) {
            imageView.setImageBitmap(frame);
            framesShown++;
            statusText.setText(String.valueOf(framesShown));
        }
    }

    @Override
    public void onFrame(final Bitmap frame, Object camera) {
        // The copy, not the callback's bitmap, is what is handed to the UI thread.
        final Bitmap copy = frame.copy(Bitmap.Config.ARGB_8888, false);
        handler.post(new Runnable() {
            public void run() {
                showFrame(copy);
            }
        });
    }

    @Override
    public void postMessage(int what, Object camera, byte[] data) {
        // A nonzero first byte of the result field marks the event as unplayable; replies shorter
        // than the 8-byte layout are ignored.
        if (what == PLAYBACK_RESP && data != null && data.length >= 8 && data[0] != 0) {
            handler.post(new Runnable() {
                public void run() {
                    statusText.setText(R.string.playback_void_file);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Pending frame posts are removed first, so nothing runs against the closing views.
        handler.removeCallbacksAndMessages(null);
        if (device != null) {
            // File playback never registered listeners or changed the decoder, so only camera
            // playback is undone.
            if (liveViewType != 4) {
                device.unregisterListener((FrameListener) this);
                device.unregisterListener((MessageSink) this);
                device.stopPlayback();
                device.setDecoderType(wasHardwareDecoding ? CameraDevice.DECODER_HARDWARE : CameraDevice.DECODER_SOFTWARE);
            }
            ActivityMain.liveViewType = 1;
        }
        super.onDestroy();
    }

    /** The JPEG images (SOI .. EOI) found one after another in data. */
    static List<byte[]> jpegFrames(byte[] data) {
        // Scans for FF D8 to start an image and FF D9 to end it, and copies each image including
        // both markers. A second start before an end is ignored, an end with no start is skipped
        // and an unfinished tail is dropped. For example, FF D8 .. FF D9 FF D8 .. FF D9 gives two
        // arrays. The bound i + 1 < length keeps the pair read in range, so empty or one-byte data
        // gives an empty list.
        List<byte[]> frames = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 1 < data.length; i++) {
            if ((data[i] & 0xFF) != 0xFF) {
                continue;
            }
            int marker = data[i + 1] & 0xFF;
            if (marker == 0xD8 && start < 0) {
                start = i;
            } else if (marker == 0xD9 && start >= 0) {
                frames.add(Arrays.copyOfRange(data, start, i + 2));
                start = -1;
            }
        }
        return frames;
    }
}
