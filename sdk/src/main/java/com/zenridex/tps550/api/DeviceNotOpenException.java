package com.zenridex.tps550.api;

/**
 * The device was not found or not opened before the call.
 */
public class DeviceNotOpenException extends ZenridexException {
}
