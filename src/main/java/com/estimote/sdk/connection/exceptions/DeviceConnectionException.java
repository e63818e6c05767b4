package com.estimote.sdk.connection.exceptions;

/**
 * A connection, or an operation on a connected device, failed.
 */
public class DeviceConnectionException extends Exception {

  public DeviceConnectionException(String message) {
    super(message);
  }

  /**
   * With only a cause, the message is the cause's toString(), or null when the cause is null.
   */
  public DeviceConnectionException(Throwable cause) {
    super(cause);
  }

  public DeviceConnectionException(String message, Throwable cause) {
    super(message, cause);
  }
}
