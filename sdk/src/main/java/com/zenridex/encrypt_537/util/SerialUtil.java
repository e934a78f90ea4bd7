/*
 * Talks to the i360 chip through a serial device file. open takes the device path from a system
 * property and opens one read stream and one write stream on it. sendCommandAndReceive writes a
 * whole frame and collects the answer until the length in its head is met, and close releases both
 * streams. Until open succeeds, or after it fails, every exchange returns null. Exchanges are
 * synchronized on the instance, so two frames never interleave on the port.
 */
package com.zenridex.encrypt_537.util;

import android.util.Log;

import com.zenridex.tps550.api.util.StringUtil;
import com.zenridex.tps550.api.util.SystemUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The i360 chip's serial port. Frames both ways have a 16-byte head whose bytes 4 to 7 give the
 * length of the payload after it, little-endian.
 */
public class SerialUtil {
    private static final String TAG = "SerialUtil";
    /** System property naming the chip's serial device, the terminal's port by default. */
    public static final String PORT_PROPERTY = "persist.i360.serial.port";
    private static final String DEFAULT_PORT = "/dev/ttyS1";

    private FileInputStream input;
    private FileOutputStream output;

    public void open() {
        // Falls back to /dev/ttyS1 when the property is unset.
        String path = SystemUtil.getProperty(PORT_PROPERTY, DEFAULT_PORT);
        try {
            input = new FileInputStream(path);
            output = new FileOutputStream(path);
        } catch (IOException e) {
            Log.e(TAG, "can't open " + path, e);
            // On failure, whichever stream did open is closed and both fields return to null,
            // which sendCommandAndReceive reads as not open.
            close();
        }
    }

    public void close() {
        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "close", e);
        }
        // Reset even when close threw, so the next exchange sees the port as closed.
        input = null;
        output = null;
    }

    public byte[] sendCommandAndReceive(byte[] cmd) {
        // The timeout is one second by default.
        return sendCommandAndReceive(cmd, 1000);
    }

    /**
     * Writes the frame and reads the answer until it is whole or timeoutMs have passed; what came,
     * or null when nothing came.
     */
    public synchronized byte[] sendCommandAndReceive(byte[] cmd, int timeoutMs) {
        if (output == null) {
            return null;
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try {
            output.write(cmd);
            output.flush();
            // The deadline counts from after the write, so the timeout covers only the wait for
            // the answer.
            long deadline = System.currentTimeMillis() + timeoutMs;
            byte[] buffer = new byte[4096];
            while (System.currentTimeMillis() < deadline) {
                int available = input.available();
                if (available == 0) {
                    // Polls available() every 2 ms instead of blocking in read, so the deadline is
                    // still checked while the chip is silent.
                    Thread.sleep(2);
                    continue;
                }
                answer.write(buffer, 0, input.read(buffer, 0, Math.min(available, buffer.length)));
                byte[] got = answer.toByteArray();
                // The answer is whole once the 16-byte head is in and the total reaches 16 plus
                // the payload length; for example, head bytes 4 to 7 of 20 00 00 00 call for 32
                // bytes.
                if (got.length >= 16 && got.length >= 16 + ((got[4] & 0xFF) | (got[5] & 0xFF) << 8 | (got[6] & 0xFF) << 16 | (got[7] & 0xFF) << 24)) {
                    return got;
                }
            }
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "sendCommandAndReceive", e);
        }
        // On timeout or error, a partial answer is still returned, so callers must check its
        // length.
        return answer.size() == 0 ? null : answer.toByteArray();
    }

    public static String toHexString(byte[] data) {
        return StringUtil.toHexString(data);
    }
}
