package com.estimote.sdk.connection.internal.protocols;

import java.util.UUID;

/**
 * One property of a device: a characteristic of its configuration service.
 */
public class PropertyId {

  public final UUID uuid;

  public PropertyId(UUID uuid) {
    this.uuid = uuid;
  }

  /**
   * Prints as the characteristic's UUID.
   */
  @Override public String toString() {
    return uuid.toString();
  }
}
