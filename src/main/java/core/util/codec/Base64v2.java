/*
 * Wraps android.util.Base64 with UTF-8 on both sides. NO_WRAP keeps the encoded text on one line.
 * decode turns malformed input into null instead of an exception, so callers must test for null.
 */
package core.util.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Text to Base64 text and back (standard alphabet, no line breaks), for values such as DIDs kept in
 * preferences. The encoded form never contains '-', so it cannot be taken for a plain DID
 * (see core.device.CameraDevice.isPlainUid).
 */
public final class Base64v2 {

    private Base64v2() {
    }

    /** The Base64 text of s's UTF-8 bytes. */
    public static String encode(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The text encoded in s, or null when s is not Base64. */
    public static String decode(String s) {
        try {
            // Bytes that decode correctly but are not valid UTF-8 do not fail here. The String
            // constructor replaces them with replacement characters.
            return new String(Base64.decode(s, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
