package com.estimote.sdk.connection;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;

/**
 * Hears how a connection to a device goes.
 */
public interface DeviceConnectionCallback {
  void onConnected();

  void onDisconnected();

  /**
   * Subclasses such as DeviceAuthenticationException tell the cause apart, and the message can be
   * printed as is.
   */
  void onConnectionFailed(DeviceConnectionException exception);
}
