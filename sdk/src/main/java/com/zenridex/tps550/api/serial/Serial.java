/*
 * Joins two byte arrays into one new array, head's bytes first and tail's after them.
 */
package com.zenridex.tps550.api.serial;

public class Serial {
    /**
     * The bytes of head followed by those of tail.
     */
    public static byte[] merge(byte[] head, byte[] tail) {
        // A null head or tail throws NullPointerException here.
        byte[] data = new byte[head.length + tail.length];
        System.arraycopy(head, 0, data, 0, head.length);
        System.arraycopy(tail, 0, data, head.length, tail.length);
        return data;
    }
}
