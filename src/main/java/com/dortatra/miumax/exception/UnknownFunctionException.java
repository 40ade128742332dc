package com.dortatra.miumax.exception;

/**
 * A frame or description names a function or option the protocol does not know.
 */
public class UnknownFunctionException extends RuntimeException {
}
