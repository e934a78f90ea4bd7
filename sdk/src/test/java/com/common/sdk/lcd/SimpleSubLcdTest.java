/*
 * Exercises SimpleSubLcd, which shows PNG files on the sub screen of an IdModule and updates its
 * firmware. The test follows the return codes through a missing module, good and bad images, a
 * version query, a firmware update and a module that stops answering. png writes a solid-colour
 * image to the temporary folder.
 */
package com.common.sdk.lcd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.zenridex.tps550.api.idcard.T2OReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.idcard.IdModule;

@RunWith(RobolectricTestRunner.class)
public class SimpleSubLcdTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void showsUpdatesAndTellsItsVersion() throws Exception {
        SimpleSubLcd lcd = new SimpleSubLcd(context);
        // Before any module is attached, init gives 61448, the same code update returns once the
        // module falls silent.
        assertEquals(61448, lcd.init());
        IdModule module = IdModule.attach(context, T2OReader.VENDOR_ID, T2OReader.PRODUCT_ID, true);
        assertEquals(0, lcd.init());

        assertEquals(0, lcd.show(png(160, 80, Color.RED)));
        // Pure red in RGB565 is 0xF800, so the screen buffer starts F8 00, high byte first.
        assertArrayEquals(new byte[]{(byte) 0xF8, 0x00}, Arrays.copyOf(module.screen, 2));
        // A missing file and a file that is not an image both give 61441; a readable image of the
        // wrong size, 100 by 100 against 160 by 80, gives 61445.
        assertEquals(61441, lcd.show(new File(folder.getRoot(), "missing.png").getPath()));
        File text = folder.newFile("text.png");
        Files.write(text.toPath(), "not an image".getBytes());
        assertEquals(61441, lcd.show(text.getPath()));
        assertEquals(61445, lcd.show(png(100, 100, Color.RED)));

        assertEquals("IDM-2.1", lcd.getVersion());
        File firmware = folder.newFile("firmware.bin");
        Files.write(firmware.toPath(), new byte[2500]);
        assertEquals(0, lcd.update(firmware.getPath()));
        // The 2500-byte image reaches the module as 3 blocks.
        assertEquals(3, module.blocks);

        module.silent = true;
        assertEquals(61446, lcd.show(png(160, 80, Color.BLUE)));
        assertEquals(61448, lcd.update(firmware.getPath()));
        lcd.release();
    }

    /**
     * Each call takes a new, uniquely named file, so one test can hold several images.
     */
    private String png(int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
