/*
 * Contract for settings whose write needs more than one property write, reporting one outcome
 * through its own callback.
 */
package com.estimote.sdk.connection.internal.protocols;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.DeviceConnectionInternal;

/**
 * Writes a setting that is not one plain property write.
 */
public interface CustomWriteHandler<T> {
  /**
   * The result comes through the callback, not a return value, so implementations may finish
   * asynchronously.
   */
  void write(DeviceConnectionInternal connection, PropertyDescriptor<T> descriptor, T value,
      CustomWriteHandlerCallback callback);

  interface CustomWriteHandlerCallback {
    void onSuccess();

    void onFailure(DeviceConnectionException exception);
  }
}
