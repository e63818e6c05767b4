/*
 * Holds a MAC address's bytes behind copies and formats them as uppercase colon-separated hex.
 */
package com.estimote.sdk;

import java.util.Locale;

/**
 * MAC address of a device, as six bytes and as "AA:BB:CC:DD:EE:FF" text.
 */
public class MacAddress {

  private final byte[] bytes;

  private MacAddress(byte[] bytes) {
    this.bytes = bytes.clone();
  }

  public static MacAddress fromBytes(byte[] bytes) {
    return new MacAddress(bytes);
  }

  public byte[] toBytes() {
    return bytes.clone();
  }

  @Override public String toString() {
    StringBuilder text = new StringBuilder();
    for (byte b : bytes) {
      if (text.length() > 0) {
        text.append(':');
      }
      // Masking stops sign extension: byte -48 becomes 208 and prints as "D0" rather than a
      // negative number.
      text.append(String.format(Locale.US, "%02X", b & 0xFF));
    }
    return text.toString();
  }
}
