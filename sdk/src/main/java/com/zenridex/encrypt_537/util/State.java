/*
 * Drives a security chip over a serial link for key storage, SM2 and SM4 operations, mode queries
 * and firmware upgrade. Every command is a byte frame: either a fixed template built in the
 * constructor, or one assembled from a 4-byte start, a 4-byte little-endian length, an opcode
 * header and a payload. It is sent through the single shared SerialUtil, and the reply is read at
 * fixed offsets: byte 12 is a status, bytes 16–19 a result word that must be zero, and data starts
 * at 20 or 24. Mode and key checks compare the whole reply's hex string with expected templates.
 * Firmware upgrade checks an image file, moves the chip to bootloader mode if it reports mode 1,
 * then streams the image in 0x410-byte blocks.
 */
package com.zenridex.encrypt_537.util;

import android.annotation.SuppressLint;
import android.util.Log;

import com.zenridex.tps550.api.serial.Serial;

import java.io.File;

/**
 * The class is to define what user can do to i360
 *
 */
public class State {

	/**
	 * Log tag for most messages; getChipMode and getMode also log under a separate "tagg" tag.
	 */
	private static final String TAG = "State";
	/**
	 * Only image source for setAppMode, which passes it to upgradeBin; the annotation silences the
	 * lint warning about a hard-coded external-storage path.
	 */
	@SuppressLint("SdCardPath")
	private final String binPath = "/sdcard/CUni360SImage.bin";
	/**
	 * Serial port helper used to talk to the chip
	 */
	private SerialUtil serialUtil = new SerialUtil();

	/**
	 * Templates for Encryption commands 
	 */
	private byte[] getState ;
	/**
	 * Sent twice by resetChip, once before and once after the two key downloads.
	 */
	private byte[] reset_chip ;
	
	/**
	 * In every template, bytes 4–7 hold the little-endian count of bytes from offset 16 onward:
	 * this 25-byte prefix plus the 16 key bytes from setAcessKey makes a 41-byte frame, and 41 -
	 * 16 = 25 = 0x19.
	 */
	private byte[] head_of_write_cmd ;
	/**
	 * SM4 methods send this first and take 16 bytes at reply offset 24 as the key for the cipher
	 * command.
	 */
	private byte[] read_cmd ;
	/**
	 * The 4-byte frame start shared by every template; the SM4 methods put it first and follow it
	 * with a computed length.
	 */
	private byte[] tag ;
	/**
	 * The 10-byte header that follows the length in an SM4 encrypt frame; only its second-to-last
	 * byte differs from the decrypt header.
	 */
	private byte[] head_of_encrypt_cmd ;
	private byte[] head_of_decrypt_cmd ;
	/**
	 * The same 16-byte IV goes into every SM4 frame, so the IV never changes from call to call.
	 */
	private byte[] iv_vector ;
	/**
	 * Only resetChip sends this and the next template, and it ignores their replies.
	 */
	private byte[] download_tsk ;
	private byte[] download_fsk ;

	
	/**
	 * Compared against the hex of the entire reply, so a reply that is one byte longer or shorter
	 * also fails.
	 */
	private String correct_getState;
	private String correct_write_key;
	/**
	 * Hex of the four mode bytes from getMode; read as a little-endian int, these two templates
	 * are the values 1 and 0 that upgradeBin tests.
	 */
	private String app_mode;
	private String bootloader_mode;
	
	
	
	/**
	 * Constructor to Initialize class parameters.
	 */
	
