package com.estimote.sdk.cloud.model;

/**
 * Firmware of a device: application version, hardware revision and bootloader version.
 */
public class DeviceFirmware {

  public final String application;
  public final String hardware;
  public final String bootloader;

  /**
   * hardware and application name the image path, as in "firmware/<hardware>/<application>/image".
   */
  public DeviceFirmware(String application, String hardware, String bootloader) {
    this.application = application;
    this.hardware = hardware;
    this.bootloader = bootloader;
  }
}
