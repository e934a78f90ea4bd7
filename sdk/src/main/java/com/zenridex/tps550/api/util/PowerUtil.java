/*
 * Exposes the terminal's native PSAM reset from the power library.
 */
package com.zenridex.tps550.api.util;

/**
 * Power and reset lines of the terminal, switched by its GPIO driver.
 */
public class PowerUtil {
    static {
        // Runs once when the class loads, so a missing library fails before any native call.
        System.loadLibrary("zenridex_power");
    }

    /**
     * Resets the PSAM in the given slot; 0 when the driver switched the line.
     */
    public static native int TPS537psamReset(int slot);
}
