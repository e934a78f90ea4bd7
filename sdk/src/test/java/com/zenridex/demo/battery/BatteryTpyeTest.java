/*
 * Checks that BatteryTpye reports the first character of the ZENRIDEX_BATTERY_TYPE environment
 * variable.
 */
package com.zenridex.demo.battery;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BatteryTpyeTest {
    @Test
    public void batteryTypeComesFromTheDriver() {
        assertEquals(System.getenv("ZENRIDEX_BATTERY_TYPE").charAt(0), BatteryTpye.getBattery_type());
    }
}
