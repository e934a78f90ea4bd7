/*
 * Static helpers for the chip's firmware upgrade: reading the image file, computing its CRC-32 in
 * the form the image head stores, and pausing between steps.
 */
package com.zenridex.encrypt_537.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.CRC32;

/**
 * Helpers of the chip's firmware upgrade.
 */
public class UpgradeUtil {
    /**
     * The file's bytes, or null when it can't be read.
     */
    public static byte[] getBinData(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            Log.e("UpgradeUtil", "can't read " + file, e);
            return null;
        }
    }

    /**
     * The CRC-32 of the first length bytes, sign-extended from 32 bits so that it equals the
     * signed int that the image head stores.
     */
    public static long calCRC(byte[] data, int length) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, length);
        // Example: the CRC-32 of the ASCII digits 123456789 is 0xCBF43926, which is returned as
        // -873187034.
        return (int) crc.getValue();
    }

    /**
     * 0 after ms milliseconds, -1 when interrupted.
     */
    public static int sleep(int ms) {
        try {
            Thread.sleep(ms);
            return 0;
        } catch (InterruptedException e) {
            // The thread's interrupt flag stays cleared, because Thread.sleep clears it when it
            // throws.
            return -1;
        }
    }
}
