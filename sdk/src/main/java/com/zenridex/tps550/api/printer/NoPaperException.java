package com.zenridex.tps550.api.printer;

import com.zenridex.tps550.api.ZenridexException;

/**
 * The printer is out of paper.
 */
public class NoPaperException extends ZenridexException {
}
