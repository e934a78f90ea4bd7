/*
 * Byte helpers for building the chip's serial frames: a little-endian length field, and the
 * joining of frame parts.
 */
package com.zenridex.encrypt_537.util;

public class EncryptUtil {
    /**
     * The value as 4 bytes, little-endian, as the frames' length fields are.
     */
    public static byte[] intToByte(int value) {
        // Example: 300 gives 2C 01 00 00.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * The bytes of a, b and c in turn; c may be null.
     */
    public static byte[] merge(byte[] a, byte[] b, byte[] c) {
        // Only c may be null; a null a or b throws NullPointerException when its length is read.
        int cLength = c == null ? 0 : c.length;
        byte[] data = new byte[a.length + b.length + cLength];
        System.arraycopy(a, 0, data, 0, a.length);
        System.arraycopy(b, 0, data, a.length, b.length);
        if (c != null) {
            System.arraycopy(c, 0, data, a.length + b.length, cLength);
        }
        return data;
    }
}
