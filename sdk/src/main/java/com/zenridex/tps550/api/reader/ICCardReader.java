/*
 * Speaks the USB CCID protocol to the terminal's card reader. Every operation becomes one CCID
 * message, built and read back by exchange, and command strips the 10-byte header from the answer.
 * The connection, endpoints and sequence counter are static and guarded by the class lock. All
 * instances and threads therefore share one open reader and send one message at a time, and close
 * from any instance closes it for all. The APDU helpers add status-word handling on top of
 * transmit; escape and protocol serve subclasses and the reader package.
 */
package com.zenridex.tps550.api.reader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.zenridex.tps550.api.DeviceNotOpenException;
import com.zenridex.tps550.api.InternalErrorException;
import com.zenridex.tps550.api.ZenridexException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Driver of the terminal's smart-card reader, a USB reader of the CCID class: slot 0 holds the IC
 * card, slots 1 to 4 the PSAMs. There is one reader, shared by every instance; each command opens
 * it when it is not open.
 */
public class ICCardReader {
    private static final String TAG = "ICCardReader";
    public static final int VENDOR_ID = 0x1DB2;
    public static final int PRODUCT_ID = 0x0801;

    /* CCID messages: the command and the answer the reader gives to it */
    private static final int ICC_POWER_ON = 0x62;
    private static final int ICC_POWER_OFF = 0x63;
    private static final int XFR_BLOCK = 0x6F;
    private static final int GET_PARAMETERS = 0x6C;
    private static final int SET_PARAMETERS = 0x61;
    private static final int ESCAPE = 0x6B;

    /* first byte of the reader's own Escape commands */
    static final byte ESCAPE_SET_MODE = 0x4D;
    static final byte ESCAPE_PSAM_SWITCH = 0x50;
    static final byte ESCAPE_TPS580K_PSAM_SWITCH = 0x58;

    private static UsbDeviceConnection connection;
    private static UsbEndpoint in;
    private static UsbEndpoint out;
    /**
     * Sent as a single byte, so it wraps after 255 messages.
     */
    private static int sequence;

    protected final Context context;

    public ICCardReader(Context context) {
        this.context = context;
    }

