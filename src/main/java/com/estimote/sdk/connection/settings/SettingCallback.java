package com.estimote.sdk.connection.settings;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;

/**
 * Hears the outcome of a setting's read or write.
 */
public interface SettingCallback<T> {
  void onSuccess(T value);

  /**
   * Carries the reason, such as a validator's error message.
   */
  void onFailure(DeviceConnectionException exception);
}
