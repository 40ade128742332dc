package com.dortatra.miumax.exception;

/**
 * The serial port refused the bytes of a frame.
 */
public class SerialWriteFailedException extends RuntimeException {
}
