/*
 * Runs every ID-card, sub-screen and firmware command as one request-and-answer exchange on a
 * claimed USB bulk interface. openReader must succeed first: it sets the connection and endpoints
 * that exchange uses, and closeReader drops the connection. exchange builds the frame and checks
 * the answer's preamble and XOR check, and result turns an answer into its SW3 code. Each public
 * method then reads the data that follows SW3. Exchanges are synchronized, so frames from
 * different threads never interleave.
 */
package com.zenridex.tps550.api.idcard;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import cn.gov.galralix.cht.device.managerservice.IDCardReader.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Driver of the terminal's ID-card module on USB. ID-card commands use the frame of GA 467:
 * AA AA AA 96 69, a 2-byte length, command, parameter, data and an XOR check; answers carry
 * SW1 SW2 SW3, SW3 being an ErrorCode. The module's sub screen, version and firmware update are
 * its own commands in the same frame.
 */
public class T2OReader {
    private static final String TAG = "T2OReader";
    public static final int VENDOR_ID = 0x2109;
    public static final int PRODUCT_ID = 0x7638;
    /** The sub screen, in pixels; images go to it as RGB565, big-endian. */
    public static final int SCREEN_WIDTH = 160;
    public static final int SCREEN_HEIGHT = 80;
    /** Bytes of firmware in one update block. */
    private static final int UPDATE_BLOCK = 1024;

