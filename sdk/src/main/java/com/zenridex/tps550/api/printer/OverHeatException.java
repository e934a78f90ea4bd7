package com.zenridex.tps550.api.printer;

import com.zenridex.tps550.api.ZenridexException;

/**
 * The printer's head is too hot.
 */
public class OverHeatException extends ZenridexException {
}
