/*
 * Base of a card reader bound to one slot. open must succeed before the other calls: it checks the
 * shared ICCardReader and uses the slot to choose whether power-on goes through the PsamCard or
 * the ICCardReader. Subclasses set the slot and reader fields before open. Escape and APDU calls
 * turn the reader's exceptions into false or -1. close powers the slot off and then closes the
 * reader that every instance shares.
 */
package com.zenridex.tps550.api.reader;

import android.content.Context;

import com.zenridex.tps550.api.ZenridexException;
import com.zenridex.tps550.api.psamcard.PsamCard;

/**
 * A card in one slot of the terminal's smart-card reader.
 */
public abstract class CardReader2 {
    protected Context context;
    protected int cardType;
    protected int mSlot;
    protected int calSlot;
    protected int psamSlotOver4;
    /**
     * 0, 1 or 2: APDUs go through send_apdu and the protocol is read from mATR; any other value:
     * both go through reader.
     */
    protected int reader_type = -1;
    protected byte[] mATR;
    protected ICCardReader mICCardReader;
    protected PsamCard mPsamCard;
    protected PsamCard reader;

    public boolean open() {
        if (mICCardReader == null || !mICCardReader.open()) {
            return false;
        }
        // Set from the slot: the IC card is driven here (0), a PSAM through its PsamCard (3).
        reader_type = (mSlot == SmartCardReader2.SLOT_ICC || mPsamCard == null) ? 0 : 3;
        reader = mPsamCard;
        return true;
    }

    /**
     * Powers the card on; true when it answered, its ATR then in mATR.
     */
    public boolean iccPowerOn() {
        // For a PSAM, the PsamCard powers the card on, which also makes it remember the slot for
        // its later transmits.
        mATR = reader_type == 3 ? reader.powerOn(mSlot) : mICCardReader.powerOn(mSlot);
        return mATR != null;
    }

    public void close() {
        if (mICCardReader != null) {
            // Powered off while the reader is still open, because powerOff does nothing once it is
            // closed; closing then closes the reader for every other instance too.
            mICCardReader.powerOff(mSlot);
            mICCardReader.close();
        }
    }

    /**
     * The reader's escape command 40 57 to the slot; true when the reader took it.
     */
    public boolean escape4057() {
        // Unlike the PSAM switches, this escape goes to this reader's own slot.
        return escape(mSlot, new byte[]{0x40, 0x57});
    }

    /**
     * Sends apdu to the card; the length of its answer in recv, 0 or less on failure.
     */
    public int send_apdu(byte[] apdu, byte[] recv) {
        try {
            // recv must hold the whole answer, including its status word.
            byte[] answer = mICCardReader.transmit(mSlot, apdu, apdu.length);
            System.arraycopy(answer, 0, recv, 0, answer.length);
            return answer.length;
        } catch (ZenridexException e) {
            return -1;
        }
    }

    /**
     * Switches T20's PSAM lines to the given slot (5 to 8 share the lines of PSAM 1 and 2).
     */
    public boolean T20psamSwitch(int slot) {
        // Sent to slot 0 whatever slot is being switched to; the target travels in the data.
        return escape(0, new byte[]{ICCardReader.ESCAPE_PSAM_SWITCH, (byte) slot});
    }

    /**
     * Switches TPS580K's PSAM line: 0 for PSAM 1, 1 for PSAM 2.
     */
    public boolean TPS580KpsamSwitch(int line) {
        return escape(0, new byte[]{ICCardReader.ESCAPE_TPS580K_PSAM_SWITCH, (byte) line});
    }

    /**
     * Any reader exception, such as a reader that is not open or a failed command, becomes false.
     */
    private boolean escape(int slot, byte[] data) {
        try {
            mICCardReader.escape(slot, data);
            return true;
        } catch (ZenridexException e) {
            return false;
        }
    }

    public abstract int AT24CXX_read(int slot, int address, int length, byte[] outBuf, int[] outLen);

    public abstract int AT24CXX_write(int slot, int address, byte[] inBuf, int inLen);
}