	public State(){
		/**
		 * Templates for Encryption commands
		 */
		getState = new byte[]{0x69,(byte) 0x96,(byte) 0xB0,0x0B,0x01,0x00,0x00,0x00,0x00,0x00,0x09,0x01,0x00,0x00,0x00,0x00,0x01};
		// Length byte 0x05 matches the 21-byte frame: 21 - 16 = 5.
		reset_chip = new byte[]{0x69,(byte) 0x96,(byte) 0xB0,0x0B,0x05,0x00,0x00,0x00,0x00,0x00,0x00,0x01,0x00,0x00,0x00,0x00,0x01,0x64,0x00,0x00,0x00};
		
		
		// 25 bytes with length 0x19; setAcessKey appends exactly 16 bytes to it.
		head_of_write_cmd = new byte[]{0x69,(byte) 0x96,(byte) 0xB0,0x0B,0x19,0x00,0x00,0x00,0x00,0x00,0x08,0x01,0x00,0x00,0x00,0x00,0x04,0x10,0x00,0x00,0x00,0x10,0x00,0x00,0x00};
		// 25 bytes with length 0x09, so the chip gets no payload beyond this prefix.
		read_cmd = new byte[]{0x69,(byte) 0x96,(byte) 0xB0,0x0B,0x09,0x00,0x00,0x00,0x00,0x00,0x08,0x01,0x00,0x00,0x00,0x00,0x03,0x10,0x00,0x00,0x00,0x10,0x00,0x00,0x00};
		tag = new byte[]{0x69,(byte) 0x96,(byte) 0xB0,0x0B};
		head_of_encrypt_cmd = new byte[]{0x00, 0x00,0x08,0x01, 0x00,0x00,0x00,0x00, 0x29,0x00};
		head_of_decrypt_cmd = new byte[]{0x00, 0x00,0x08,0x01, 0x00,0x00,0x00,0x00, 0x2A,0x00};
		iv_vector = new byte[]{  0x00,0x01,0x02,0x03,  0x04,0x05,0x06,0x07,  0x08,0x09,0x0A,0x0B,  0x0C,0x0D,0x0E,0x0F };
		
		download_tsk = new byte[]{0x69,(byte) 0x96 ,(byte)  0xB0 ,0x0B ,0x22 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00,
                0x09 ,0x01 ,0x00 ,0x00 ,0x00 ,0x00,  0x02 ,0x1D ,0x00 ,0x00 ,0x00 ,0x18,
                /* key bytes and check value: placeholder */
                0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00,
                0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00,
                0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00,
                0x00 ,0x00 ,0x00 ,0x00};
		download_fsk = new byte[]{0x69 ,(byte)  0x96, (byte)  0xB0 ,0x0B ,0x19 ,0x00 ,0x00 ,0x00 ,0x00, 0x00,
                0x09, 0x01 ,0x00 ,0x00, 0x00 ,0x00 ,0x03 ,0x14 ,0x00 ,0x00, 0x00 ,
                /* key bytes: placeholder */
                0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00,
                0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00};
		
		/**
		 * Templates for response of Get State command
		 */
		correct_getState = "0BB096690800000000000901000000000000000003000000";
		
		/**
		 * Templates for response of Set Access Key command
		 */
		correct_write_key = "0BB0966904000000000008010000000010000000";
		
		/**
		 * Templates for the response of get mode command
		 */
		app_mode = "01000000";
		bootloader_mode = "00000000";
		
		/**
		 * Template for CMD get mode
		 */
		CMD_GET_MODE = new byte[]{0x69,(byte) 0x96,(byte) 0xB0,0x0B,
				0x01,0x00,0x00,0x00,
				0x03,0x00,0x00,0x01,
				0x00,0x00,0x00,0x00,
				0x04 };
		
		/**
		 * Template for CMD set upgrade flag
		 */
		CMD_SET_UPGRADE_FLAG = new byte[]{0x69,(byte) 0x96,(byte) 0xB0,0x0B,
				0x05,0x00,0x00,0x00,
				0x03,0x00,0x00,0x01,
				0x00,0x00,0x00,0x00,
				0x02,0x00,0x00,0x00,0x00 };

		/**
		 * Template for CMD set enter reset
		 */
		CMD_SET_ENTER_RESET = new byte[]{0x69,(byte) 0x96,(byte) 0xB0,0x0B,
				0x05,0x00,0x00,0x00,
				0x03,0x00,0x00,0x01,
				0x00,0x00,0x00,0x00,
				0x01,0x64,0x00,0x00,0x00  };

		/**
		 * Template for CMD set start DFU
		 */
		CMD_SET_START_DFU = new byte[]{0x69,(byte) 0x96,(byte) 0xB0,0x0B,
				0x15,0x00,0x00,0x00,
				0x03,0x00,0x01,0x01,
				0x00,0x00,0x00,0x00,
				0x22 };

		
		/**
		 * Template for CMD set process DFU
		 */
		CMD_SET_PROCESS_DFU = new byte[]{0x69,(byte) 0x96,(byte) 0xB0,0x0B,
				0x11,0x04,0x00,0x00,
				0x03,0x00,0x01,0x01,
				0x00,0x00,0x00,0x00,
				0x23 };
		
		/**
		 * Template for CMD set END DFU
		 */
		CMD_SET_END_DFU = new byte[]{0x69,(byte) 0x96,(byte) 0xB0,0x0B,
				0x01,0x00,0x00,0x00,
				0x03,0x00,0x01,0x01,
				0x00,0x00,0x00,0x00,
				0x24 };
	}
	
	/**
	 * Return codes of upgradeBin; the SM2 methods also return several of these values as their own
	 * failure codes.
	 */
	private static final int PATH_IS_NULL 						= -1;
	private static final int FILE_NOT_EXIXT					 	= -2;
	private static final int CAN_NOT_GET_BIN_DATA 				= -3;
	private static final int BIN_HEAD_CRC_CHECK_FAIL 			= -4;
	private static final int LENGTH_OF_IMAGE_IS_WRONG 			= -5;
	private static final int BIN_DATA_CRC_CHECK_FAIL 			= -6;
	private static final int DFU_HEAD_CHECK_FAIL	 	 		= -7;
	private static final int BLOCK_COUNT_CHECK_FAIL   			= -8;
	private static final int GET_MODE_FAIL             			= -9;
	private static final int SET_FLAG_FAIL       				= -10;
	private static final int SET_ENTER_RESET_FAIL         		= -11;
	private static final int SLEEP_EXCEPTION     				= -12;
	private static final int GET_MODE_FAIL_AFTER_RESET 			= -13;
	private static final int SET_MODE_TO_BOOTLOADER_FAIL		= -14;
	private static final int START_DFU_FAIL  					= -15;
	private static final int PROCESS_DFU_FAIL					= -16;
	private static final int END_DFU_FAIL 						= -17;

	

	/**
	 * Template for CMD get mode
	 * CMD response
	 * 		head_info  len_info  status_info   data
	 * 		04 bytes    4 bytes     12 bytes  L ( =4 )
	 */
	private byte[] CMD_GET_MODE ;
	
	/**
	 * Template for CMD set upgrade flag
	 */
	private byte[] CMD_SET_UPGRADE_FLAG;

	/**
	 * Template for CMD set enter reset
	 */
	private byte[] CMD_SET_ENTER_RESET;
	
	/**
	 * Template for CMD set start DFU
	 */
	private byte[] CMD_SET_START_DFU;
	
	/**
	 * Template for CMD set process DFU
	 */
	private byte[] CMD_SET_PROCESS_DFU;
	
	/**
	 * Template for CMD set END DFU
	 */
	private byte[] CMD_SET_END_DFU;
	/**
	 * Open serial port
	 */
	public void open() {
		// Opens the port that every command in this class goes through.
		serialUtil.open();
	}

	/**
	 * Close serial port
	 */
	public void close() {
		// Closes the shared port; commands sent after this depend on SerialUtil's own handling.
		serialUtil.close();
	}

	/**
	 * Get chip mode
	 * @return 0: the mode is app mode
	 * @return 1: the mode is not app mode
	 */
	public int getChipMode() {
		// getMode fills this buffer only on success, so after a failed call it stays all zero.
		byte[] mode = new byte[4];
		// getMode runs inside this log expression, so the command is sent exactly once here;
		// removing the log line would stop the query.
		Log.d("tagg","getMode="+getMode(mode));
		Log.d(TAG,SerialUtil.toHexString(mode));
		// The reply code from getMode is not checked; a timeout leaves "00000000", which is not
		// app_mode, so the method returns 1.
		if ((mode != null) && SerialUtil.toHexString(mode).equals(app_mode)) {
			Log.d(TAG, "i360 is now at App mode!");
			return 0;
		} else {
			Log.d(TAG, "i360 isn't at App mode!");
			return 1;
		}
	}
	


