/*
 * Creates setting objects bound to one connection. newBuilder starts a fluent Builder for a
 * SettingId; its calls store a read handler, write handler, validator and availability flag, and
 * build or buildReadOnly hands them with the connection to DeviceSetting or ReadableDeviceSetting.
 */
package com.estimote.sdk.connection.internal;

import com.estimote.sdk.connection.settings.DeviceSetting;
import com.estimote.sdk.connection.settings.ReadableDeviceSetting;
import com.estimote.sdk.connection.settings.SettingCallback;

/**
 * Builds the setting objects of one connection.
 */
public class DeviceSettingBuilder {

  private final DeviceConnectionInternal connection;

  public DeviceSettingBuilder(DeviceConnectionInternal connection) {
    this.connection = connection;
  }

  public <T> Builder<T> newBuilder(SettingId<T> settingId) {
    return new Builder<>(settingId);
  }

  public class Builder<T> {
    private final SettingId<T> settingId;
    private ReadHandler<T> readHandler;
    private WriteHandler<T> writeHandler;
    private ValueValidator<T> valueValidator;
    private boolean alwaysAvailable;

    private Builder(SettingId<T> settingId) {
      this.settingId = settingId;
    }

    /**
     * Reads the setting from the device through the connection.
     */
    public Builder<T> defaultRead() {
      return read(new ReadHandler<T>() {
        @Override public void read(ReadableDeviceSetting<T> setting, DeviceConnectionInternal connection,
            SettingCallback<T> callback) {
          // Ignores the setting object and asks the connection directly with the builder's id.
          connection.readSetting(settingId, callback);
        }
      });
    }

    public Builder<T> read(ReadHandler<T> readHandler) {
      // A later call replaces the handler set by an earlier one, defaultRead included.
      this.readHandler = readHandler;
      return this;
    }

    public Builder<T> write(WriteHandler<T> writeHandler) {
      this.writeHandler = writeHandler;
      return this;
    }

    public Builder<T> customValueValidation(ValueValidator<T> valueValidator) {
      this.valueValidator = valueValidator;
      return this;
    }

    /**
     * The setting is available whatever the device has, such as one kept in the cloud.
     */
    public Builder<T> alwaysAvailable() {
      this.alwaysAvailable = true;
      return this;
    }

    /**
     * Handlers never set are passed on as null.
     */
    public DeviceSetting<T> build() {
      return new DeviceSetting<>(settingId, connection, readHandler, writeHandler, valueValidator, alwaysAvailable);
    }

    /**
     * Takes no write handler or validator, so those builder calls have no effect here.
     */
    public ReadableDeviceSetting<T> buildReadOnly() {
      return new ReadableDeviceSetting<>(settingId, connection, readHandler, alwaysAvailable);
    }
  }
}
