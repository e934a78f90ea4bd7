/*
 * Checks ThermalUTF16's byte codes: Arabic letters come out shaped and in reversed order, two
 * bytes each, while digits keep their order.
 */
package com.zenridex.tps550.api.printer;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ThermalUTF16Test {
    private final ThermalUTF16 thermal = new ThermalUTF16();

    @Test
    public void shapesAndReversesAWord() {
        // beh before alef: alef takes its joined form, beh its initial form, in reverse order
        assertArrayEquals(new byte[]{(byte) 0xfe, (byte) 0x8e, (byte) 0xfe, (byte) 0x91}, thermal.getUniXCode("\u0628\u0627"));
    }

    @Test
    public void characterOutsideTheTableKeepsItsOwnPair() {
        // The beh's pair still comes last, so the reversal applies to the whole string.
        assertArrayEquals(new byte[]{(byte) 0xfe, 0x7f, (byte) 0xfe, (byte) 0x91}, thermal.getUniXCode("\u0628x"));
    }

    @Test
    public void numbersKeepTheirOrder() {
        // Unlike in getUniXCode, the digits' pairs are not reversed.
        assertArrayEquals(new byte[]{0x06, 0x61, 0x06, 0x62}, thermal.getNumberUnixCode("12"));
    }
}
