package com.estimote.sdk.connection.internal.protocols;

import android.bluetooth.BluetoothGattService;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.bluerock.BlueRock;

import java.util.List;

/**
 * How a device's properties are read, written and listened to over its GATT link.
 */
public interface Protocol {

  /**
   * Finds what the protocol needs among the discovered services.
   *
   * @return false when the device lacks it
   */
  boolean processServices(BlueRock blueRock, List<BluetoothGattService> services);

  boolean isAvailable(PropertyId propertyId);

  /**
   * The result arrives through the callback, not as a return value.
   */
  void readProperty(BlueRock blueRock, PropertyId propertyId, ReadCallback callback);

  /**
   * data is already converted to the device's bytes.
   */
  void writeProperty(BlueRock blueRock, PropertyId propertyId, byte[] data, WriteCallback callback);

  /**
   * The callback hears every value the device pushes for the property.
   */
  void setPropertyListener(BlueRock blueRock, PropertyId propertyId, ReadCallback callback);

  /**
   * Stops the callback set by setPropertyListener for this property.
   */
  void removePropertyListener(BlueRock blueRock, PropertyId propertyId);

  /**
   * Told when the link to the device drops.
   */
  void onDisconnected(BlueRock blueRock);

  interface ReadCallback {
    void onSuccess(byte[] data);

    void onFailure(DeviceConnectionException exception);
  }

  interface WriteCallback {
    void onSuccess();

    void onFailure(DeviceConnectionException exception);
  }
}
