/*
 * Holds the identity a scan found for a device; FirmwareUpdater uses deviceId in cloud error
 * messages and macAddress to open its own link.
 */
package com.estimote.sdk.connection.scanner;

import com.estimote.sdk.MacAddress;

/**
 * A configurable device as a scan found it.
 */
public class ConfigurableDevice {

  public final String type;
  public final String deviceId;
  public final MacAddress macAddress;

  public ConfigurableDevice(String type, String deviceId, MacAddress macAddress) {
    this.type = type;
    this.deviceId = deviceId;
    this.macAddress = macAddress;
  }
}
