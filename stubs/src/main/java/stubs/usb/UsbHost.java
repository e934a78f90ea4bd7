package stubs.usb;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the terminal's USB host: attaches a stand-in device to Robolectric's UsbManager
 * with one interface holding a bulk OUT (0x01) and a bulk IN (0x81) endpoint. Transfers on a
 * connection to it reach the stand-in through {@link ShadowUsbConnection}.
 */
public final class UsbHost {
    private static final Map<String, UsbStandIn> DEVICES = new HashMap<>();
    private static int next;

    private UsbHost() {
    }

    public static UsbDevice attach(Context context, int vid, int pid, int interfaceClass, boolean permission, UsbStandIn standIn) {
        UsbInterface usbInterface = new UsbInterface(0, 0, null, interfaceClass, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x81, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        String name = "/dev/bus/usb/001/" + (++next);
        UsbDevice device = new UsbDevice.Builder(name, vid, pid, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        synchronized (DEVICES) {
            DEVICES.put(name, standIn);
        }
        return device;
    }

    /** Grants the permission a stand-in device was attached without. */
    public static void grant(Context context, UsbDevice device) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    /** Forgets every stand-in device; Robolectric's UsbManager is new for each test. */
    static void reset() {
        synchronized (DEVICES) {
            DEVICES.clear();
        }
    }

    static UsbStandIn find(UsbDevice device) {
        synchronized (DEVICES) {
            return device == null ? null : DEVICES.get(device.getDeviceName());
        }
    }
}
