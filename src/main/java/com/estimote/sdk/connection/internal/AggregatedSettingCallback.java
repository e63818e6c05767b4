/*
 * Fans one setting outcome out to a set of callbacks, so several callers can wait on a single
 * operation.
 */
package com.estimote.sdk.connection.internal;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.settings.SettingCallback;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Hands each outcome on to every registered callback.
 */
public class AggregatedSettingCallback<T> implements SettingCallback<T> {

  /**
   * Keeps registration order and ignores a callback registered twice.
   */
  private final Set<SettingCallback<T>> callbacks = new LinkedHashSet<>();

  public void registerCallback(SettingCallback<T> callback) {
    callbacks.add(callback);
  }

  public void unregisterCallback(SettingCallback<T> callback) {
    callbacks.remove(callback);
  }

  public boolean isEmpty() {
    return callbacks.isEmpty();
  }

  @Override public void onSuccess(T value) {
    // Iterates a copy, so a callback may register or unregister during dispatch without breaking
    // the loop.
    for (SettingCallback<T> callback : new ArrayList<>(callbacks)) {
      callback.onSuccess(value);
    }
  }

  @Override public void onFailure(DeviceConnectionException exception) {
    for (SettingCallback<T> callback : new ArrayList<>(callbacks)) {
      callback.onFailure(exception);
    }
  }
}
