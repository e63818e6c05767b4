package com.estimote.sdk.connection.internal;

import com.estimote.sdk.connection.internal.protocols.PropertyDescriptor;
import com.estimote.sdk.connection.settings.DeviceSetting;

/**
 * Decides whether a value may be written to a setting.
 */
public interface ValueValidator<T> {
  /**
   * @param descriptor the setting's descriptor, null for a setting kept only in the cloud
   */
  void isValid(T value, PropertyDescriptor<T> descriptor, DeviceSetting.ValidationCallback callback);
}
