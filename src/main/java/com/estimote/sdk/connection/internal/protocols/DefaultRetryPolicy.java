package com.estimote.sdk.connection.internal.protocols;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.exceptions.TimeoutOperationException;

/**
 * A property operation: an attempt the device did not answer runs again; an error the device
 * answered with is final.
 */
public class DefaultRetryPolicy implements RetryPolicy {

  /**
   * Only unanswered attempts, which show up as timeouts, are retried. Any other exception ends the
   * operation.
   */
  @Override public boolean shouldTryAgain(DeviceConnectionException exception) {
    return exception instanceof TimeoutOperationException;
  }

  /**
   * 500 ms wait before the next attempt.
   */
  @Override public long getDelayMs() {
    return 500;
  }

  /**
   * 10000 ms, that is 10 s.
   */
  @Override public long getTimeoutMs() {
    return 10000;
  }
}
