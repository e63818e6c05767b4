package com.estimote.sdk.connection.internal.bluerock;

/**
 * What went wrong on a GATT link.
 */
public enum GattError {
  CONNECTION_FAILED,
  /**
   * Connection and service discovery together outlasted the set timeout.
   */
  CONNECTION_TIMEOUT,
  SERVICE_DISCOVERY_FAILED,
  OPERATION_FAILED
}
