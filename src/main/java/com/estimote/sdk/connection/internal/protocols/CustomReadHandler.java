package com.estimote.sdk.connection.internal.protocols;

import com.estimote.sdk.connection.internal.DeviceConnectionInternal;
import com.estimote.sdk.connection.settings.SettingCallback;

/**
 * Reads a setting that is not one plain property read.
 */
public interface CustomReadHandler<T> {
  /**
   * Both the value and any error come back through callback, not a return value.
   */
  void read(DeviceConnectionInternal connection, PropertyDescriptor<T> descriptor, SettingCallback<T> callback);
}
