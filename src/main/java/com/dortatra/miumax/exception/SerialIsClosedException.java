package com.dortatra.miumax.exception;

/**
 * The serial port was not open when a frame was to be sent.
 */
public class SerialIsClosedException extends RuntimeException {
}
