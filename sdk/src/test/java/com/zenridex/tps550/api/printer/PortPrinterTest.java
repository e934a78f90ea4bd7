/*
 * Tests PortPrinter's USB path against an EscPosPrinter attached through the USB host, with or
 * without permission. Each test connects first with connectUSB, and the @After disconnects. The
 * tests cover replies and the power reset of a printer that stops answering. They also cover
 * connecting once the permission broadcast arrives, following detach and attach broadcasts, and
 * the print count and raster bytes that printImage sends.
 */
package com.zenridex.tps550.api.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.zenridex.tps550.api.util.SystemUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubs.printer.EscPosPrinter;
import stubs.usb.UsbHost;

@RunWith(RobolectricTestRunner.class)
public class PortPrinterTest {
    /**
     * Each send of this command adds its three bytes to device.received, and the printer answers
     * 0x12.
     */
    private static final byte[] STATUS = {0x10, 0x04, 0x01};
    private final Context context = RuntimeEnvironment.getApplication();
    private final EscPosPrinter device = new EscPosPrinter();
    private final PortPrinter printer = new PortPrinter();

    @After
    public void disconnect() {
        // This also runs after a test has already disconnected, so disconnectUSB is called twice
        // there.
        printer.disconnectUSB();
    }

    @Test
    public void sendsAndResetsAPrinterThatDoesNotAnswer() {
        EscPosPrinter.attach(context, true, device);
        printer.connectUSB(context);
        assertArrayEquals(new byte[]{0x12}, printer.sendCommandUSB(STATUS, 1));
        device.silent = true;
        long start = System.currentTimeMillis();
        assertEquals(0, printer.sendCommandUSB(STATUS, 1).length);
        // the power line was dropped for a second, then the printer given three to come back
        assertTrue(System.currentTimeMillis() - start >= 4000);
    }

    @Test
    public void connectsOnThePermissionAnswerAndFollowsTheDevice() throws Exception {
        UsbDevice usb = EscPosPrinter.attach(context, false, device);
        printer.connectUSB(context);
        printer.sendCommandUSB(STATUS, 1, false);
        // Without permission, nothing reaches the device.
        assertEquals(0, device.received.size());

        UsbHost.grant(context, usb);
        // the system answers through the intent the printer asked with, adding the device and the grant
        PendingIntent asked = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION")
                .setPackage(context.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // The lookup uses FLAG_NO_CREATE, so asked exists only if connectUSB made a matching
        // broadcast intent with this action, request code 0 and this package; idling the main
        // looper then runs the receiver.
        asked.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, usb).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new byte[]{0x12}, printer.sendCommandUSB(STATUS, 1));

        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
        printer.sendCommandUSB(STATUS, 1, false);
        // 3 is the single STATUS send made while connected; the send after the detach added
        // nothing.
        assertEquals(3, device.received.size());
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
        // After the attach broadcast, the printer answers again with no further call to
        // connectUSB.
        assertArrayEquals(new byte[]{0x12}, printer.sendCommandUSB(STATUS, 1));
    }

    @Test
    public void printImageCountsPrints() {
        EscPosPrinter.attach(context, true, device);
        printer.connectUSB(context);
        // printImage increments this property after printing: 41 becomes 42.
        SystemUtil.setProperty("persist.print.count", "41");
        Bitmap image = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLACK);
        printer.printImage(image);
        assertEquals("42", SystemUtil.getProperty("persist.print.count", ""));
        // printImage recycles the bitmap it was given, so the caller cannot draw it again.
        assertTrue(image.isRecycled());
        // A 16 by 2 black image is 2 bytes a row, 2 rows: the values 2, 0 and 2, 0 are the width
        // in bytes and the height, low byte first, and four 0xFF bytes follow.
        byte[] raster = {0x1B, 0x61, 0, 0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, -1, -1, -1, -1};
        assertArrayEquals(raster, Arrays.copyOf(device.received.toByteArray(), 16 - 1));

        printer.disconnectUSB();
        printer.printImage(Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888));
        // Once disconnected, printImage leaves the count unchanged.
        assertEquals("42", SystemUtil.getProperty("persist.print.count", ""));
    }

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        // Broadcast receivers run on the main looper, so it is drained before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
