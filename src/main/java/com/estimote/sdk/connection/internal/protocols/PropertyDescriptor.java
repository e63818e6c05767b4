package com.estimote.sdk.connection.internal.protocols;

import com.estimote.sdk.connection.internal.DeviceProperty;
import com.estimote.sdk.connection.internal.SettingId;
import com.estimote.sdk.connection.settings.Version;

/**
 * How one setting is kept on the device: its property, its converter and the firmware version it
 * is available from.
 */
public class PropertyDescriptor<T> {

  /**
   * T is the setting's value type, as the converter reads and writes it.
   */
  public final SettingId<T> id;
  public final PropertyId propertyId;
  public final DeviceProperty.Converter<T> converter;
  public final Version availableFrom;
  /**
   * The converter builds the new bytes from the device's current ones.
   */
  public final boolean requiresPreviousValue;
  /**
   * Set for settings that are not plain property reads or writes; null otherwise.
   */
  public CustomReadHandler<T> customReadHandler;
  public CustomWriteHandler<T> customWriteHandler;

  /**
   * Both custom handlers start null; set them after construction where a setting needs them.
   */
  public PropertyDescriptor(SettingId<T> id, PropertyId propertyId, DeviceProperty.Converter<T> converter,
      Version availableFrom, boolean requiresPreviousValue) {
    this.id = id;
    this.propertyId = propertyId;
    this.converter = converter;
    this.availableFrom = availableFrom;
    this.requiresPreviousValue = requiresPreviousValue;
  }
}
