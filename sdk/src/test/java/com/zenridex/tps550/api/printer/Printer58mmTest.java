/*
 * Tests Printer58mm against a Printer58 attached before each test. It covers opening with start,
 * paper feed, gray, version and status codes. It also covers queued text printed as one image per
 * string with the settings in force when that string was added, column text, and logos aligned or
 * scaled to the 384-dot paper. The last test covers the exceptions raised from the printer's
 * status. ink and rows read the 1-bit images the printer received to check where the dots landed.
 */
package com.zenridex.tps550.api.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.zenridex.tps550.api.DeviceNotOpenException;
import com.zenridex.tps550.api.InternalErrorException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubs.printer.Printer58;

@RunWith(RobolectricTestRunner.class)
public class Printer58mmTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Printer58 device;
    private Printer58mm printer;

    @Before
    public void attach() {
        device = Printer58.attach(context);
        printer = new Printer58mm(context);
    }

    @Test
    public void startsWalksAndReports() throws Exception {
        // Calls made before start throw DeviceNotOpenException.
        assertThrows(DeviceNotOpenException.class, () -> printer.walkPaper(1));
        printer.start(0);
        assertEquals(1, device.started);
        printer.walkPaper(3);
        assertEquals(3, device.walked);
        printer.setGray(5);
        assertEquals(5, device.gray);
        assertEquals("P58-1.0", printer.getVersion());
        assertEquals(0, printer.checkStatus());
        device.status = 0x10;
        // Statuses 0x10 and 0x11 come back unchanged, while 0x05 comes back as 0xF008.
        assertEquals(0x10, printer.checkStatus());
        device.status = 0x11;
        assertEquals(0x11, printer.checkStatus());
        device.status = 0x05;
        assertEquals(0xF008, printer.checkStatus());
        printer.addString("dropped");
        // reset drops the queued string, so printString prints no image.
        printer.reset();
        printer.printString();
        assertEquals(0, device.images.size());
    }

    @Test
    public void printsQueuedTextWithItsSettings() throws Exception {
        printer.start(0);
        printer.setAlgin(1);
        printer.addString("Receipt");
        printer.setLeftIndent(100);
        printer.setAlgin(0);
        // Each addString keeps the alignment, indent, size and spacing in force when it was
        // called, not those in force at printString.
        printer.addString("Indented");
        printer.setLeftIndent(0);
        printer.setAlgin(2);
        printer.setTextSize(40);
        printer.setLineSpace(10);
        printer.addString("Total");
        // measured at the last size queued, 40 (drawn at 38 px)
        assertTrue(printer.measureText("Total") > 60);
        printer.printString();

        // Each queued string prints as its own image.
        assertEquals(3, device.images.size());
        int[] centred = ink(device.images.get(0));
        // Centred on 384 dots, columns 0 to 383, the first plus the last ink column comes near
        // 383.
        assertTrue(centred[0] > 100 && Math.abs(centred[0] + centred[1] - 383) < 10);
        // The 100-dot left indent keeps the ink at column 100 or beyond.
        assertTrue(ink(device.images.get(1))[0] >= 100);
        assertTrue(ink(device.images.get(2))[1] > 370);
        // Size 40 and line space 10 make the third image more than one and a half times as tall as
        // the second.
        assertTrue(rows(device.images.get(2)) > rows(device.images.get(1)) * 3 / 2);
    }

    @Test
    public void printsColumnsAndLogos() throws Exception {
        printer.start(0);
        // 390 px of columns: scaled to the paper, on white
        printer.printColumnsString(new String[]{"Item", "Qty", "Price"}, new int[]{10, 10, 10}, new int[]{0, 1, 2}, 24);
        byte[] row = device.images.get(0);
        int black = 0;
        for (byte b : row) {
            black += Integer.bitCount(b & 0xFF);
        }
        // Set bits are counted out of row.length * 8 dots; the count must be positive and under a
        // quarter of them.
        assertTrue(black > 0 && black < row.length * 8 / 4);

        Bitmap logo = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        printer.setAlgin(1);
        printer.printLogo(logo, true);
        int[] columns = ink(device.images.get(1));
        // Centred: (384 - 100) / 2 = 142 is the first column, and 142 + 100 - 1 = 241 the last.
        assertEquals(142, columns[0]);
        assertEquals(241, columns[1]);

        // wider than the paper: scaled to it, both edges kept
        Bitmap wide = Bitmap.createBitmap(768, 40, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.WHITE);
        int[] edge = new int[40 * 40];
        Arrays.fill(edge, Color.BLACK);
        wide.setPixels(edge, 0, 40, 0, 0, 40, 40);
        wide.setPixels(edge, 0, 40, 728, 0, 40, 40);
        // 768 dots halve to 384, so the 40-row logo prints as 20 rows and the two 40-dot squares
        // land at columns 0 and 383.
        printer.printLogo(wide, true);
        assertArrayEquals(new int[]{0, 383}, ink(device.images.get(2)));
        assertEquals(20, rows(device.images.get(2)));

        Bitmap rgb565 = Bitmap.createBitmap(384, 10, Bitmap.Config.RGB_565);
        rgb565.eraseColor(Color.BLACK);
        // RGB_565 bitmaps print too, 384 dots wide with no scaling.
        printer.printLogo(rgb565, true);
        assertEquals(4, device.images.size());
        assertArrayEquals(new int[]{0, 383}, ink(device.images.get(3)));
    }

    @Test
    public void raisesThePrintersStatusOnShortAndLongPrints() throws Exception {
        printer.start(0);
        Bitmap tall = Bitmap.createBitmap(384, 100, Bitmap.Config.ARGB_8888);
        tall.eraseColor(Color.WHITE);
        printer.printLogo(tall, true);
        // 384 dots make 48 bytes a row, so 100 rows make 4800 bytes.
        assertEquals(4800, device.images.get(0).length);
        device.status = 0x10;
        // The status is checked for short and long prints alike: 0x10 raises NoPaperException,
        // 0x11 OverHeatException, and a silent printer InternalErrorException.
        assertThrows(NoPaperException.class, () -> printer.printLogo(tall, true));
        device.status = 0x11;
        Bitmap small = Bitmap.createBitmap(384, 10, Bitmap.Config.ARGB_8888);
        assertThrows(OverHeatException.class, () -> printer.printLogo(small, true));
        device.silent = true;
        assertThrows(InternalErrorException.class, () -> printer.printLogo(tall, true));
        assertThrows(InternalErrorException.class, () -> printer.printLogo(small, true));
    }

    private static int rows(byte[] image) {
        return image.length / Printer58.ROW_BYTES;
    }

    /** The first and last column with a black dot. */
    private static int[] ink(byte[] image) {
        // With no black dot, the result stays {Integer.MAX_VALUE, -1}.
        int first = Integer.MAX_VALUE;
        int last = -1;
        for (int i = 0; i < image.length; i++) {
            for (int bit = 0; bit < 8; bit++) {
                // Bits run most significant first, so bit 0 of each byte is its leftmost dot.
                if ((image[i] & (0x80 >> bit)) != 0) {
                    // The column is the byte's place within its row times 8, plus the bit: with 48
                    // bytes a row, byte 49 bit 2 is column 10.
                    int x = i % Printer58.ROW_BYTES * 8 + bit;
                    first = Math.min(first, x);
                    last = Math.max(last, x);
                }
            }
        }
        return new int[]{first, last};
    }
}
