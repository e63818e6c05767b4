/*
 * A connected device's setting that can be read: get hands the read to the setting's read handler.
 * isAvailable answers from a fixed flag or from the connection.
 */
package com.estimote.sdk.connection.settings;

import com.estimote.sdk.connection.internal.DeviceConnectionInternal;
import com.estimote.sdk.connection.internal.ReadHandler;
import com.estimote.sdk.connection.internal.SettingId;

/**
 * A setting of a connected device that can be read.
 */
public class ReadableDeviceSetting<T> {

  protected final SettingId<T> settingId;
  protected final DeviceConnectionInternal connection;
  private final ReadHandler<T> readHandler;
  /**
   * When true, the setting counts as available without asking the connection.
   */
  private final boolean alwaysAvailable;

  public ReadableDeviceSetting(SettingId<T> settingId, DeviceConnectionInternal connection, ReadHandler<T> readHandler,
      boolean alwaysAvailable) {
    this.settingId = settingId;
    this.connection = connection;
    this.readHandler = readHandler;
    this.alwaysAvailable = alwaysAvailable;
  }

  public void get(SettingCallback<T> callback) {
    readHandler.read(this, connection, callback);
  }

  public boolean isAvailable() {
    // The flag short-circuits, so the connection is consulted only for settings not marked always
    // available.
    return alwaysAvailable || connection.isSettingAvailable(settingId);
  }
}