	/**
	 * Get i360 disassembly status
	 * 0: The device is disassembly
	 * 1: The device is unassembly
	 */

	public int getDisassemblyStatus() {
		// Returns 0 in app mode, or in bootloader mode when the getState reply matches; otherwise
		// it returns 1.
		byte[] mode = new byte[4] ;
		byte[] response_bootloader = new byte[64] ;
		// A failed query leaves the buffer zeroed, which equals bootloader_mode, so a timeout also
		// takes the getState branch below.
		getMode(mode);
		Log.d(TAG,SerialUtil.toHexString(mode));
		if ((mode != null) && SerialUtil.toHexString(mode).equals(app_mode)) {
			Log.d(TAG, "i360 is now at App mode!");
			return 0;
		} else if(SerialUtil.toHexString(mode).equals(bootloader_mode)){
			// Replaces the 64-byte buffer allocated above; only the exact hex match with
			// correct_getState counts as success.
			response_bootloader = serialUtil.sendCommandAndReceive(getState) ;
			if ((response_bootloader != null) && SerialUtil.toHexString(response_bootloader).equals(correct_getState)) {	
				return 0;
			} else {
				return 1;
			}
			
		}else{
			Log.d(TAG, "i360 isn't at App mode!");
			return 1;
		}
		 
	}

	/**
	 * Starts an empty worker thread and always returns true
	 */
	private boolean setDisassembly() {
		new Thread() { 
			public void run() {
				super.run();
			}
		}.start();
		return true;
	}
	
	/**
	 * This method is to set i360 to app mode
	 */
	public boolean setAppMode() {
		// The replies of resetChip and the error code from upgradeBin are both ignored; the result
		// depends only on the mode read afterwards.
		resetChip();
		upgradeBin(binPath);
		byte[] mode = new byte[4] ;
		getMode(mode) ;
		// A failed getMode leaves zeros here, so a timeout yields false; if the chip is already in
		// app mode, the result is true even when the upgrade failed.
		if (SerialUtil.toHexString(mode).equals(app_mode)){
			return true ;
		}else{
			return false ;
		}
	}
 
	/**
	 * Send authentication key to chip and get auth result 
	 * @param data Authentication key
	 * @return 0: The Authentication Result is true
	 * @return 1: The Authentication Result is false
	 */
	public int setAcessKey(byte[] data) {
		// With a null key nothing is sent and the result is 1.
		if(data == null){
			return 1;
		}
		// The key is always exactly 16 bytes: longer input is cut to its first 16, shorter input
		// fills the front and the rest stays zero, e.g. 6 bytes leave 10 zero bytes.
		byte[] PINData = new byte[16];
		if(data.length >=16){
			System.arraycopy(data, 0, PINData, 0, 16);
		} else {
			if(data.length < 0){
				return 1;
			}else{
				System.arraycopy(data, 0, PINData, 0, data.length);
			}
		}
		// Gives the 41-byte write frame: the 25-byte prefix followed by the 16 key bytes.
		byte[] writePINData_cmd = Serial.merge(head_of_write_cmd, PINData);
		byte[] response ;
		response = serialUtil.sendCommandAndReceive(writePINData_cmd) ;
		// Success only if the reply, rendered as hex, matches the expected 20-byte reply exactly.
		if ((response != null) && correct_write_key.equals(SerialUtil.toHexString(response))) {	
			return 0;
		} else {
			return 1;
		}
	}


	
	/**
	 *  SM1(ECB) encryption is not implemented
	 *  @param data Data to be encrypted
	 *  @return A zero-filled 32-byte array
	 */
	public byte[] SM1ECBEncrypt(byte[] data) {
		byte[] cipher = new byte[32];
		return cipher;
	}
	
	/**
	 *  SM1(ECB) decryption is not implemented
	 *  @param data Data to be decrypted
	 *  @return A zero-filled 32-byte array
	 */
	public byte[] SM1ECBDecrypt(byte[] data) {
		byte[] plain = new byte[32];
		return plain;
	}
	
	
	/**
	 *  SM1(CBC) encryption is not implemented
	 *  @param data Data to be encrypted
	 *  @return A zero-filled 32-byte array
	 */
	public byte[] SM1CBCEncrypt(byte[] data) {
		byte[] cipher = new byte[32];
		return cipher;
	}
	
	/**
	 *  SM1(CBC) decryption is not implemented
	 *  @param data Data to be decrypted
	 *  @return A zero-filled 32-byte array
	 */
	public byte[] SM1CBCDecrypt(byte[] data) {
		byte[] plain = new byte[32];
		return plain;
	}

	public boolean SM2_Init(){
		byte[] response;
		// The frame comes from Command, not from this class. The reply must be at least 20 bytes
		// long, or the index checks below throw.
		response = serialUtil.sendCommandAndReceive(Command.CMD_SM2_INIT);
		
		if(response == null){
			return false;
		}
		if(response[12] != 0x00){
			return false;
		}
		// Status 0 alone is not enough: the 32-bit result word at bytes 16–19 must also be zero.
		if ( response[16] == 0x00 && response[17] == 0x00 && response[18] == 0x00 && response[19] == 0x00 ) {
			return true;
		}else {
			return false;
		}
	}
	

	
	/**
	 *  Method to generate the public and private key in sm2 encryption mode
	 *  @param pubKey public key
	 *  @param priKey private key
	 *  @return true if the key pair was generated
	 */
	public boolean SM2_GenerateKeyPair(byte[] pubKey,byte[] priKey){
		byte[] response = new byte[128];
		int pubDataLength, priDataLength;
		
		// Replaces the 128-byte buffer; on success the reply carries the public length at 20–23
		// and the public key from 24, then the private length and key.
		response = serialUtil.sendCommandAndReceive(Command.CMD_SM2_GENERATEKEYPAIR);
		
		if(response == null){
			return false;
		}
		if(response[12] != 0x00){
			return false;
		}
		if ( response[16] == 0x00 && response[17] == 0x00 && response[18] == 0x00 && response[19] == 0x00 ) {
			// Little-endian 32-bit read; each mask stops sign extension, e.g. bytes 40 00 00 00
			// give 64, and a byte 0x80 gives 128 rather than -128.
			pubDataLength = response[20]&0xFF | (response[21]<<8)&0xFF00 | (response[22]<<16)&0xFF0000 | (response[23]<<24)&0xFF000000;
			// pubKey must hold at least pubDataLength bytes, or arraycopy throws.
			System.arraycopy(response, 24, pubKey, 0, pubDataLength);
			// The private length sits directly after the public bytes: with a 64-byte public key
			// it is read from 88–91 and the private key starts at 92.
			priDataLength = response[24+pubDataLength]&0xFF | (response[25+pubDataLength]<<8)&0xFF00 | (response[26+pubDataLength]<<16)&0xFF0000 | (response[27+pubDataLength]<<24)&0xFF000000;
			System.arraycopy(response, 24+4+pubDataLength, priKey, 0, priDataLength);
			
		}else {
			return false;
		}
	
		return true;
	}

	
	
