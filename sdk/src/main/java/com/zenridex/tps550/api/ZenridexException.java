/*
 * Base of the SDK's device exceptions, so callers can catch them all as one type.
 */
package com.zenridex.tps550.api;

/**
 * Raised when a terminal device fails a call.
 */
public class ZenridexException extends Exception {
    public ZenridexException() {
    }

    public ZenridexException(String message) {
        super(message);
    }
}
