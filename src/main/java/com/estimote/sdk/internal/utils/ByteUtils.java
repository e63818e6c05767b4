package com.estimote.sdk.internal.utils;

/**
 * Byte level helpers for the values the device stores.
 */
public class ByteUtils {

  /**
   * Encodes the value little-endian in as many bytes as the low nibble of the
   * {@link android.bluetooth.BluetoothGattCharacteristic} FORMAT_* value says (17 = UINT8, 18 = UINT16, 20 = UINT32).
   */
  public static byte[] toByteArray(int value, int format) {
    // FORMAT_UINT16 is 18 (0x12), so 2 bytes: 0x1234 gives {0x34, 0x12}. Bits above that width are
    // dropped.
    byte[] bytes = new byte[format & 0x0F];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) (value >> (8 * i));
    }
    return bytes;
  }

  /**
   * Reads the low {@code bits} bits of the value as a two's complement number.
   */
  public static int unsignedToSigned(int unsigned, int bits) {
    // With 8 bits, 0xFF gives -1, 0x80 gives -128 and 0x7F gives 127. Bits above the width are
    // ignored.
    int signBit = 1 << (bits - 1);
    return (unsigned & signBit) != 0 ? (unsigned & (signBit - 1)) - signBit : unsigned & (signBit - 1);
  }
}
