/*
 * A failed cloud request carrying its HTTP status code. It converts into a
 * DeviceConnectionException that keeps this exception as its cause and names the device.
 */
package com.estimote.sdk.exception;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;

/**
 * The cloud refused a request or could not be reached (status 0).
 */
public class EstimoteServerException extends Exception {

  public final int statusCode;

  public EstimoteServerException(int statusCode, String message) {
    super(message);
    this.statusCode = statusCode;
  }

  public DeviceConnectionException asDeviceConnectionException(String deviceId) {
    return new DeviceConnectionException("Cloud error for device " + deviceId + ": " + statusCode + " " + getMessage(), this);
  }
}
