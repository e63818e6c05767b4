package com.estimote.sdk.connection.internal.protocols;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;

/**
 * When a failed operation runs again, after how long, and how long one attempt may take.
 */
public interface RetryPolicy {
  boolean shouldTryAgain(DeviceConnectionException exception);

  /**
   * Wait before the next attempt, in milliseconds.
   */
  long getDelayMs();

  /**
   * Limit for one attempt, in milliseconds.
   */
  long getTimeoutMs();
}
