package com.estimote.sdk.connection.internal.protocols;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;

/**
 * The operation that starts a firmware update: never run twice.
 */
public class DfuRetryPolicy implements RetryPolicy {

  /**
   * Every failure is final, so the update is never started a second time.
   */
  @Override public boolean shouldTryAgain(DeviceConnectionException exception) {
    return false;
  }

  @Override public long getDelayMs() {
    return 0;
  }

  @Override public long getTimeoutMs() {
    // One attempt may take a minute.
    return 60000;
  }
}
