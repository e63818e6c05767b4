/*
 * Signals an operation on a device that has no open connection, naming it by its deviceId in the
 * message.
 */
package com.estimote.sdk.connection.exceptions;

import com.estimote.sdk.connection.scanner.ConfigurableDevice;

/**
 * The device is not connected.
 */
public class NotConnectedException extends DeviceConnectionException {

  public NotConnectedException(ConfigurableDevice device) {
    super("Device " + device.deviceId + " is not connected");
  }
}
