/*
 * Exposes one native call that returns a battery type as a char.
 */
package com.zenridex.demo.battery;

public class BatteryTpye
{
  static
  {
    // Runs at class load, so the native method can link before use.
    System.loadLibrary("zenridex_battery");
  }

  public BatteryTpye()
  {
  }

  public static native char getBattery_type();
}
