package print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stand-in for the printer maker's SDK, which can't be had: a small ESC/POS port over Android's
 * UsbManager with the calls PortPrinter makes.
 */
public class Print {
    private static UsbDeviceConnection connection;
    private static UsbInterface usbInterface;
    private static UsbEndpoint in;
    private static UsbEndpoint out;

    /** Opens and claims the printer; 1 when it is open, 0 otherwise. */
    public static synchronized int PortOpen(Context context, UsbDevice device) {
        PortClose();
        if (device == null) {
            return 0;
        }
        UsbDeviceConnection opened = ((UsbManager) context.getSystemService(Context.USB_SERVICE)).openDevice(device);
        UsbInterface first = device.getInterface(0);
        if (opened == null || !opened.claimInterface(first, true)) {
            return 0;
        }
        for (int i = 0; i < first.getEndpointCount(); i++) {
            UsbEndpoint endpoint = first.getEndpoint(i);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                in = endpoint;
            } else {
                out = endpoint;
            }
        }
        connection = opened;
        usbInterface = first;
        return 1;
    }

    /** True when a port was open. */
    public static synchronized boolean PortClose() {
        if (connection == null) {
            return false;
        }
        connection.releaseInterface(usbInterface);
        connection.close();
        connection = null;
        return true;
    }

    /** The bytes written, -1 when no port is open or the write failed. */
    public static synchronized int WriteData(byte[] data) {
        if (connection == null) {
            return -1;
        }
        return connection.bulkTransfer(out, data, data.length, 5000);
    }

    /** What the printer sent within the given seconds, empty when nothing came. */
    public static synchronized byte[] ReadData(int seconds) {
        if (connection == null) {
            return new byte[0];
        }
        byte[] buffer = new byte[1024];
        int n = connection.bulkTransfer(in, buffer, buffer.length, seconds * 1000);
        return n > 0 ? Arrays.copyOf(buffer, n) : new byte[0];
    }

    /**
     * Prints the bitmap as an ESC/POS raster image (GS v 0), dark pixels black: alignment (ESC a:
     * 0 left, 1 centre, 2 right), then the raster in the given mode (0 normal, 1 double width, 2
     * double height, 3 both). The bytes sent, -1 when they could not be.
     */
    public static int PrintBitmap(Bitmap bitmap, int alignment, int mode) {
        int widthBytes = (bitmap.getWidth() + 7) / 8;
        int height = bitmap.getHeight();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(new byte[]{0x1B, 0x61, (byte) alignment, 0x1D, 0x76, 0x30, (byte) mode,
                (byte) widthBytes, (byte) (widthBytes >> 8), (byte) height, (byte) (height >> 8)}, 0, 11);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < widthBytes * 8; x += 8) {
                int bits = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int pixel = x + bit < bitmap.getWidth() ? bitmap.getPixel(x + bit, y) : Color.WHITE;
                    boolean dark = Color.alpha(pixel) > 127 && (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3 < 128;
                    bits = bits << 1 | (dark ? 1 : 0);
                }
                data.write(bits);
            }
        }
        byte[] bytes = data.toByteArray();
        return WriteData(bytes) == bytes.length ? bytes.length : -1;
    }
}