	/**
	 *  Method to do SM2 Encrypt Data
	 *  @param plainText plain text need to encrypt
	 *  @param pubKey public key
	 *  @param cipherText encrypted text
	 *  @return error code
	 *  @remark the maximum length of plainText is 1024 byte
	 */
	public int SM2_Encrypt(byte[] plainText,int length,byte[] pubKey,byte[] cipherText ,byte[] cipherTextLength){
		byte[] response;
		int cipherTextDataLength;
		
		// Payloads over 1024 bytes are rejected with BLOCK_COUNT_CHECK_FAIL (-8) before anything
		// is sent.
		if(length > 1024){
			return BLOCK_COUNT_CHECK_FAIL;
		}

		// Counts the final opcode byte of head, the key, the 4-byte plaintext length and the
		// plaintext; e.g. a 64-byte key and 32 bytes of data give 1 + 64 + 4 + 32 = 101.
		final int dataLength = 1 + pubKey.length + 4 + length;
		byte[] length4Byte = EncryptUtil.intToByte(dataLength);

		byte []baseHead = Command.CMD_BASE_HEAD;
		byte[] head = {0x03, 0x00,0x08, 0x01, 0x00,0x00,0x00,0x00, 0x22};
		// Frame prefix: common head, length field, then the 9-byte opcode header ending in 0x22.
		byte[] tmp = EncryptUtil.merge(baseHead, length4Byte, head);
		
		byte [] plainTextlength4Byte = EncryptUtil.intToByte(length);
		
		// The key goes before the plaintext length, and the plaintext is appended last.
		byte []tmp2 = EncryptUtil.merge(tmp, pubKey, plainTextlength4Byte);
		
		// A buffer of exactly length bytes is sent as it is, a longer one is cut to its first
		// length bytes, and a shorter one returns -8 without sending anything.
		if(plainText.length == length){
			byte []command = EncryptUtil.merge(tmp2, plainText, null);
			response = serialUtil.sendCommandAndReceive(command);
		}else if(plainText.length > length){
			byte[] realPlainText = new byte[length];
			System.arraycopy(plainText, 0, realPlainText, 0, length);
			byte []command = EncryptUtil.merge(tmp2, realPlainText, null);
			response = serialUtil.sendCommandAndReceive(command);
		}else{
			return BLOCK_COUNT_CHECK_FAIL;
		}
		
		// -1 here has the same value as PATH_IS_NULL; a non-zero status gives -6, and a non-zero
		// result word gives -7.
		if(response == null){
			return -1;
		}
		if(response[12] != 0x00){
			return BIN_DATA_CRC_CHECK_FAIL;
		}
		
		if(response[16] == 0x00 && response[17] == 0x00 && response[18] == 0x00 && response[19] == 0x00){
			
			cipherTextDataLength =  response[20]&0xFF | (response[21]<<8)&0xFF00 | (response[22]<<16)&0xFF0000 | (response[23]<<24)&0xFF000000;
			
			// The raw four length bytes are copied in the reply's little-endian order, so
			// cipherTextLength needs room for 4.
			System.arraycopy(response, 20, cipherTextLength, 0, 4);
			
			// cipherText must hold cipherTextDataLength bytes, or arraycopy throws.
			System.arraycopy(response, 24, cipherText, 0, cipherTextDataLength);
			
			return 0;
		}else{
			return DFU_HEAD_CHECK_FAIL;
		}
	}
	
	
	public int SM2_Decrypt(byte[] cipherText,int length,byte[] priKey,byte[] cipherTextDecrypt,byte[] cipherTextDecryptLength){
		int plainTextDataLength;
		
		if(length > 1024){
			return BLOCK_COUNT_CHECK_FAIL;
		}
		// The size is 24 + length - 96, so a length below 72 makes it negative and throws
		// NegativeArraySizeException before any command is sent; the buffer itself is replaced by
		// the reply.
		byte[] response = new byte[24 + length -3*32];
		

		// Same layout as SM2_Encrypt, with the private key in place of the public key and opcode
		// 0x23.
		final int dataLength = 1 + priKey.length + 4 + length;
		byte[] length4Byte = EncryptUtil.intToByte(dataLength);

		byte []baseHead = Command.CMD_BASE_HEAD;
		byte[] head = {0x03,0x00, 0x08, 0x01, 0x00,0x00,0x00,0x00, 0x23};
		byte[] tmp = EncryptUtil.merge(baseHead, length4Byte, head);
		
		byte [] cipherTextlength4Byte = EncryptUtil.intToByte(length);
		
		byte []tmp2 = EncryptUtil.merge(tmp, priKey, cipherTextlength4Byte);
		
		// Same exact-or-longer rule as encryption; a shorter buffer returns -8.
		if(cipherText.length == length){
			byte []command = EncryptUtil.merge(tmp2, cipherText, null);
			response = serialUtil.sendCommandAndReceive(command);
		}else if(cipherText.length > length){
			byte[] realCipherText = new byte[length];
			System.arraycopy(cipherText, 0, realCipherText, 0, length);
			byte []command = EncryptUtil.merge(tmp2, realCipherText, null);
			response = serialUtil.sendCommandAndReceive(command);
		}else{
			return BLOCK_COUNT_CHECK_FAIL;
		}
		
		if(response == null){
			return -1;
		}
		if(response[12] != 0x00){
			return BIN_DATA_CRC_CHECK_FAIL;
		}
		
		if(response[16] == 0x00 && response[17] == 0x00 && response[18] == 0x00 && response[19] == 0x00){
			
			plainTextDataLength =  response[20]&0xFF | (response[21]<<8)&0xFF00 | (response[22]<<16)&0xFF0000 | (response[23]<<24)&0xFF000000;
			
			// The 4 raw length bytes go to the caller, and the output bytes start at reply offset
			// 24.
			System.arraycopy(response, 20, cipherTextDecryptLength, 0, 4);
			
			System.arraycopy(response, 24, cipherTextDecrypt, 0, plainTextDataLength);
			
			return 0;
		}else{
			return DFU_HEAD_CHECK_FAIL;
		}
	}
	
	
	public int SM2_Signature(byte[] plainText,int length,byte[] priKey,byte[] signR,byte[] signS){
		// Replaced by the reply; on success the reply holds an R length and R, then an S length
		// and S.
		byte[] response = new byte[24 + 32 + 32 + 4];
		int signRDataLength, signSDataLength;
		
		// Only a 32-byte input is accepted; any other length returns -8.
		if( length != 32 ){
			return BLOCK_COUNT_CHECK_FAIL;
		}

		// E.g. a 32-byte private key gives 1 + 32 + 4 + 32 = 69.
		final int dataLength = 1 + priKey.length + 4 + length;
		byte[] length4Byte = EncryptUtil.intToByte(dataLength);

		byte []baseHead = Command.CMD_BASE_HEAD;
		byte[] head = {0x03,0x00, 0x08, 0x01, 0x00,0x00,0x00,0x00, 0x24};
		byte[] tmp = EncryptUtil.merge(baseHead, length4Byte, head);
		
		byte [] plainTextlength4Byte = EncryptUtil.intToByte(length);
		
		byte []tmp2 = EncryptUtil.merge(tmp, priKey, plainTextlength4Byte);
		
		if(plainText.length == length){
			byte []command = EncryptUtil.merge(tmp2, plainText, null);
			response = serialUtil.sendCommandAndReceive(command);
		}else if(plainText.length > length){
			byte[] realPlainText = new byte[length];
			System.arraycopy(plainText, 0, realPlainText, 0, length);
			byte []command = EncryptUtil.merge(tmp2, realPlainText, null);
			response = serialUtil.sendCommandAndReceive(command);
		}else{
			return BLOCK_COUNT_CHECK_FAIL;
		}
		
		if(response == null){
			return -1;
		}
		if(response[12] != 0x00){
			return BIN_DATA_CRC_CHECK_FAIL;
		}
		
		if(response[16] == 0x00 && response[17] == 0x00 && response[18] == 0x00 && response[19] == 0x00){
			
			signRDataLength = response[20]&0xFF | (response[21]<<8)&0xFF00 | (response[22]<<16)&0xFF0000 | (response[23]<<24)&0xFF000000;
			System.arraycopy(response, 24, signR, 0, signRDataLength);
			
			// The S length follows R directly: with a 32-byte R it is read from 56–59 and S starts
			// at 60.
			signSDataLength = response[24+signRDataLength]&0xFF | (response[25+signRDataLength]<<8)&0xFF00 | (response[26+signRDataLength]<<16)&0xFF0000 | (response[27+signRDataLength]<<24)&0xFF000000;
			System.arraycopy(response, 28+signRDataLength, signS, 0, signSDataLength);
			
			return 0;
		}else{
			return DFU_HEAD_CHECK_FAIL;
		}
	}
	
