/*
 * Fetches a setting's value for a setting object and answers through the callback instead of
 * returning it.
 */
package com.estimote.sdk.connection.internal;

import com.estimote.sdk.connection.settings.ReadableDeviceSetting;
import com.estimote.sdk.connection.settings.SettingCallback;

/**
 * Reads a setting's value.
 */
public interface ReadHandler<T> {
  void read(ReadableDeviceSetting<T> setting, DeviceConnectionInternal connection, SettingCallback<T> callback);
}