    /**
     * Finds the reader and opens it; false when it is missing or may not be used yet, in which
     * case permission is asked for.
     */
    public boolean open() {
        synchronized (ICCardReader.class) {
            // Already opened by some instance, so it is reused as is.
            if (connection != null) {
                return true;
            }
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            for (UsbDevice device : manager.getDeviceList().values()) {
                if (device.getVendorId() != VENDOR_ID || device.getProductId() != PRODUCT_ID) {
                    continue;
                }
                if (!manager.hasPermission(device)) {
                    // The request is asynchronous; until permission is granted and open is called
                    // again, every command throws DeviceNotOpenException.
                    manager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                            new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE));
                    return false;
                }
                UsbInterface usbInterface = device.getInterface(0);
                UsbDeviceConnection opened = manager.openDevice(device);
                if (opened == null || !opened.claimInterface(usbInterface, true)) {
                    return false;
                }
                for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                    // Only bulk endpoints are kept; a CCID interface can also have an interrupt
                    // endpoint for card events.
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            in = endpoint;
                        } else {
                            out = endpoint;
                        }
                    }
                }
                // Set only after the endpoints, so a caller that sees a connection also sees its
                // endpoints.
                connection = opened;
                return true;
            }
            return false;
        }
    }

    public void close() {
        synchronized (ICCardReader.class) {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
    }

    /**
     * Powers the card in the slot on; its ATR, or null when the slot holds no card that answers.
     */
    public byte[] powerOn(int slot) {
        try {
            // Every failure, from a closed reader to a card that does not answer, comes back as
            // null.
            return command(ICC_POWER_ON, slot, null);
        } catch (ZenridexException e) {
            return null;
        }
    }

    /**
     * Powers the card in the slot off, when the reader is open.
     */
    public void powerOff(int slot) {
        // Checked first because command would otherwise open the reader just to power a card off.
        if (connection == null) {
            return;
        }
        try {
            command(ICC_POWER_OFF, slot, null);
        } catch (ZenridexException e) {
            Log.d(TAG, "power off slot " + slot + " failed");
        }
    }

    /**
     * Sends the first len bytes of apdu to the card in the slot; the card's answer with its
     * status word.
     */
    public byte[] transmit(int slot, byte[] apdu, int len) throws ZenridexException {
        // Arrays.copyOf pads with zeros when len is longer than apdu and cuts it when len is
        // shorter.
        return command(XFR_BLOCK, slot, Arrays.copyOf(apdu, len));
    }

    /**
     * Reads length bytes at address of a memory card (READ BINARY, FF B0); 0 when they are in
     * outBuf and their count in outLen[0], else the card's status word.
     */
    public int AT24CXX_read(int slot, int address, int length, byte[] outBuf, int[] outLen) throws ZenridexException {
        // The address goes big-endian into P1 P2 and the length into Le; for example, 16 bytes at
        // 0x0120 sends FF B0 01 20 10.
        byte[] answer = transmit(slot, new byte[]{(byte) 0xFF, (byte) 0xB0, (byte) (address >> 8), (byte) address, (byte) length}, 5);
        int sw = statusWord(answer);
        if (sw == 0x9000) {
            // The data is the answer without its two status bytes, and outBuf must hold that many.
            outLen[0] = answer.length - 2;
            System.arraycopy(answer, 0, outBuf, 0, outLen[0]);
            return 0;
        }
        return sw;
    }

    /**
     * Writes inLen bytes of inBuf at address of a memory card (UPDATE BINARY, FF D6); 0 when the
     * card took them, else its status word.
     */
    public int AT24CXX_write(int slot, int address, byte[] inBuf, int inLen) throws ZenridexException {
        // inLen goes into the one-byte Lc field at apdu[4].
        byte[] apdu = new byte[5 + inLen];
        apdu[0] = (byte) 0xFF;
        apdu[1] = (byte) 0xD6;
        apdu[2] = (byte) (address >> 8);
        apdu[3] = (byte) address;
        apdu[4] = (byte) inLen;
        System.arraycopy(inBuf, 0, apdu, 5, inLen);
        int sw = statusWord(transmit(slot, apdu, apdu.length));
        return sw == 0x9000 ? 0 : sw;
    }

    /**
     * Sets the card mode of the slot; 0 when the reader took it.
     */
    public int set_mode(int slot, int mode) throws ZenridexException {
        // A failure arrives as an exception from escape, so whenever the method returns, it
        // returns 0.
        escape(slot, new byte[]{ESCAPE_SET_MODE, (byte) mode});
        return 0;
    }

    /**
     * Sets the slot's Fi/Di byte (the PPS1 of ISO 7816-3) for T=0; 0 when the reader took it,
     * -1 otherwise.
     */
    public int set_pps(int slot, int pps) {
        try {
            // bProtocolNum in the header stays 0, which selects T=0 parameters: the Fi/Di byte,
            // then TCCKS, guard time, waiting integer 0x0A and clock stop.
            command(SET_PARAMETERS, slot, new byte[]{(byte) pps, 0x00, 0x00, 0x0A, 0x00});
            return 0;
        } catch (ZenridexException e) {
            return -1;
        }
    }

    /**
     * Sends one of the reader's own commands; its answer.
     */
    protected byte[] escape(int slot, byte[] data) throws ZenridexException {
        return command(ESCAPE, slot, data);
    }

    /**
     * The protocol of the powered card in the slot: 0 for T=0, 1 for T=1; -1 on failure.
     */
    protected int protocol(int slot) {
        try {
            // Byte 9 of the Parameters answer header is bProtocolNum.
            return exchange(GET_PARAMETERS, slot, null)[9];
        } catch (ZenridexException e) {
            return -1;
        }
    }

    private static int statusWord(byte[] answer) {
        // Fewer than two bytes hold no status word, so -1 is returned, which never equals 0x9000.
        if (answer.length < 2) {
            return -1;
        }
        return (answer[answer.length - 2] & 0xFF) << 8 | (answer[answer.length - 1] & 0xFF);
    }

    private byte[] command(int type, int slot, byte[] data) throws ZenridexException {
        byte[] answer = exchange(type, slot, data);
        // The 10-byte CCID header is dropped, leaving the ATR, the APDU answer or the escape data.
        return Arrays.copyOfRange(answer, 10, answer.length);
    }

    /**
     * One CCID exchange: a 10-byte header (type, length, slot, sequence, three parameter bytes)
     * and the data out; the whole answer back, once its header says the command succeeded.
     */
    private byte[] exchange(int type, int slot, byte[] data) throws ZenridexException {
        // Opens the shared reader on demand, outside the lock, since open takes the lock itself.
        if (!open()) {
            throw new DeviceNotOpenException();
        }
        synchronized (ICCardReader.class) {
            int length = data == null ? 0 : data.length;
            byte[] message = new byte[10 + length];
            message[0] = (byte) type;
            // dwLength is little-endian and only its low two bytes are set, so data must stay
            // below 65536 bytes.
            message[1] = (byte) length;
            message[2] = (byte) (length >> 8);
            message[5] = (byte) slot;
            // Bytes 7 to 9, the message parameters, stay 0 for every message type sent here.
            message[6] = (byte) (++sequence);
            if (data != null) {
                System.arraycopy(data, 0, message, 10, length);
            }
            // A short write means the reader did not take the whole message.
            if (connection.bulkTransfer(out, message, message.length, 5000) != message.length) {
                throw new InternalErrorException();
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            byte[] got = null;
            // One bulk read may not hold the whole answer, so reading goes on until the 10-byte
            // header and the data length in its bytes 1 and 2 are in.
            while (got == null || got.length < 10 || got.length < 10 + (got[1] & 0xFF | (got[2] & 0xFF) << 8)) {
                int n = connection.bulkTransfer(in, buffer, buffer.length, 5000);
                if (n <= 0) {
                    throw new InternalErrorException();
                }
                answer.write(buffer, 0, n);
                got = answer.toByteArray();
            }
            // bStatus bits 6 and 7 are 0 when the command was processed
            if ((got[7] & 0xC0) != 0) {
                // Byte 8, bError, gives the reason; it is only logged, and the caller gets
                // InternalErrorException.
                Log.d(TAG, "command " + type + " slot " + slot + " failed, error " + (got[8] & 0xFF));
                throw new InternalErrorException();
            }
            return got;
        }
    }
}