	public int SM2_Verification(byte[] plainText,int length,byte[] pubKey,byte[] signR,byte[] signS){
		// Replaced by the reply; only the status byte and the result word decide the outcome.
		byte[] response = new byte[20];
		
		if( length != 32 ){
			return BLOCK_COUNT_CHECK_FAIL;
		}

		// Counts the opcode byte, key, R, S, the 4-byte length and the message; e.g. 64 + 32 + 32
		// with a 32-byte message gives 1 + 64 + 32 + 32 + 4 + 32 = 165.
		final int dataLength = 1 + pubKey.length + signR.length + signS.length + 4 + length;
		byte[] length4Byte = EncryptUtil.intToByte(dataLength);

		byte []baseHead = Command.CMD_BASE_HEAD;
		byte[] head = {0x03,0x00, 0x08, 0x01, 0x00,0x00,0x00,0x00, 0x25};
		byte[] tmp = EncryptUtil.merge(baseHead, length4Byte, head);
		
		byte [] plainTextlength4Byte = EncryptUtil.intToByte(length);
		
		// Payload order is public key, R, S, message length, then the message.
		byte []tmp2 = EncryptUtil.merge(tmp, pubKey, signR);
		
		byte []tmp3 = EncryptUtil.merge(tmp2, signS, plainTextlength4Byte);
		if(plainText.length == length){
			byte []command = EncryptUtil.merge(tmp3, plainText, null);
			response = serialUtil.sendCommandAndReceive(command);
		}else if(plainText.length > length){
			byte[] realPlainText = new byte[length];
			System.arraycopy(plainText, 0, realPlainText, 0, length);
			byte []command = EncryptUtil.merge(tmp3, realPlainText, null);
			response = serialUtil.sendCommandAndReceive(command);
		}else{
			return BLOCK_COUNT_CHECK_FAIL;
		}
		
		if(response == null){
			return -1;
		}
		if(response[12] != 0x00){
			return BIN_DATA_CRC_CHECK_FAIL;
		}
		
		// A zero result word means the chip accepted the signature; any other value returns -7.
		if(response[16] == 0x00 && response[17] == 0x00 && response[18] == 0x00 && response[19] == 0x00){	
			return 0;
		}else{
			return DFU_HEAD_CHECK_FAIL;
		}
	}
	
	
	/**
	 *  SM2(ECB) encryption is not implemented
	 *  @param data Data to be encrypted
	 *  @return A zero-filled 32-byte array
	 */
	public byte[] SM2ECBEncrypt(byte[] data) {
		byte[] cipher = new byte[32];
		return cipher;
	}
	
