package stubs.printer;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.usb.UsbHost;
import stubs.usb.UsbStandIn;

/**
 * Stand-in for the 58 mm printer on USB (0x483/0xB001): it answers Printer58mm's frames (start,
 * walk paper, gray, status, version, image data announced by a head and completed over several
 * transfers), unless it is silent, and keeps each raster image it got, 48 bytes a row, a set bit
 * a black dot.
 */
public class Printer58 extends UsbStandIn {
    public static final int ROW_BYTES = 48;
    /** 0 ready, 0x10 out of paper, 0x11 overheated: the answer to status and image data. */
    public volatile int status;
    /** A silent printer takes what it is sent and answers nothing. */
    public volatile boolean silent;
    public final String version = "P58-1.0";
    public final List<byte[]> images = new ArrayList<>();
    public int started = -1;
    public int gray = -1;
    public int walked;
    private ByteArrayOutputStream image;
    private int imageLength;

    public static Printer58 attach(Context context) {
        Printer58 printer = new Printer58();
        UsbHost.attach(context, 0x483, 0xB001, 7, true, printer);
        return printer;
    }

    @Override
    protected void onOut(byte[] data) {
        if (image != null) {
            receive(data, 0);
            return;
        }
        if (data.length < 16 || data[0] != 0x69 || data[1] != (byte) 0x96) {
            return;
        }
        int length = (data[4] & 0xFF) | (data[5] & 0xFF) << 8 | (data[6] & 0xFF) << 16;
        if (data[11] == 0x00) {
            image = new ByteArrayOutputStream();
            imageLength = length;
            receive(data, 16);
            return;
        }
        // a printer command: its type, then its data in reverse
        byte[] args = new byte[data.length - 17];
        for (int i = 0; i < args.length; i++) {
            args[i] = data[data.length - 1 - i];
        }
        switch (data[16]) {
            case 0x11:
                started = args[0];
                reply(new byte[]{0});
                break;
            case 0x13:
                walked += args[1] & 0xFF;
                reply(new byte[]{0});
                break;
            case 0x14:
                gray = args[0];
                reply(new byte[]{0});
                break;
            case 0x16:
                reply(new byte[]{(byte) status});
                break;
            case 0x17:
                reply(version.getBytes());
                break;
            default:
                reply(new byte[]{1});
        }
    }

    private void receive(byte[] data, int from) {
        image.write(data, from, data.length - from);
        if (image.size() >= imageLength) {
            images.add(Arrays.copyOf(image.toByteArray(), imageLength));
            image = null;
            reply(new byte[]{(byte) status});
        }
    }

    private void reply(byte[] payload) {
        byte[] frame = Arrays.copyOf(new byte[]{0x0B, (byte) 0xB0, (byte) 0x96, 0x69, (byte) payload.length}, 16 + payload.length);
        System.arraycopy(payload, 0, frame, 16, payload.length);
        if (!silent) {
            answer(frame);
        }
    }
}
