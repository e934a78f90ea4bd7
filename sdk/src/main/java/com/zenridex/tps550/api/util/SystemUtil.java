/*
 * Reads and writes Android system properties, and matches Build.MODEL against
 * StringUtil.DeviceModelEnum.
 */
package com.zenridex.tps550.api.util;

import android.os.Build;
import android.os.SystemProperties;

public class SystemUtil {
    public static String getProperty(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static void setProperty(String key, String value) {
        SystemProperties.set(key, value);
    }

    /**
     * The terminal's internal model, such as "T20" or "TPS537"; "" when the terminal names none.
     */
    public static String getInternalModel() {
        return getProperty("ro.internal.model", "");
    }

    /**
     * The ordinal of the DeviceModelEnum that Build.MODEL names, -1 for none.
     */
    public static int getDeviceType() {
        for (StringUtil.DeviceModelEnum model : StringUtil.DeviceModelEnum.values()) {
            // Exact, case-sensitive name match: a model of TPS900 gives 0, and any model outside
            // the enum falls through to -1.
            if (model.name().equals(Build.MODEL)) {
                return model.ordinal();
            }
        }
        return -1;
    }
}
