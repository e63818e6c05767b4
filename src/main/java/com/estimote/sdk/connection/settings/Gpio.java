package com.estimote.sdk.connection.settings;

/**
 * General purpose input/output pins of the device.
 */
public class Gpio {

  /**
   * Pin configurations, in the order the device numbers them.
   */
  public enum PinConfig {
    /**
     * The ordinal is the device's number: INPUT_NO_PULL is 0, OUTPUT is 3.
     */
    INPUT_NO_PULL,
    INPUT_PULLDOWN,
    INPUT_PULLUP,
    OUTPUT
  }
}
