package com.estimote.sdk.connection.exceptions;

/**
 * The device did not answer an operation in time.
 */
public class TimeoutOperationException extends DeviceConnectionException {

  public TimeoutOperationException() {
    // Fixed text with no cause; the message does not name the operation.
    super("Operation timed out");
  }
}
