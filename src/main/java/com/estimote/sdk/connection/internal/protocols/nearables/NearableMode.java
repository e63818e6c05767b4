package com.estimote.sdk.connection.internal.protocols.nearables;

/**
 * What a nearable (sticker) broadcasts.
 */
public enum NearableMode {
  NEARABLE,
  IBEACON,
  EDDYSTONE_URL
}
