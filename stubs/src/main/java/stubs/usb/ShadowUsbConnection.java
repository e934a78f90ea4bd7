package stubs.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the USB host's transfers: OUT transfers go to the stand-in device attached
 * through {@link UsbHost}, IN transfers take its queued answers (-1 at once when none is queued).
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbConnection {
    @RealObject
    private UsbDeviceConnection realConnection;

    @Resetter
    public static void reset() {
        UsbHost.reset();
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        // Always true here, while Android's claimInterface can fail and return false.
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbStandIn device = UsbHost.find((UsbDevice) ReflectionHelpers.getField(realConnection, "mDevice"));
        if (device == null) {
            return -1;
        }
        // The timeout is ignored: with nothing queued, an IN read returns -1 at once, whereas
        // Android waits up to the timeout for data.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return device.in(buffer, offset, length);
        }
        byte[] data = new byte[length];
        System.arraycopy(buffer, offset, data, 0, length);
        device.out(data);
        return length;
    }
}
