/*
 * Adds writing to a readable setting. set checks the value with the validator first, passing it
 * the setting's property descriptor from the connection. Only a valid value is handed to the write
 * handler, together with the connection and its cloud sync engine. Validation reports through a
 * callback, so the write may happen later than the call to set.
 */
package com.estimote.sdk.connection.settings;

import com.estimote.sdk.connection.errors.ValidationError;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.DeviceConnectionInternal;
import com.estimote.sdk.connection.internal.ReadHandler;
import com.estimote.sdk.connection.internal.SettingId;
import com.estimote.sdk.connection.internal.ValueValidator;
import com.estimote.sdk.connection.internal.WriteHandler;

/**
 * A setting of a connected device that can be read and written. A value is validated before it is
 * written.
 */
public class DeviceSetting<T> extends ReadableDeviceSetting<T> {

  public interface ValidationCallback {
    void onSuccess(boolean valid, ValidationError error);
  }

  private final WriteHandler<T> writeHandler;
  private final ValueValidator<T> valueValidator;

  public DeviceSetting(SettingId<T> settingId, DeviceConnectionInternal connection, ReadHandler<T> readHandler,
      WriteHandler<T> writeHandler, ValueValidator<T> valueValidator, boolean alwaysAvailable) {
    super(settingId, connection, readHandler, alwaysAvailable);
    this.writeHandler = writeHandler;
    this.valueValidator = valueValidator;
  }

  public void set(final T value, final SettingCallback<T> callback) {
    // The descriptor is looked up by this setting's id in the connection's descriptor map and
    // passed to the validator, which may use it to judge the value.
    valueValidator.isValid(value, connection.getPropertyDescriptors().get(settingId), new ValidationCallback() {
      @Override public void onSuccess(boolean valid, ValidationError error) {
        if (valid) {
          // The write handler receives this setting, the connection and its cloud sync engine, and
          // reports to the same callback the caller gave.
          writeHandler.write(DeviceSetting.this, connection, connection.getCloudSyncEngine(), value, callback);
        } else {
          // An invalid value never reaches the device; the validation error's message becomes the
          // failure.
          callback.onFailure(new DeviceConnectionException(error.message));
        }
      }
    });
  }
}
