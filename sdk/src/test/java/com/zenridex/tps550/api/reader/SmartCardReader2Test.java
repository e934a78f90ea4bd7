/*
 * Tests SmartCardReader2 over a CcidReader attached before each test under ICCardReader's USB IDs
 * and closed again through an ICCardReader afterwards. It covers an IC card and the PSAM slots
 * through open, power-on, transmit and protocol. It also covers the escape commands each terminal
 * model sends on construction, the direct card-reader path on TPS900, and memory-card access
 * limited by model.
 */
package com.zenridex.tps550.api.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenridex.tps550.api.util.SystemUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import stubs.card.CcidReader;

@RunWith(RobolectricTestRunner.class)
public class SmartCardReader2Test {
    /**
     * SELECT has no data field, CHALLENGE asks for 8 bytes, and OK is the two-byte status the card
     * returns on success.
     */
    private static final byte[] SELECT = {0, (byte) 0xA4, 4, 0, 0};
    private static final byte[] CHALLENGE = {0, (byte) 0x84, 0, 0, 8};
    private static final byte[] OK = {(byte) 0x90, 0};
    private final Context context = RuntimeEnvironment.getApplication();
    private CcidReader ccid;

    @Before
    public void attach() {
        ccid = CcidReader.attach(context, ICCardReader.VENDOR_ID, ICCardReader.PRODUCT_ID);
    }

    @After
    public void closeReader() {
        new ICCardReader(context).close();
    }

    @Test
    public void icCardGoesThroughSendApduAndItsAtr() {
        SmartCardReader2 card = new SmartCardReader2(context, SmartCardReader2.SLOT_ICC);
        assertTrue(card.open());
        assertTrue(card.iccPowerOn());
        byte[] challenge = card.transmit(CHALLENGE);
        // The 8 bytes asked for plus the 2 status bytes make 10, so the status starts at index 8.
        assertEquals(10, challenge.length);
        assertEquals((byte) 0x90, challenge[8]);
        assertArrayEquals(OK, card.transmit(SELECT, 1));
        // The IC card reports T=1 whether or not a slot is passed.
        assertEquals(SmartCardReader2.PROTOCOL_T1, card.getProtocol());
        assertEquals(SmartCardReader2.PROTOCOL_T1, card.getProtocol(1));
        card.close();
    }

    @Test
    public void psamGoesThroughItsReader() {
        SmartCardReader2 card = new SmartCardReader2(context, SmartCardReader2.SLOT_PSAM1);
        assertTrue(card.open());
        assertTrue(card.iccPowerOn());
        assertArrayEquals(OK, card.transmit(SELECT));
        assertArrayEquals(OK, card.transmit(SELECT, 1));
        assertEquals(SmartCardReader2.PROTOCOL_T0, card.getProtocol());

        SmartCardReader2 empty = new SmartCardReader2(context, SmartCardReader2.SLOT_PSAM2);
        assertTrue(empty.open());
        // An empty PSAM slot still opens; only power-on fails, after which transmit gives null and
        // the protocol is PROTOCOL_NA.
        assertFalse(empty.iccPowerOn());
        assertNull(empty.transmit(SELECT));
        assertEquals(SmartCardReader2.PROTOCOL_NA, empty.getProtocol());
    }

    @Test
    public void modelsSetUpTheirSlots() {
        SystemUtil.setProperty("ro.internal.model", "TPS537");
        new SmartCardReader2(context, SmartCardReader2.SLOT_PSAM1);
        // On TPS537, PSAM 1 needs no escape, while PSAM 2 sends one at construction, before open.
        assertEquals(0, ccid.escapes.size());
        new SmartCardReader2(context, SmartCardReader2.SLOT_PSAM2);
        // ccid.escapes accumulates across constructions, hence indices 0, 1 and 2 in order.
        assertArrayEquals(new byte[]{2, 0x40, 0x57}, ccid.escapes.get(0));

        SystemUtil.setProperty("ro.internal.model", "TPS580K");
        new SmartCardReader2(context, SmartCardReader2.SLOT_PSAM2);
        assertArrayEquals(new byte[]{0, 0x58, 1}, ccid.escapes.get(1));

        // T20's slot 7 is PSAM 1's line, switched first; its APDUs go straight to the reader
        SystemUtil.setProperty("ro.internal.model", "T20");
        SmartCardReader2 card = new SmartCardReader2(context, 7);
        // The escape's last byte is the slot number passed, 7.
        assertArrayEquals(new byte[]{0, 0x50, 7}, ccid.escapes.get(2));
        assertArrayEquals(OK, card.transmit(SELECT));
        assertEquals(SmartCardReader2.PROTOCOL_T0, card.getProtocol());
    }

    @Test
    public void tps900UsesTheCardReaderDirectly() {
        ShadowBuild.setModel("TPS900");
        SmartCardReader2 card = new SmartCardReader2(context);
        // Built with no slot on TPS900, the reader still sends transmit through to the IC card.
        assertEquals(10, card.transmit(CHALLENGE).length);
        // the IC card is T=1, but these models always report T=0
        assertEquals(SmartCardReader2.PROTOCOL_T0, card.getProtocol());
        assertEquals(0, card.set_mode(0, 1));
        // set_mode sends its second argument as the escape's last byte.
        assertArrayEquals(new byte[]{0, 0x4D, 1}, ccid.escapes.get(0));
        assertEquals(0, card.set_pps(0, 0x13));
        assertEquals(0x13, ccid.pps[0]);
        // set_pps works on slot 0 but gives -1 on PSAM 2.
        assertEquals(-1, card.set_pps(SmartCardReader2.SLOT_PSAM2, 0x13));
    }

    @Test
    public void memoryCardOnlyOnTps900AndTps388() {
        byte[] data = {1, 2, 3, 4};
        byte[] read = new byte[4];
        int[] length = new int[1];
        SmartCardReader2 card = new SmartCardReader2(context, CcidReader.SLOT_MEMORY);
        assertEquals(-1, card.AT24CXX_write(CcidReader.SLOT_MEMORY, 16, data, 4));
        // Under the default model, memory-card calls give -1.
        assertEquals(-1, card.AT24CXX_read(CcidReader.SLOT_MEMORY, 16, 4, read, length));

        ShadowBuild.setModel("TPS900");
        // The card was built before the model changed, so the model is checked on each call.
        assertEquals(0, card.AT24CXX_write(CcidReader.SLOT_MEMORY, 16, data, 4));
        assertEquals(0, card.AT24CXX_read(CcidReader.SLOT_MEMORY, 16, 4, read, length));
        assertArrayEquals(data, read);
        assertEquals(4, length[0]);

        ShadowBuild.setModel("robolectric");
        SystemUtil.setProperty("ro.internal.model", "TPS388");
        assertEquals(0, card.AT24CXX_read(CcidReader.SLOT_MEMORY, 16, 4, read, length));
        SmartCardReader2 psam2 = new SmartCardReader2(context, SmartCardReader2.SLOT_PSAM2);
        // On TPS388 the slot fixed at construction matters too: a reader built for PSAM 2 gives -1
        // even when asked for the memory slot.
        assertEquals(-1, psam2.AT24CXX_read(CcidReader.SLOT_MEMORY, 16, 4, read, length));
    }
}
