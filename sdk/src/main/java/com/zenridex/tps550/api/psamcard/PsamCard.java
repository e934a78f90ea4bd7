/*
 * Wraps ICCardReader for PSAM use with the slot remembered from the last powerOn. This lets
 * transmit and getProtocol work without a slot argument and report failures as return codes
 * instead of exceptions.
 */
package com.zenridex.tps550.api.psamcard;

import android.content.Context;

import com.zenridex.tps550.api.ZenridexException;
import com.zenridex.tps550.api.reader.ICCardReader;

/**
 * The PSAM last powered on; its APDUs and protocol go through the smart-card reader.
 */
public class PsamCard extends ICCardReader {
    /**
     * Slot 1 until powerOn names another.
     */
    private int slot = 1;

    public PsamCard(Context context) {
        super(context);
    }

    @Override
    public byte[] powerOn(int slot) {
        this.slot = slot;
        return super.powerOn(slot);
    }

    /**
     * Sends the first len bytes of apdu; 0 when the answer is in recv and its length in
     * recvLen[0], -1 otherwise.
     */
    public int transmit(byte[] apdu, int len, byte[] recv, int[] recvLen) {
        try {
            byte[] answer = transmit(slot, apdu, len);
            // recv must be large enough for the whole answer, including its status word.
            System.arraycopy(answer, 0, recv, 0, answer.length);
            recvLen[0] = answer.length;
            return 0;
        } catch (ZenridexException e) {
            return -1;
        }
    }

    /**
     * 0 when protocol[0] holds the card's protocol, 1 for T=0 and 2 for T=1; -1 otherwise.
     */
    public int getProtocol(byte[] protocol) {
        int found = protocol(slot);
        if (found < 0) {
            return -1;
        }
        // ICCardReader.protocol gives 0 or 1, shifted here to 1 for T=0 and 2 for T=1.
        protocol[0] = (byte) (found + 1);
        return 0;
    }
}
