package com.estimote.sdk.connection.internal;

import com.estimote.sdk.connection.settings.ReadableDeviceSetting;
import com.estimote.sdk.connection.settings.SettingCallback;

/**
 * Writes a setting's value once it is validated.
 */
public interface WriteHandler<T> {
  /**
   * Called with a value that already passed validation; the outcome goes to callback.
   */
  void write(ReadableDeviceSetting<T> setting, DeviceConnectionInternal connection, CloudSyncEngine cloudSyncEngine,
      T value, SettingCallback<T> callback);
}
