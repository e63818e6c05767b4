package com.estimote.sdk.connection.exceptions;

import com.estimote.sdk.connection.internal.SettingId;

/**
 * The value cannot be written to the setting.
 */
public class InvalidSettingValueException extends DeviceConnectionException {

  public InvalidSettingValueException(SettingId settingId, Object value) {
    // Reads as "Invalid value 70000 for setting IBEACON_MAJOR"; a null value prints as "null".
    super("Invalid value " + value + " for setting " + settingId);
  }
}
