package com.estimote.sdk.connection.exceptions;

/**
 * The device did not accept the connection's authentication.
 */
public class DeviceAuthenticationException extends DeviceConnectionException {

  public DeviceAuthenticationException(DeviceConnectionException cause) {
    // Keeps the cause and prefixes its text, as in "Authentication failed: Operation timed out".
    super("Authentication failed: " + cause.getMessage(), cause);
  }
}