	/**
	 *  SM2(ECB) decryption is not implemented
	 *  @param data Data to be decrypted
	 *  @return A zero-filled 32-byte array
	 */
	public byte[] SM2ECBDecrypt(byte[] data) {
		byte[] plain = new byte[32];
		return plain;
	}
	
	/**
	 *  SM2(CBC) encryption is not implemented
	 *  @param data Data to be encrypted
	 *  @return A zero-filled 32-byte array
	 */
	public byte[] SM2CBCEncrypt(byte[] data) {
		byte[] cipher = new byte[32];
		return cipher;
	}
	
	/**
	 *  SM2(CBC) decryption is not implemented
	 *  @param data Data to be decrypted
	 *  @return A zero-filled 32-byte array
	 */
	public byte[] SM2CBCDecrypt(byte[] data) {
		byte[] plain = new byte[32];
		return plain;
	}
	

	/**
	 *  Method to do SM4(ECB) Encrypt Data
	 *  @param data Data to be encrypted
	 *  @return The encrypted data
	 */
	public byte[] SM4ECBEncrypt(byte [] data) {
		byte[] datalen = new byte[4] ;
		byte[] PIN =  new byte[16] ;
		byte[] cmd_datalen = new byte[4] ;
		byte[] temp1 = null ;
		byte[] temp2 = null ;
		byte[] temp3 = null ;
		byte[] temp4 = null ;
		byte[] temp5 = null ;
		byte[] response_PIN = new byte[64] ;
		byte[] response_encrypt = new byte[64] ;
		byte[] cipher  ;
		byte[] command ;
		// The data length is sent as its own 4-byte field, separate from the frame length.
		datalen = EncryptUtil.intToByte(data.length) ;
		 
		// The first round trip fetches the stored key; if it fails, null is returned and no cipher
		// command is sent.
		response_PIN = serialUtil.sendCommandAndReceive(read_cmd) ;
		if(response_PIN == null){
			return null ;
		}else{
			// The key reply must hold at least 40 bytes for this copy.
			System.arraycopy(response_PIN, 24, PIN, 0, 16) ;
		}
		
		// 38 is the 2 opcode-header bytes past offset 16, plus the 16-byte key, 16-byte IV and
		// 4-byte length; e.g. 32 bytes of data give a length of 70 and an 86-byte frame.
		cmd_datalen = EncryptUtil.intToByte(data.length + 38) ;
		temp1 = Serial.merge(tag, cmd_datalen);
		temp2 = Serial.merge(temp1, head_of_encrypt_cmd);
		temp3 = Serial.merge(temp2, PIN);
		temp4 = Serial.merge(temp3, iv_vector);
		temp5 = Serial.merge(temp4, datalen);
		command = Serial.merge(temp5, data);	
		// Output is exactly as long as the input; no padding is added, so any block-size rule is
		// left to the caller.
		cipher =  new byte[data.length] ;
		Log.d(TAG,"cipher length is : " + cipher.length);
		
		// Uses the two-argument overload with 500, as the other long-running commands here do,
		// while decryption uses the one-argument form.
		response_encrypt = serialUtil.sendCommandAndReceive(command,500) ;
		Log.d(TAG,"response_encrypt is : " + SerialUtil.toHexString(response_encrypt));
		if ( response_encrypt == null) {	
			return null;
		} else {
			// The reply must hold 24 + data.length bytes, or arraycopy throws.
			System.arraycopy(response_encrypt, 24, cipher, 0, data.length) ;
			return cipher ;
		}
		
	}
	
      /**
     *  Method to do SM4(ECB) Decrypt Data
     *  @param data Data to be decrypted
     *  @return The decrypted data
     */
	public byte[] SM4ECBDecrypt(byte [] data) {
		byte[] datalen = new byte[4] ;
		byte[] PIN =  new byte[16] ;
		byte[] cmd_datalen = new byte[4] ;
		byte[] temp1 = null ;
		byte[] temp2 = null ;
		byte[] temp3 = null ;
		byte[] temp4 = null ;
		byte[] temp5 = null ;
		byte[] response_PIN = new byte[64] ;
		byte[] response_decrypt = new byte[64] ;
		byte[] plain  ;
		byte[] command ;
		 datalen = EncryptUtil.intToByte(data.length) ;

		response_PIN = serialUtil.sendCommandAndReceive(read_cmd) ;
		if(response_PIN == null){
			return null ;
		}else{
			System.arraycopy(response_PIN, 24, PIN, 0, 16) ;
		}
		
		// Same 38-byte overhead as encryption; only the opcode header differs.
		cmd_datalen = EncryptUtil.intToByte(data.length + 38) ;
		temp1 = Serial.merge(tag, cmd_datalen);
		temp2 = Serial.merge(temp1, head_of_decrypt_cmd);
		temp3 = Serial.merge(temp2, PIN);
		temp4 = Serial.merge(temp3, iv_vector);
		temp5 = Serial.merge(temp4, datalen);
		command = Serial.merge(temp5, data);	
		plain =  new byte[data.length] ;
		
		// Sent through the one-argument overload, unlike encryption.
		response_decrypt = serialUtil.sendCommandAndReceive(command) ;
		if ( response_decrypt == null) {	
			return null;
		} else {
			System.arraycopy(response_decrypt, 24, plain, 0, data.length) ;
			return plain ;
		}
		
	}
	

	/**
	 * Get chip mode
	 * 
	 * use mode[0]|(mode[1]<<8)|(mode[2]<<16)|(mode[3]<<24) to get mode
	 * 0: bootloader layer
	 * 1: application layer
	 */
	private byte[] getMode() {
		// Returns the buffer whatever getMode reports, so a failure shows up as four zero bytes,
		// the same as bootloader mode.
		byte[] mode = new byte[4];
		getMode(mode);
		return mode;
	}
	
