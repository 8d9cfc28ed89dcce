package core.device;

import android.graphics.Bitmap;

/**
 * Receives a camera's video: each frame decoded to a Bitmap (software decoding), plus figures per
 * frame and the end of the stream. Called on the camera's video thread.
 */
public interface FrameListener {

    /**
     * One decoded video frame, at the camera's width and height.
     *
     * @param camera the CameraDevice that sends it
     */
    void onFrame(Bitmap frame, Object camera);

    /**
     * How long the frame took to decode.
     *
     * @param size the frame's JPEG size in bytes
     * @param avgBitrate the video's bits per second over the last second
     */
    default void onFrameTiming(int decodeMs, Object camera, int size, int avgBitrate) {
    }

    /**
     * The frame's mean brightness, 0 (black) .. 255 (white).
     *
     * @param size the frame's JPEG size in bytes
     * @param avgBitrate the video's bits per second over the last second
     */
    default void onFrameBrightness(int brightness, Object camera, int size, int avgBitrate) {
    }

    /** The video stream has ended: stopped, or its session closed. */
    default void onDataEnd() {
    }
}
