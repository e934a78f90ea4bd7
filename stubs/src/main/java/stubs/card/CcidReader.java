package stubs.card;

import android.content.Context;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.usb.UsbHost;
import stubs.usb.UsbStandIn;

/**
 * Stand-in for the terminal's smart-card reader, a USB CCID reader, with its cards: slot 0 an IC
 * card (T=1), slot 1 a PSAM (T=0), slot 3 a memory card, slots 2 and 4 empty. The CPU cards take
 * SELECT (00 A4) and GET CHALLENGE (00 84); the memory card READ and UPDATE BINARY (FF B0, FF D6).
 */
public class CcidReader extends UsbStandIn {
    public static final int SLOT_MEMORY = 3;
    private static final byte[] IC_ATR = {0x3B, (byte) 0x90, (byte) 0x96, 0x01, 0x07};
    private static final byte[] PSAM_ATR = {0x3B, 0x60, 0x00, 0x00};
    private static final byte[] MEMORY_ATR = {(byte) 0xA2, 0x13, 0x10, (byte) 0x91};

    /** Each escape command taken: the slot, then its data. */
    public final List<byte[]> escapes = new ArrayList<>();
    /** The Fi/Di byte each slot was last set to. */
    public final int[] pps = new int[5];
    public final byte[] memory = new byte[256];
    private final byte[][] atrs = {IC_ATR, PSAM_ATR, null, MEMORY_ATR, null};
    private final SecureRandom random = new SecureRandom();

    public static CcidReader attach(Context context, int vid, int pid) {
        CcidReader reader = new CcidReader();
        UsbHost.attach(context, vid, pid, 0x0B, true, reader);
        return reader;
    }

    @Override
    protected void onOut(byte[] message) {
        int slot = message[5];
        byte[] data = Arrays.copyOfRange(message, 10, message.length);
        byte[] atr = slot >= 0 && slot < atrs.length ? atrs[slot] : null;
        switch (message[0]) {
            case 0x6B:
                byte[] escape = new byte[data.length + 1];
                escape[0] = (byte) slot;
                System.arraycopy(data, 0, escape, 1, data.length);
                escapes.add(escape);
                reply(0x83, message, 0, 0, new byte[0]);
                return;
            case 0x63:
                reply(0x81, message, atr == null ? 2 : 1, 0, new byte[0]);
                return;
            default:
                break;
        }
        if (atr == null) {
            // command failed, no card present: ICC_MUTE
            reply(0x80, message, 0x42, 0xFE, new byte[0]);
        } else if (message[0] == 0x62) {
            reply(0x80, message, 0, 0, atr);
        } else if (message[0] == 0x6F) {
            reply(0x80, message, 0, 0, atr == MEMORY_ATR ? memoryCard(data) : cpuCard(data));
        } else if (message[0] == 0x6C || message[0] == 0x61) {
            if (message[0] == 0x61) {
                pps[slot] = data[0] & 0xFF;
            }
            // bProtocolNum: the protocol TD1 names, T=0 when the ATR has no TD1
            int protocol = (atr[1] & 0x80) != 0 ? atr[2 + Integer.bitCount(atr[1] & 0x70)] & 0x0F : 0;
            reply(0x82, message, 0, 0, new byte[]{(byte) pps[slot], 0, 0, 0x0A, 0}, protocol);
        } else {
            reply(0x80, message, 0x40, 0, new byte[0]);
        }
    }

    private byte[] cpuCard(byte[] apdu) {
        if (apdu.length >= 4 && apdu[0] == 0 && apdu[1] == (byte) 0xA4) {
            return new byte[]{(byte) 0x90, 0};
        }
        if (apdu.length == 5 && apdu[0] == 0 && apdu[1] == (byte) 0x84) {
            byte[] answer = new byte[(apdu[4] & 0xFF) + 2];
            random.nextBytes(answer);
            answer[answer.length - 2] = (byte) 0x90;
            answer[answer.length - 1] = 0;
            return answer;
        }
        return new byte[]{0x6D, 0};
    }

    private byte[] memoryCard(byte[] apdu) {
        int address = (apdu[2] & 0xFF) << 8 | (apdu[3] & 0xFF);
        int length = apdu[4] & 0xFF;
        if (apdu[0] != (byte) 0xFF || address + length > memory.length) {
            return new byte[]{0x6A, (byte) 0x82};
        }
        if (apdu[1] == (byte) 0xB0) {
            byte[] answer = Arrays.copyOf(Arrays.copyOfRange(memory, address, address + length), length + 2);
            answer[length] = (byte) 0x90;
            return answer;
        }
        if (apdu[1] == (byte) 0xD6) {
            System.arraycopy(apdu, 5, memory, address, length);
            return new byte[]{(byte) 0x90, 0};
        }
        return new byte[]{0x6D, 0};
    }

    private void reply(int type, byte[] command, int status, int error, byte[] data) {
        reply(type, command, status, error, data, 0);
    }

    private void reply(int type, byte[] command, int status, int error, byte[] data, int last) {
        byte[] message = new byte[10 + data.length];
        message[0] = (byte) type;
        message[1] = (byte) data.length;
        message[2] = (byte) (data.length >> 8);
        message[5] = command[5];
        message[6] = command[6];
        message[7] = (byte) status;
        message[8] = (byte) error;
        message[9] = (byte) last;
        System.arraycopy(data, 0, message, 10, data.length);
        answer(message);
    }
}