	/**
	 * Reset chip
	 * 
	 */
	private void resetChip() {
		// The order is reset, download both keys, reset again; every reply is ignored, so the
		// caller cannot tell whether any step failed.
		serialUtil.sendCommandAndReceive(reset_chip,500);
		serialUtil.sendCommandAndReceive(download_tsk,500);
		serialUtil.sendCommandAndReceive(download_fsk,500);
		serialUtil.sendCommandAndReceive(reset_chip,500);
	}
	
	/**
	 * Get chip mode
	 * 
	 * The outbuf's length must be 4
	 * mode[0]|(mode[1]<<8)|(mode[2]<<16)|(mode[3]<<24) is final mode
	 * 0: bootloader layer
	 * 1: application layer
	 * 
	 * return error code 
	 * 0        the mode is OK
	 * -1       the Status is not 0
	 * -2       the Head information is not OK
	 * -3       the Receive time out
	 */
	private int getMode(byte[] mode) {

		byte[] response = new byte[64];
		Log.d(TAG, "CMD_GET_MODE");
		// Bytes 20–23 of a successful reply are the mode, little-endian: 1 is the application and
		// 0 is the bootloader.
		response = serialUtil.sendCommandAndReceive(CMD_GET_MODE);

		if (response == null) {
			return -3;
		}
		
		Log.d("tagg","response="+SerialUtil.toHexString(response));
		// Status is checked before the result word, so a non-zero status gives -1 even when the
		// word is zero.
		if (response[12] != 0x00) {
			return -1;
		} else if (response[16] == 0x00 && response[17] == 0x00 && response[18] == 0x00 && response[19] == 0x00) {
			System.arraycopy(response, 20, mode, 0, 4);
			return 0;
		} else {
			return -2;
		}
	}

	/**
	 * set boot loader upgrade flag
	 * 
	 * Return error code 
	 * 0	   set flag OK
	 * -1      the Status is not 0
	 * -2      the Head information is not OK
	 * -3      the Receive time out
	 */
	private int setUpgradeFlag() {
		
		byte[] response = new byte[64];
		Log.d(TAG, "CMD_SET_UPGRADE_FLAG");
		response = serialUtil.sendCommandAndReceive(CMD_SET_UPGRADE_FLAG);

		if (response == null) {
			// CAN_NOT_GET_BIN_DATA has the value -3, which is the timeout code in the Javadoc; the
			// next three methods return it the same way.
			return CAN_NOT_GET_BIN_DATA;
		}
		
		if (response[12] != 0x00) {
			return -1;
		} else if (response[16] == 0x00 && response[17] == 0x00 && response[18] == 0x00 && response[19] == 0x00) {
			return 0;
		} else {
			return -2;
		}
	}
	
	/**
	 * reset the device, enter boot loader
	 * 
	 * Return error code 
	 * 0	   Reset Cmd Send OK
	 * -1      the Status is not 0
	 * -2      the Head information is not OK
	 * -3      the Receive time out
	 */
	private int setEnterReset() {
		byte[] response = new byte[64];
		Log.d(TAG, "CMD_SET_ENTER_RESET");
		response = serialUtil.sendCommandAndReceive(CMD_SET_ENTER_RESET);

		if (response == null) {
			return CAN_NOT_GET_BIN_DATA;
		}
		
		if (response[12] != 0x00) {
			return -1;
		} else if (response[16] == 0x00 && response[17] == 0x00 && response[18] == 0x00 && response[19] == 0x00) {
			return 0;
		} else {
			return -2;
		}
	}
	
	/**
	 * Start DFU	
	 * Return error code 
	 * 0	   Start DFU OK
	 * -1      the Status is not 0
	 * -2      the Head information is not OK
	 * -3      the Receive time out
	 */
	private int setStartDfu(byte[] data) {
		byte[] response = new byte[64];
		Log.d(TAG, "CMD_SET_START_DFU");
		// Appends the 20-byte DFU head, making a 37-byte frame whose length field 0x15 = 37 - 16.
		response = serialUtil.sendCommandAndReceive(Serial.merge(CMD_SET_START_DFU, data));

		if (response == null) {
			return CAN_NOT_GET_BIN_DATA;
		}
		
		if (response[12] != 0x00) {
			return -1;
		} else if (response[16] == 0x00 && response[17] == 0x00 && response[18] == 0x00 && response[19] == 0x00) {
			return 0;
		} else {
			return -2;
		}
	}
	

	/**
	 * Process DFU	
	 * 
	 * Return error code 
	 * 0	   Process DFU OK
	 * -1      the Status is not 0
	 * -2      the Head information is not OK
	 * -3      the Receive time out
	 */
	private int setProcessDfu(byte[] data) {
		byte[] response = new byte[64];
		Log.d(TAG, "CMD_SET_PROCESS_DFU");
		// Appends one 0x410-byte block, making a 1057-byte frame; its length field 0x411 = 1057 -
		// 16.
		response = serialUtil.sendCommandAndReceive(Serial.merge(CMD_SET_PROCESS_DFU, data),500);

		if (response == null) {
			return CAN_NOT_GET_BIN_DATA;
		}
		
		if (response[12] != 0x00) {
			return -1;
		} else if (response[16] == 0x00 && response[17] == 0x00 && response[18] == 0x00 && response[19] == 0x00) {
			return 0;
		} else {
			return -2;
		}
	}
		
	/**
	 * End DFU
	 * 
	 * Return error code 
	 * 0	   End DFU OK
	 * -1      the Status is not 0
	 * -2      the Head information is not OK
	 * -3      the Receive time out
	 */
	private int setEndDfu() {
		byte[] response = new byte[64];
		Log.d(TAG, "CMD_SET_END_DFU");
		// Closes the transfer after the last block; upgradeBin then resets the chip.
		response = serialUtil.sendCommandAndReceive(CMD_SET_END_DFU);

		if (response == null) {
			return CAN_NOT_GET_BIN_DATA;
		}
		
		if (response[12] != 0x00) {
			return -1;
		} else if (response[16] == 0x00 && response[17] == 0x00 && response[18] == 0x00 && response[19] == 0x00) {
			return 0;
		} else {
			return -2;
		}
	}
	
