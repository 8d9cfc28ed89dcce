package core.device;

/**
 * Receives a camera's messages: its connection status codes (5001..5099) and its IOCTRL responses.
 * A CameraDevice calls these from its own threads; an implementation hands them on to its UI
 * thread itself. Both callbacks do nothing unless implemented, so a screen takes only the kind it
 * reads.
 */
public interface MessageSink {

    /**
     * A message without payload, e.g. a status code; for 5008 arg1 holds the seconds left before
     * the next connect attempt.
     *
     * @param camera the CameraDevice that sends it
     */
    default void postMessage(int what, Object camera, int arg1, int arg2) {
    }

    /**
     * A message with payload: what = the IOCTRL response type, data = its payload.
     *
     * @param camera the CameraDevice that sends it
     */
    default void postMessage(int what, Object camera, byte[] data) {
    }
}
