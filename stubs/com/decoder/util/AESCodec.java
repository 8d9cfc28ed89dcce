// Stand-in for the native codec library's AES packet codec (com.decoder.util.AESCodec, JNI): real AES with javax.crypto.
package com.decoder.util;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A packet: a 16-byte header in clear, [u32 LE type][u32 LE payload length][8-byte nonce], then the
 * payload encrypted with AES-CTR (the key as given, 16/24/32 bytes; counter block = nonce | 0...),
 * so the packet is always the payload length + 16.
 */
public class AESCodec {
    private static final int HEADER_SIZE = 16;
    private static final SecureRandom random = new SecureRandom();

    /** Writes the packet of type and msg into out (msg.length + 16 bytes). 0 = done, -1 = failed. */
    public static int IoctrlEnc(byte[] key, int type, byte[] msg, byte[] out) {
        if (key == null || msg == null || out == null || out.length < msg.length + HEADER_SIZE) {
            return -1;
        }
        writeInt(out, 0, type);
        writeInt(out, 4, msg.length);
        byte[] nonce = new byte[8];
        random.nextBytes(nonce);
        System.arraycopy(nonce, 0, out, 8, 8);
        try {
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, out, 0);
            cipher.doFinal(msg, 0, msg.length, out, HEADER_SIZE);
        } catch (GeneralSecurityException e) {
            return -1;
        }
        return 0;
    }

    /**
     * Decrypts the packet at buf[off] in place (the header stays). The payload length, or a negative
     * number when the packet is short or the key unusable.
     */
    public static int IoctrlDec(byte[] key, byte[] buf, int off) {
        if (key == null || buf == null || buf.length - off < HEADER_SIZE) {
            return -1;
        }
        int length = readInt(buf, off + 4);
        if (length < 0 || length > buf.length - off - HEADER_SIZE) {
            return -2;
        }
        try {
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, buf, off);
            byte[] plain = cipher.doFinal(buf, off + HEADER_SIZE, length);
            System.arraycopy(plain, 0, buf, off + HEADER_SIZE, length);
        } catch (GeneralSecurityException e) {
            return -3;
        }
        return length;
    }

    private static Cipher cipher(int mode, byte[] key, byte[] header, int off) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        System.arraycopy(header, off + 8, iv, 0, 8);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private static int readInt(byte[] buf, int off) {
        return (buf[off] & 0xFF) | (buf[off + 1] & 0xFF) << 8 | (buf[off + 2] & 0xFF) << 16 | (buf[off + 3] & 0xFF) << 24;
    }

    private static void writeInt(byte[] buf, int off, int value) {
        for (int i = 0; i < 4; i++) {
            buf[off + i] = (byte) (value >> (8 * i));
        }
    }
}
