/*
 * Tests State, the serial link to the I360Chip, with a chip started before each test. start points
 * SerialUtil.PORT_PROPERTY at the chip's port before State is built and opened. stop closes both
 * and removes the firmware file, so one test's image never reaches the next. The tests cover mode
 * and disassembly queries, SM4 and SM2 operations, the upgrade path in setAppMode, and the failure
 * values every call gives with no chip.
 */
package com.zenridex.encrypt_537.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenridex.tps550.api.util.SystemUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

import stubs.i360.I360Chip;

@RunWith(RobolectricTestRunner.class)
public class StateTest {
    /**
     * setAppMode takes its image from this path; stop deletes it after each test.
     */
    private static final File BIN = new File("/sdcard/CUni360SImage.bin");
    private I360Chip chip;
    private State state;

    @Before
    public void start() throws Exception {
        chip = I360Chip.start();
        // This must come before new State(): noChipGivesFailures shows that a State built while
        // the property names another path finds no chip.
        SystemUtil.setProperty(SerialUtil.PORT_PROPERTY, chip.port);
        state = new State();
        state.open();
    }

    @After
    public void stop() {
        state.close();
        chip.close();
        BIN.delete();
    }

    @Test
    public void chipModeAndDisassemblyStatus() {
        assertEquals(0, state.getChipMode());
        assertEquals(0, state.getDisassemblyStatus());
        chip.mode = 0;
        // The reported mode does not copy chip.mode: the chip's starting mode reads 0, and
        // chip.mode 0 reads 1.
        assertEquals(1, state.getChipMode());
        assertEquals(0, state.getDisassemblyStatus());
        chip.state = 2;
        // Only chip.state 2 turns getDisassemblyStatus to 1; changing the mode alone left it at 0.
        assertEquals(1, state.getDisassemblyStatus());
    }

    @Test
    public void sm4EncryptsUnderTheAccessKey() {
        // These are 32 bytes, two 16-byte SM4 blocks, under a 16-byte key.
        byte[] data = "thirty-two bytes of plain data!!".getBytes();
        assertEquals(0, state.setAcessKey("0123456789abcdef".getBytes()));
        byte[] cipher = state.SM4ECBEncrypt(data);
        assertFalse(Arrays.equals(data, cipher));
        assertArrayEquals(data, state.SM4ECBDecrypt(cipher));
        byte[] longer = new byte[160];
        Arrays.fill(longer, (byte) 7);
        // 160 bytes, ten blocks, also come back unchanged after a round trip.
        assertArrayEquals(longer, state.SM4ECBDecrypt(state.SM4ECBEncrypt(longer)));
        assertEquals(0, state.setAcessKey("another key".getBytes()));
        // Another key, even one of 11 bytes, is accepted with 0 and no longer decrypts the first
        // cipher.
        assertFalse(Arrays.equals(data, state.SM4ECBDecrypt(cipher)));
    }

    @Test
    public void sm2KeysEncryptionAndSignatures() {
        assertTrue(state.SM2_Init());
        byte[] pub = new byte[64];
        byte[] pri = new byte[32];
        assertTrue(state.SM2_GenerateKeyPair(pub, pri));
        byte[] plain = "a message for the chip".getBytes();
        // The SM2 cipher is 96 bytes longer than the plain text: 22 + 96 = 118.
        byte[] cipher = new byte[plain.length + 96];
        byte[] length = new byte[4];
        assertEquals(0, state.SM2_Encrypt(plain, plain.length, pub, cipher, length));
        // length[0] is a single byte, so this check holds only while the cipher is under 128
        // bytes, as 118 is.
        assertEquals(cipher.length, length[0]);
        byte[] decrypted = new byte[plain.length];
        assertEquals(0, state.SM2_Decrypt(cipher, cipher.length, pri, decrypted, length));
        assertArrayEquals(plain, decrypted);

        // copyOf pins the digest at 32 bytes, the length passed to the signature calls.
        byte[] digest = Arrays.copyOf("thirty-two bytes of a digest....".getBytes(), 32);
        byte[] r = new byte[32];
        byte[] s = new byte[32];
        assertEquals(0, state.SM2_Signature(digest, 32, pri, r, s));
        assertEquals(0, state.SM2_Verification(digest, 32, pub, r, s));
        digest[0] ^= 1;
        // Flipping one bit of the digest makes verification give -7; a length of 31 makes signing
        // give -8.
        assertEquals(-7, state.SM2_Verification(digest, 32, pub, r, s));
        assertEquals(-8, state.SM2_Signature(digest, 31, pri, r, s));
    }