    private static final int CMD_SAM_STATUS = 0x11;
    private static final int CMD_SAM_ID = 0x12;
    /**
     * CMD_CARD takes parameter 1 to find a card and 2 to select it, as findIDCardUSB and
     * readIDCardUSB use it.
     */
    private static final int CMD_CARD = 0x20;
    private static final int CMD_READ = 0x30;
    private static final int CMD_SHOW_FRAME = 0xA1;
    private static final int CMD_VERSION = 0xA2;
    private static final int CMD_UPDATE = 0xA3;
    private static final byte[] PREAMBLE = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};

    private UsbDeviceConnection connection;
    private UsbEndpoint in;
    private UsbEndpoint out;

    /**
     * Finds the module and opens it; false when it is missing or may not be used yet, in which
     * case permission is asked for.
     */
    public boolean openReader(Context context) {
        // Drops any earlier connection first, so a second call to openReader does not keep two
        // connections.
        closeReader();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() != VENDOR_ID || device.getProductId() != PRODUCT_ID) {
                continue;
            }
            if (!manager.hasPermission(device)) {
                // From Android 12 on, a PendingIntent must state whether it is mutable, so
                // FLAG_MUTABLE is passed there and no flag before.
                int flags = Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_MUTABLE : 0;
                manager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                        new Intent("com.android.example.USB_PERMISSION"), flags));
                // The permission request is asynchronous, so the caller must call openReader again
                // once permission is granted.
                return false;
            }
            UsbInterface usbInterface = device.getInterface(0);
            connection = manager.openDevice(device);
            if (connection == null || !connection.claimInterface(usbInterface, true)) {
                // Cleared so that result and exchange treat the module as not open.
                connection = null;
                return false;
            }
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                // Endpoints are told apart only by direction, so the interface is taken to have
                // exactly one in and one out.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
            return true;
        }
        return false;
    }

    public void closeReader() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * The SAM's status as an ErrorCode: 144 when it works.
     */
    public int getIDSamStatusUSB() {
        // Through result, a closed module or a missing answer comes back as its ErrorCode instead
        // of an exception.
        return result(exchange(CMD_SAM_STATUS, 0xFF, new byte[0]));
    }

    /**
     * The SAM's 16-byte id in hex, or null.
     */
    public String getIDSam() {
        byte[] answer = exchange(CMD_SAM_ID, 0xFF, new byte[0]);
        if (result(answer) != ErrorCode.SUCCESS.getCode()) {
            return null;
        }
        StringBuilder id = new StringBuilder();
        // The id starts after SW1 SW2 SW3, and each byte is written as two upper-case hex digits.
        for (int i = 3; i < answer.length; i++) {
            id.append(String.format("%02X", answer[i] & 0xFF));
        }
        return id.toString();
    }

    /**
     * 159 when a card is in the field, 128 when none is; another ErrorCode on failure.
     */
    public int findIDCardUSB() {
        return result(exchange(CMD_CARD, 0x01, new byte[0]));
    }

    /**
     * The card's text fields: name, sex, nation, birth, address, idNumber, issuer and validity
     * (start-end); null on failure. select says whether to select the found card first.
     */
    public Bundle readIDCardUSB(boolean select) {
        // With select, a failed selection ends the read before CMD_READ is sent.
        if (select && result(exchange(CMD_CARD, 0x02, new byte[0])) != ErrorCode.SUCCESS.getCode()) {
            return null;
        }
        byte[] answer = exchange(CMD_READ, 0x01, new byte[0]);
        // The 256 text bytes start at offset 7 of the answer, after SW1 to SW3 and four more
        // bytes, so shorter answers are refused.
        if (result(answer) != ErrorCode.SUCCESS.getCode() || answer.length < 7 + 256) {
            return null;
        }
        // the text: UCS-2 little-endian, fields of fixed width in characters
        String text = new String(answer, 7, 256, StandardCharsets.UTF_16LE);
        String[] keys = {"name", "sex", "nation", "birth", "address", "idNumber", "issuer", "validityStart", "validityEnd"};
        // The widths add up to 110 of the 128 characters. Each field is cut at its running offset
        // and trimmed of padding: for example, sex is at 15, address at 26 and idNumber at 61.
        int[] widths = {15, 1, 2, 8, 35, 18, 15, 8, 8};
        String[] fields = new String[keys.length];
        for (int i = 0, at = 0; i < keys.length; at += widths[i], i++) {
            fields[i] = text.substring(at, at + widths[i]).trim();
        }
        Bundle bundle = new Bundle();
        // The first seven fields go in under their own keys, and the two dates are joined into one
        // validity value such as 20200101-20300101.
        for (int i = 0; i < 7; i++) {
            bundle.putString(keys[i], fields[i]);
        }
        bundle.putString("validity", fields[7] + "-" + fields[8]);
        return bundle;
    }

    /**
     * Shows the image file on the sub screen: 0 when the module took it, 1 for a missing file, 2
     * for a file that is not an image, 3 for an image whose size is not the screen's, -1 when the
     * module does not answer.
     */
    public int showFrame(String path) {
        // The file checks come before any USB traffic, so codes 1 to 3 are returned even when the
        // module is not open.
        if (path == null || !new File(path).isFile()) {
            return 1;
        }
        Bitmap image = BitmapFactory.decodeFile(path);
        if (image == null) {
            return 2;
        }
        if (image.getWidth() != SCREEN_WIDTH || image.getHeight() != SCREEN_HEIGHT) {
            return 3;
        }
        // Two bytes per pixel: 160 x 80 x 2 = 25600 bytes, which stays within the frame's 2-byte
        // length together with command, parameter and check.
        byte[] pixels = new byte[SCREEN_WIDTH * SCREEN_HEIGHT * 2];
        for (int y = 0, i = 0; y < SCREEN_HEIGHT; y++) {
            for (int x = 0; x < SCREEN_WIDTH; x++, i += 2) {
                int argb = image.getPixel(x, y);
                // Keeps the top 5 bits of red, 6 of green and 5 of blue; for example, opaque blue
                // 0xFF0000FF gives 0x001F, sent as 00 1F.
                int rgb565 = (argb >> 8 & 0xF800) | (argb >> 5 & 0x07E0) | (argb >> 3 & 0x001F);
                pixels[i] = (byte) (rgb565 >> 8);
                pixels[i + 1] = (byte) rgb565;
            }
        }
        byte[] answer = exchange(CMD_SHOW_FRAME, 0x01, pixels);
        // A missing answer and a refusal both give -1.
        return answer == null ? -1 : (result(answer) == ErrorCode.SUCCESS.getCode() ? 0 : -1);
    }

    /**
     * The module's version, "" when it does not answer.
     */
    public String getVersion() {
        byte[] answer = exchange(CMD_VERSION, 0xFF, new byte[0]);
        if (result(answer) != ErrorCode.SUCCESS.getCode()) {
            return "";
        }
        // The version text is every byte after SW3, read as ASCII.
        return new String(answer, 3, answer.length - 3, StandardCharsets.US_ASCII);
    }

    /**
     * Sends the firmware file to the module in blocks, each with its 2-byte index; true when
     * every block was taken.
     */
    public boolean usbModuleUpdate(Context context, String path) {
        // Opens the module only when no connection exists, so an update can run without an earlier
        // openReader.
        if (connection == null && !openReader(context)) {
            return false;
        }
        byte[] firmware;
        try {
            firmware = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            Log.e(TAG, "can't read " + path, e);
            return false;
        }
        // An empty file is refused because it would send no block at all.
        if (firmware.length == 0) {
            return false;
        }
        // Example: a 2500-byte file is sent as blocks 0, 1 and 2 of 1024, 1024 and 452 bytes, and
        // the first refused block stops the update.
        for (int index = 0; index * UPDATE_BLOCK < firmware.length; index++) {
            byte[] block = Arrays.copyOfRange(firmware, index * UPDATE_BLOCK, Math.min(firmware.length, (index + 1) * UPDATE_BLOCK));
            byte[] data = new byte[2 + block.length];
            // The block index goes first, high byte first.
            data[0] = (byte) (index >> 8);
            data[1] = (byte) index;
            System.arraycopy(block, 0, data, 2, block.length);
            if (result(exchange(CMD_UPDATE, 0x01, data)) != ErrorCode.SUCCESS.getCode()) {
                return false;
            }
        }
        return true;
    }

    /**
     * SW3 of an answer; PORT_OPEN_FAILED when the module is not open, RECEIVE_TIMEOUT when it did
     * not answer.
     */
    private int result(byte[] answer) {
        // Checked before the answer, so a closed module reports PORT_OPEN_FAILED and not a
        // timeout.
        if (connection == null) {
            return ErrorCode.PORT_OPEN_FAILED.getCode();
        }
        // answer[2] is SW3, because exchange returns the answer from SW1 on.
        return answer == null ? ErrorCode.RECEIVE_TIMEOUT.getCode() : answer[2] & 0xFF;
    }

    /**
     * Sends one frame; the answer from SW1 on, without its check byte, or null when none came or
     * it is not whole.
     */
    private synchronized byte[] exchange(int command, int parameter, byte[] data) {
        if (connection == null) {
            return null;
        }
        // The length field counts the command, the parameter, the data and the check byte.
        int length = data.length + 3;
        byte[] frame = new byte[7 + length];
        System.arraycopy(PREAMBLE, 0, frame, 0, PREAMBLE.length);
        frame[5] = (byte) (length >> 8);
        frame[6] = (byte) length;
        frame[7] = (byte) command;
        frame[8] = (byte) parameter;
        System.arraycopy(data, 0, frame, 9, data.length);
        // The check covers the length, command, parameter and data, and is written into the last
        // byte.
        frame[frame.length - 1] = check(frame, frame.length - 1);
        if (connection.bulkTransfer(out, frame, frame.length, 5000) != frame.length) {
            return null;
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        byte[] got = new byte[0];
        // One bulk read may hold only part of the answer, so reading goes on until the 7-byte head
        // is in and the total reaches 7 plus its big-endian length.
        while (got.length < 7 || got.length < 7 + ((got[5] & 0xFF) << 8 | (got[6] & 0xFF))) {
            int n = connection.bulkTransfer(in, buffer, buffer.length, 5000);
            if (n <= 0) {
                return null;
            }
            answer.write(buffer, 0, n);
            got = answer.toByteArray();
        }
        // 11 bytes is the least a valid answer can have: preamble, length, SW1 to SW3 and check.
        if (got.length < 11 || !Arrays.equals(PREAMBLE, Arrays.copyOf(got, 5)) || got[got.length - 1] != check(got, got.length - 1)) {
            return null;
        }
        // Strips the preamble and length at the front and the check byte at the end.
        return Arrays.copyOfRange(got, 7, got.length - 1);
    }

    /** XOR of the bytes from the length to the end. */
    private static byte check(byte[] frame, int end) {
        byte check = 0;
        for (int i = 5; i < end; i++) {
            check ^= frame[i];
        }
        return check;
    }
}
