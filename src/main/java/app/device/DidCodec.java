/*
 * Converts a DID to and from the Base64 text shown in the DID field and QR codes. encode hands the
 * whole string to Base64v2, and decode reads a byte slice with Android's Base64.
 */
package app.device;

import android.util.Base64;

import core.util.codec.Base64v2;

/**
 * The encoded form of a DID shown in the DID field and in QR codes: Base64 of the DID text. A
 * 15 to 17 character DID encodes to 20 to 24 characters.
 */
public final class DidCodec {

    private DidCodec() {
    }

    /** The Base64 text of the DID. */
    public static String encode(String did) {
        return Base64v2.encode(did);
    }

    /**
     * The bytes encoded in src[off..off+len) (for a DID: its text).
     *
     * @throws IllegalArgumentException when the text is not Base64
     */
    public static byte[] decode(byte[] src, int off, int len) {
        // Only src[off..off+len) is read, so the encoded text can sit inside a larger buffer; the
        // result is a fresh array.
        return Base64.decode(src, off, len, Base64.NO_WRAP);
    }
}
