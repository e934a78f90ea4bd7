package stubs.idcard;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import stubs.usb.UsbHost;
import stubs.usb.UsbStandIn;

/**
 * Stand-in for the terminal's ID-card module on USB. It answers frames of GA 467 (AA AA AA 96 69,
 * length, command, parameter, data, XOR check; answers SW1 SW2 SW3, data, check): SAM status (11),
 * SAM id (12), find and select card (20), read the base message (30); and the module's own: show
 * on its 160x80 sub screen (A1), version (A2), firmware block (A3).
 */
public class IdModule extends UsbStandIn {
    public final byte[] samId = {0x05, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E};
    public final String version = "IDM-2.1";
    /** The card in the field: its 256-byte text (see {@link #text}), or null for none. */
    public volatile byte[] card;
    /** The last image the sub screen took, RGB565. */
    public byte[] screen;
    public int blocks;
    /** When set, the module answers nothing. */
    public volatile boolean silent;
    private boolean selected;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public static IdModule attach(Context context, int vid, int pid, boolean permission) {
        IdModule module = new IdModule();
        UsbHost.attach(context, vid, pid, 0xFF, permission, module);
        return module;
    }

    /** A card's text: each field in UCS-2 little-endian, padded with spaces to its width. */
    public static byte[] text(String... fields) {
        int[] widths = {15, 1, 2, 8, 35, 18, 15, 8, 8, 18};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < widths.length; i++) {
            String field = i < fields.length ? fields[i] : "";
            text.append(field);
            for (int pad = field.length(); pad < widths[i]; pad++) {
                text.append(' ');
            }
        }
        return text.toString().getBytes(StandardCharsets.UTF_16LE);
    }

    @Override
    protected void onOut(byte[] data) {
        if (silent) {
            return;
        }
        pending.write(data, 0, data.length);
        byte[] got = pending.toByteArray();
        if (got.length < 7 || got.length < 7 + ((got[5] & 0xFF) << 8 | (got[6] & 0xFF))) {
            return;
        }
        pending.reset();
        byte check = 0;
        for (int i = 5; i < got.length - 1; i++) {
            check ^= got[i];
        }
        if (check != got[got.length - 1]) {
            reply(0x10, new byte[0]);
            return;
        }
        int command = (got[7] & 0xFF) << 8 | (got[8] & 0xFF);
        byte[] args = Arrays.copyOfRange(got, 9, got.length - 1);
        switch (command) {
            case 0x11FF:
                reply(0x90, new byte[0]);
                break;
            case 0x12FF:
                reply(0x90, samId);
                break;
            case 0x2001:
                selected = false;
                reply(card == null ? 0x80 : 0x9F, new byte[]{0, 0, 0, 0});
                break;
            case 0x2002:
                selected = card != null;
                reply(selected ? 0x90 : 0x81, new byte[0]);
                break;
            case 0x3001:
                if (!selected || card == null) {
                    reply(0x41, new byte[0]);
                    break;
                }
                // text length, photo length, the text, then a blank photo
                byte[] message = new byte[4 + card.length + 1024];
                message[0] = (byte) (card.length >> 8);
                message[1] = (byte) card.length;
                message[2] = 0x04;
                System.arraycopy(card, 0, message, 4, card.length);
                reply(0x90, message);
                break;
            case 0xA101:
                screen = args;
                reply(args.length == 160 * 80 * 2 ? 0x90 : 0x11, new byte[0]);
                break;
            case 0xA2FF:
                reply(0x90, version.getBytes(StandardCharsets.US_ASCII));
                break;
            case 0xA301:
                boolean inOrder = ((args[0] & 0xFF) << 8 | (args[1] & 0xFF)) == blocks;
                blocks += inOrder ? 1 : 0;
                reply(inOrder ? 0x90 : 0x21, new byte[0]);
                break;
            default:
                reply(0x21, new byte[0]);
        }
    }

    private void reply(int sw3, byte[] data) {
        int length = data.length + 4;
        byte[] frame = new byte[7 + length];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) 0xAA;
        frame[2] = (byte) 0xAA;
        frame[3] = (byte) 0x96;
        frame[4] = 0x69;
        frame[5] = (byte) (length >> 8);
        frame[6] = (byte) length;
        frame[9] = (byte) sw3;
        System.arraycopy(data, 0, frame, 10, data.length);
        for (int i = 5; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        answer(frame);
    }
}
