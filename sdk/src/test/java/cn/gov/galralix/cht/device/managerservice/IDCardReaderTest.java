/*
 * Drives IDCardReader against an IdModule attached under T2OReader's USB vendor and product IDs.
 * One test walks a reader through open, SAM queries, card search, reading the base message, a
 * module that stops answering, and closing. Another checks that openDevice refuses both without a
 * module and with one attached with its flag false. A third checks the code descriptions.
 */
package cn.gov.galralix.cht.device.managerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;

import com.zenridex.tps550.api.idcard.T2OReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.idcard.IdModule;

@RunWith(RobolectricTestRunner.class)
public class IDCardReaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsTheCardInTheField() {
        // The trailing true lets openDevice return 0; opensOnlyAModuleItMayUse shows that false
        // gives -1.
        IdModule module = IdModule.attach(context, T2OReader.VENDOR_ID, T2OReader.PRODUCT_ID, true);
        IDCardReader reader = new IDCardReader(context);
        assertEquals(0, reader.openDevice());
        assertEquals(144, reader.getSAMStatus());
        assertEquals("05000102030405060708090A0B0C0D0E", reader.getSAMID());
        // With no card set on the module, findCard gives 128 and readBaseMsg returns null rather
        // than an empty Bundle.
        assertEquals(128, reader.findCard());
        assertNull(reader.readBaseMsg());

        module.card = IdModule.text("张三", "1", "01", "19900101", "北京市东城区一号", "110101199001011234",
                "北京市公安局东城分局", "20200101", "20300101");
        // Once the module holds a card, findCard gives 159, the code describesCodes maps to
        // success.
        assertEquals(159, reader.findCard());
        Bundle message = reader.readBaseMsg();
        assertEquals("张三", message.getString("name"));
        assertEquals("1", message.getString("sex"));
        assertEquals("01", message.getString("nation"));
        assertEquals("19900101", message.getString("birth"));
        assertEquals("北京市东城区一号", message.getString("address"));
        assertEquals("110101199001011234", message.getString("idNumber"));
        assertEquals("北京市公安局东城分局", message.getString("issuer"));
        // Validity is the start and end dates joined by a hyphen in one string.
        assertEquals("20200101-20300101", message.getString("validity"));

        // A silent module answers nothing: getSAMStatus gives 2, and after closeDevice findCard
        // gives 1.
        module.silent = true;
        assertEquals(2, reader.getSAMStatus());
        assertEquals(0, reader.closeDevice());
        assertEquals(1, reader.findCard());
    }

    @Test
    public void opensOnlyAModuleItMayUse() {
        IDCardReader reader = new IDCardReader(context);
        assertEquals(-1, reader.openDevice());
        IdModule.attach(context, T2OReader.VENDOR_ID, T2OReader.PRODUCT_ID, false);
        assertEquals(-1, reader.openDevice());
    }

    @Test
    public void describesCodes() {
        assertEquals("寻找居民身份证成功", IDCardReader.ErrorCode.findDescByCode(159));
        // A code with no entry, such as 7, gets the generic description.
        assertEquals("无法识别的错误", IDCardReader.ErrorCode.findDescByCode(7));
    }
}
