package com.zenridex.tps550.api;

/**
 * The device did not answer, or answered with a failure.
 */
public class InternalErrorException extends ZenridexException {
}
