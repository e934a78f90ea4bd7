/*
 * Holds the terminal model names and a byte-to-hex formatter.
 */
package com.zenridex.tps550.api.util;

public class StringUtil {
    /**
     * Terminal models told apart by Build.MODEL; SystemUtil.getDeviceType gives the ordinal.
     */
    public enum DeviceModelEnum {
        /**
         * Order matters: SystemUtil.getDeviceType returns the position here, so inserting a name
         * shifts every later ordinal.
         */
        TPS900, TPS390P, TPS390L, TPS900MB, TPS320, TPS450CIC, TPS360IC
    }

    /**
     * Upper-case hex, two digits a byte; "" for null or no bytes.
     */
    public static String toHexString(byte[] data) {
        StringBuilder builder = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                // Masking with 0xFF turns a byte like -1 into 255, giving FF rather than a
                // sign-extended value.
                builder.append(String.format("%02X", b & 0xFF));
            }
        }
        return builder.toString();
    }
}
