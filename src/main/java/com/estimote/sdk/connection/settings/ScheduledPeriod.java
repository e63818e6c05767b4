package com.estimote.sdk.connection.settings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Period in which the device advertises: start and end in seconds, each stored on the device as an
 * unsigned 32-bit little-endian value.
 */
public class ScheduledPeriod {

  public final long start;
  public final long end;

  public ScheduledPeriod(long start, long end) {
    this.start = start;
    this.end = end;
  }

  /**
   * The int casts keep the low 32 bits, so 3000000000 keeps its unsigned bit pattern. Start comes
   * first, then end: 8 bytes.
   */
  public byte[] toBytes() {
    return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        .putInt((int) start)
        .putInt((int) end)
        .array();
  }
}