    @Test
    public void setAppModeUpgradesFromAValidImageOnly() throws Exception {
        BIN.getParentFile().mkdirs();
        Files.write(BIN.toPath(), image(3, false));
        assertTrue(state.setAppMode());
        // The 3 blocks declared in the image reach the chip as 3 DFU blocks.
        assertEquals(3, chip.dfuBlocks);

        // -1 marks that no block arrived: with a bad data CRC, setAppMode still returns true but
        // sends nothing.
        chip.dfuBlocks = -1;
        Files.write(BIN.toPath(), image(3, true));
        assertTrue(state.setAppMode());
        assertEquals(-1, chip.dfuBlocks);
    }

    @Test
    public void noChipGivesFailures() {
        SystemUtil.setProperty(SerialUtil.PORT_PROPERTY, "/nonexistent/port");
        State alone = new State();
        alone.open();
        // With no chip, the int queries and setAcessKey give 1, SM2_Encrypt gives -1, SM4 gives
        // null and the boolean calls give false.
        assertEquals(1, alone.getChipMode());
        assertEquals(1, alone.getDisassemblyStatus());
        assertEquals(1, alone.setAcessKey(new byte[16]));
        assertNull(alone.SM4ECBEncrypt(new byte[16]));
        assertFalse(alone.SM2_Init());
        assertFalse(alone.SM2_GenerateKeyPair(new byte[64], new byte[32]));
        assertEquals(-1, alone.SM2_Encrypt(new byte[4], 4, new byte[64], new byte[100], new byte[4]));
        assertFalse(alone.setAppMode());
    }

    /** A firmware image: a 64-byte head with its CRCs, then the DFU head and its blocks. */
    private static byte[] image(int blocks, boolean badDataCrc) {
        // The image is a 20-byte DFU head, then 0x410 (1040) bytes a block, all after the 64-byte
        // head: 3 blocks make 3140 bytes.
        int imageSize = blocks * 0x410 + 20;
        ByteBuffer bin = ByteBuffer.allocate(0x40 + imageSize).order(ByteOrder.LITTLE_ENDIAN);
        // The magic goes at 0x40 and the block count at 0x44; bytes 0x48 to 0x53 stay zero, and
        // the filler from 0x54 makes the block bytes vary.
        bin.put(0x40, "HufD".getBytes()).putInt(0x44, blocks);
        for (int i = 0x54; i < bin.capacity(); i++) {
            bin.put(i, (byte) i);
        }
        bin.putInt(12, imageSize);
        // The data CRC covers imageSize bytes from 0x40; adding 1 breaks it while the head stays
        // valid.
        bin.putInt(16, crc(bin.array(), 0x40, imageSize) + (badDataCrc ? 1 : 0));
        // This is written last so the head CRC covers the size and the data CRC; it is computed
        // while offset 4 itself is still zero.
        bin.putInt(4, crc(bin.array(), 0, 0x40));
        return bin.array();
    }

    private static int crc(byte[] data, int offset, int length) {
        CRC32 crc = new CRC32();
        crc.update(data, offset, length);
        // The cast keeps the low 32 bits, the bit pattern putInt stores.
        return (int) crc.getValue();
    }
}
