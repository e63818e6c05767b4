package com.estimote.sdk.connection.internal;

/**
 * A property stored on the device.
 */
public final class DeviceProperty {

  /**
   * Private constructor: the class only holds Converter and is never instantiated.
   */
  private DeviceProperty() {
  }

  /**
   * Turns a setting's value into the bytes the device stores, and back.
   */
  public interface Converter<T> {
    T fromBytes(byte[] bytes);

    /**
     * @param prevBytes the bytes the device holds now, for converters that change only a part of them
     */
    byte[] toBytes(byte[] prevBytes, T value);

    boolean isValid(T value);

    String expectFormatMessage();
  }
}
