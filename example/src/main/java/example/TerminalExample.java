/*
 * Runs each terminal device of the SDK in turn inside one Robolectric test and prints what each
 * call returns. Every section first attaches its device from the stubs packages on the shared
 * application context, using the vendor and product ids that the SDK drivers search for. It then
 * opens the device, uses it and closes it, in that order. main runs the test through JUnitCore so
 * that it can be started as a plain program, and png supplies the image file that the sub screen
 * section shows.
 */
package example;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import cn.gov.galralix.cht.device.managerservice.IDCardReader;

import com.common.sdk.lcd.SimpleSubLcd;
import com.zenridex.demo.battery.BatteryTpye;
import com.zenridex.encrypt_537.util.SerialUtil;
import com.zenridex.encrypt_537.util.State;
import com.zenridex.tps550.api.idcard.T2OReader;
import com.zenridex.tps550.api.printer.PortPrinter;
import com.zenridex.tps550.api.printer.Printer58mm;
import com.zenridex.tps550.api.printer.ThermalUTF16;
import com.zenridex.tps550.api.reader.ICCardReader;
import com.zenridex.tps550.api.reader.SmartCardReader2;
import com.zenridex.tps550.api.util.StringUtil;
import com.zenridex.tps550.api.util.SystemUtil;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import stubs.card.CcidReader;
import stubs.i360.I360Chip;
import stubs.idcard.IdModule;
import stubs.printer.EscPosPrinter;
import stubs.printer.Printer58;

/**
 * The SDK called as an app on the terminal calls it, each device on its stand-in from stubs/,
 * Robolectric being the Android host. It prints what each call gave back.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalExample {
    /**
     * Lets the test start as a plain Java program: each failure is printed as a stack trace, and
     * the exit status is 0 only when every test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(TerminalExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Every SDK class below gets this one application context, so the USB devices attached to
        // it are the ones they find.
        Context context = RuntimeEnvironment.getApplication();

        // Attached under the ids that T2OReader.openReader matches device by device.
        IdModule module = IdModule.attach(context, T2OReader.VENDOR_ID, T2OReader.PRODUCT_ID, true);
        module.card = IdModule.text("张三", "1", "01", "19900101", "北京市东城区一号", "110101199001011234",
                "北京市公安局东城分局", "20200101", "20300101");
        IDCardReader reader = new IDCardReader(context);
        show("IDCardReader.openDevice", reader.openDevice());
        // getSAMStatus and findCard give numeric codes, which ErrorCode.findDescByCode turns into
        // text.
        show("IDCardReader.getSAMStatus", IDCardReader.ErrorCode.findDescByCode(reader.getSAMStatus()));
        show("IDCardReader.getSAMID", reader.getSAMID());
        show("IDCardReader.findCard", IDCardReader.ErrorCode.findDescByCode(reader.findCard()));
        Bundle card = reader.readBaseMsg();
        show("IDCardReader.readBaseMsg", card.getString("name") + " " + card.getString("idNumber") + " " + card.getString("validity"));
        reader.closeDevice();

        SimpleSubLcd lcd = new SimpleSubLcd(context);
        lcd.init();
        // The image is made at T2OReader's screen size, because T2OReader.showFrame takes no other
        // size and answers 3 for one.
        show("SimpleSubLcd.show", lcd.show(png(T2OReader.SCREEN_WIDTH, T2OReader.SCREEN_HEIGHT)));
        show("SimpleSubLcd.getVersion", lcd.getVersion());
        lcd.release();

        // Attached before Printer58mm is created; its images list is read back after the receipt
        // to count the raster images that reached the paper.
        Printer58 paper = Printer58.attach(context);
        Printer58mm printer = new Printer58mm(context);
        printer.start(0);
        printer.setAlgin(1);
        printer.setTextSize(40);
        printer.addString("RECEIPT");
        printer.printString();
        printer.printColumnsString(new String[]{"Tea", "2", "7.00"}, new int[]{10, 10, 9}, new int[]{0, 1, 2}, 24);
        printer.walkPaper(3);
        show("Printer58mm.checkStatus", printer.checkStatus());
        show("Printer58mm: raster images printed", paper.images.size());
        printer.stop();

        EscPosPrinter escPos = new EscPosPrinter();
        EscPosPrinter.attach(context, true, escPos);
        PortPrinter portPrinter = new PortPrinter();
        portPrinter.connectUSB(context);
        // DLE EOT 1 is the ESC/POS real-time request for the printer status; the one byte asked
        // for is shown in hex.
        show("PortPrinter.sendCommandUSB(DLE EOT 1)", StringUtil.toHexString(portPrinter.sendCommandUSB(new byte[]{0x10, 0x04, 0x01}, 1)));
        Bitmap logo = Bitmap.createBitmap(64, 16, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        portPrinter.printImage(logo);
        // Read back after printImage to show the print counter, with 0 when the property was never
        // set.
        show("PortPrinter.printImage: persist.print.count", SystemUtil.getProperty("persist.print.count", "0"));
        portPrinter.disconnectUSB();

        show("ThermalUTF16.getUniXCode(سلام)", StringUtil.toHexString(new ThermalUTF16().getUniXCode("سلام")));

        // Attached under ICCardReader's ids, which ICCardReader.open looks for on the USB bus.
        CcidReader.attach(context, ICCardReader.VENDOR_ID, ICCardReader.PRODUCT_ID);
        SmartCardReader2 icCard = new SmartCardReader2(context, SmartCardReader2.SLOT_ICC);
        icCard.open();
        icCard.iccPowerOn();
        // GET CHALLENGE: CLA 00, INS 84, P1 P2 00 00 and Le 8, so the card is asked for eight
        // bytes, followed by its status word.
        show("SmartCardReader2.transmit(GET CHALLENGE)", StringUtil.toHexString(icCard.transmit(new byte[]{0, (byte) 0x84, 0, 0, 8})));
        show("SmartCardReader2.getProtocol", icCard.getProtocol() == SmartCardReader2.PROTOCOL_T1 ? "T=1" : "T=0");
        icCard.close();

        // try-with-resources closes the chip after the section, even when a call inside it throws.
        try (I360Chip chip = I360Chip.start()) {
            // SerialUtil.open reads its device path from this property, so it opens the chip's
            // port instead of /dev/ttyS1.
            SystemUtil.setProperty(SerialUtil.PORT_PROPERTY, chip.port);
            State state = new State();
            state.open();
            show("State.getChipMode", state.getChipMode());
            // Both the key and the message are 16 bytes; SM4 works on 16-byte blocks, so ECB here
            // handles exactly one block.
            state.setAcessKey("0123456789abcdef".getBytes());
            byte[] cipher = state.SM4ECBEncrypt("sixteen byte msg".getBytes());
            show("State.SM4ECBEncrypt", StringUtil.toHexString(cipher));
            show("State.SM4ECBDecrypt", new String(state.SM4ECBDecrypt(cipher)));
            state.close();
        }

        show("BatteryTpye.getBattery_type", BatteryTpye.getBattery_type());
    }

    private static void show(String call, Object result) {
        System.out.println(call + ": " + result);
    }

    /**
     * Writes a solid blue ARGB image of the given size as a PNG to a temporary file and returns
     * the file's path; the file is removed when the JVM exits.
     */
    private static String png(int width, int height) throws Exception {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        File file = File.createTempFile("sub-screen", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
