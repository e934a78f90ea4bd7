/*
 * Native GPIO switches for the printer's power and reset lines, with one method for each family of
 * terminal models.
 */
package com.zenridex.tps550.api.fingerprint;

/**
 * Printer power and reset lines of the terminal, switched by its GPIO driver; each call gives 0
 * when the driver switched the line.
 */
public class FingerPrint {
    static {
        // Loaded when the class is first used, so the native methods below can be called; a
        // missing library makes class initialization fail.
        System.loadLibrary("zenridex_fingerprint");
    }

    /** The printer's reset line on C1, C1P, C1Pro, C1S and C2: 0 low, 1 high. */
    public static native int C1_resetPrinter(int status);

    /** The 80 mm printer's power on C1B: 0 off, 1 on. */
    public static native int C1B80mmPrinterPowerControl(int status);

    /** A GPIO line on the other models, channel 4 being the printer's power: 0 off, 1 on. */
    public static native int TPS711LedControl(int channel, int status);
}
