package com.estimote.sdk.connection.exceptions;

import com.estimote.sdk.connection.internal.SettingId;

/**
 * The device does not have the setting.
 */
public class UnsupportedSettingException extends DeviceConnectionException {

  public UnsupportedSettingException(SettingId settingId) {
    // SettingId prints its name, as in "Setting NFC_DATA is not supported by this device".
    super("Setting " + settingId + " is not supported by this device");
  }
}