	/**
	 * Upgrade Bin 
	 * 
	 * Return error code:
	 * 0	   Process DFU OK
	 * -1      Path is null
	 * -2      The file is not exist
	 * -3      No bin data
	 * -4      Bin head CRC check fail
	 * -5      Length of image is wrong
	 * -6      Bin data CRC check fail
	 * -7      DFU head check fail
	 * -8      Block count is not same to bin date information
	 */
	private int upgradeBin(String path){
		
		if(path == null){
			return PATH_IS_NULL;
		}
		File mFile = new File(path);
		
		// Both a missing path and a path that names a directory return -2.
		if(!mFile.isFile() || !mFile.exists()){
			return FILE_NOT_EXIXT;
		}

		byte[] data =UpgradeUtil.getBinData(mFile);	
		if(data == null){
			return CAN_NOT_GET_BIN_DATA;
		}
		
		// The first 0x40 bytes are the image header; a file shorter than that makes the copy
		// throw.
		byte[] imageHead = new byte[0x40];
		
		System.arraycopy(data, 0 , imageHead, 0, 0x40);
		// The stored header CRC is read little-endian from bytes 4–7.
		int crcHead = imageHead[4] & 0xFF | (imageHead[5]<<8)& 0xFF00 | (imageHead[6]<<16)& 0XFF0000 | (imageHead[7]<<24) & 0XFF000000 ;
		
		// The CRC is computed over the header with its own CRC field zeroed, so the field has to
		// be cleared first.
		for(int i = 4; i < 8; i++){
			imageHead[i] = 0;
		}
		long calCrcHead = UpgradeUtil.calCRC(imageHead, imageHead.length);

		if(crcHead != calCrcHead){
			return BIN_HEAD_CRC_CHECK_FAIL;
		}
		
		// imageSize must equal the bytes after the 64-byte header.
		int imageSize = imageHead[12] & 0xFF | (imageHead[13]<<8)& 0xFF00 | (imageHead[14]<<16)& 0XFF0000 | (imageHead[15]<<24) & 0XFF000000 ;
		if(data.length - imageHead.length != imageSize){
			return LENGTH_OF_IMAGE_IS_WRONG;
		}
		

		byte[] imageData = new byte[data.length - imageHead.length];
		System.arraycopy(data, imageHead.length , imageData, 0, imageData.length);
		// The CRC for everything after the header is read from bytes 16–19.
		int crcData = imageHead[16] & 0xFF | (imageHead[17]<<8)& 0xFF00 | (imageHead[18]<<16)& 0XFF0000 | (imageHead[19]<<24) & 0XFF000000 ;
		
		long calCrcData = UpgradeUtil.calCRC(imageData, imageData.length);

		if(crcData != calCrcData){
			return BIN_DATA_CRC_CHECK_FAIL;
		}
				
		// DFU head must start with the magic bytes "HufD"
		if(data[0x40] != 0x48 || data[0x41] != 0x75 || data[0x42] != 0x66 || data[0x43] != 0x44 ){
			return DFU_HEAD_CHECK_FAIL;
		}
		
		// The block count is read from the DFU head just after its four magic bytes.
		int blockCount = data[0x44] & 0xFF | (data[0x45]<<8)& 0xFF00 | (data[0x46]<<16)& 0XFF0000 | (data[0x47]<<24) & 0XFF000000 ;
		// The image is a 20-byte DFU head plus whole 0x410-byte blocks; e.g. 3 blocks require
		// imageSize = 3 * 1040 + 20 = 3140.
		if(blockCount * 0x410 + 20 != imageSize){
			return BLOCK_COUNT_CHECK_FAIL;
		}
			
		byte[] mode = new byte[4];
		if(getMode(mode) != 0){
			return GET_MODE_FAIL;
		}
		
		int nowMode = mode[0] & 0xFF | (mode[1]<<8)& 0xFF00 | (mode[2]<<16)& 0XFF0000 | (mode[3]<<24) & 0XFF000000 ;
		// Only mode 1 triggers the switch: set the flag, reset, wait a second, then the chip must
		// report 0. Any other starting mode goes straight to DFU.
		if(nowMode == 1){
			if(setUpgradeFlag() != 0){
				return SET_FLAG_FAIL;
			}
			if(setEnterReset() != 0){
				return SET_ENTER_RESET_FAIL;
			}
			if(UpgradeUtil.sleep(1000) != 0){
				return SLEEP_EXCEPTION;
			}
			if(getMode(mode) != 0){
				return GET_MODE_FAIL_AFTER_RESET;
			}
			nowMode = mode[0] & 0xFF | (mode[1]<<8)& 0xFF00 | (mode[2]<<16)& 0XFF0000 | (mode[3]<<24) & 0XFF000000 ;
			if(nowMode != 0){
				return SET_MODE_TO_BOOTLOADER_FAIL;
			}
		}

		// The 20-byte DFU head, including the magic and block count, is sent with the start
		// command.
		byte[] dfuHead = new byte[0x14];
		System.arraycopy(data, 0x40 , dfuHead, 0, 0x14);
		if(setStartDfu(dfuHead) != 0){
			return START_DFU_FAIL;
		}

		// Everything after offset 0x54; by the checks above this is exactly blockCount * 0x410
		// bytes.
		byte[] dfuData = new byte[data.length - 0x40 - 0x14 ];
		System.arraycopy(data, 0x54 , dfuData, 0, data.length - 0x40 - 0x14);
		// One buffer is overwritten with each block in turn, and the first block that fails stops
		// the upgrade.
		byte[] dfuBlockData = new byte[0x00000410];
		
		for(int i = 0; i < blockCount; i++){
			System.arraycopy(dfuData, i*0x410, dfuBlockData, 0, 0x00000410);
			if(setProcessDfu(dfuBlockData) != 0){
				return PROCESS_DFU_FAIL;
			}
		}
		if(setEndDfu() != 0){
			return END_DFU_FAIL;
		}
		// After END the chip is reset again; the new mode is not checked here.
		if(setEnterReset() != 0){
			return SET_ENTER_RESET_FAIL;
		}
		return 0;
	}

}
