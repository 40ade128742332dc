package com.dortatra.miumax.exception;

/**
 * No reply that verifies as a frame arrived, or a frame could not be read.
 */
public class SerialDataFormatErrorException extends RuntimeException {
}
