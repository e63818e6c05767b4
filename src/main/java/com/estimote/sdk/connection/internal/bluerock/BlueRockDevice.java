package com.estimote.sdk.connection.internal.bluerock;

import android.bluetooth.BluetoothDevice;

/**
 * The Android Bluetooth device a link connects to.
 */
public class BlueRockDevice {

  /**
   * The device that BlueRock.connect hands to connectGatt.
   */
  public final BluetoothDevice bluetoothDevice;

  public BlueRockDevice(BluetoothDevice bluetoothDevice) {
    this.bluetoothDevice = bluetoothDevice;
  }
}
