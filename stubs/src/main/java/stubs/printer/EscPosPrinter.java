package stubs.printer;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import stubs.usb.UsbHost;
import stubs.usb.UsbStandIn;

/**
 * Stand-in for the ESC/POS printer behind print.Print (0x28e9/0x028d): keeps what it is sent and
 * answers a status request (DLE EOT n) with its status byte, unless it is silent.
 */
public class EscPosPrinter extends UsbStandIn {
    public volatile int status = 0x12;
    public volatile boolean silent;

    public static UsbDevice attach(Context context, boolean permission, EscPosPrinter printer) {
        return UsbHost.attach(context, 0x28e9, 0x028d, UsbConstants.USB_CLASS_PRINTER, permission, printer);
    }

    @Override
    protected void onOut(byte[] data) {
        for (int i = 0; i + 2 < data.length; i++) {
            if (data[i] == 0x10 && data[i + 1] == 0x04 && !silent) {
                answer(new byte[]{(byte) status});
            }
        }
    }
}
