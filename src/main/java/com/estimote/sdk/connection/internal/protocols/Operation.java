package com.estimote.sdk.connection.internal.protocols;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;

/**
 * One step of a connection's serial operation queue.
 */
public interface Operation {

  /**
   * Runs the step, which ends by calling done or failed on the notification.
   */
  void execute(Protocol protocol, Notification notification);

  /**
   * The operation failed for good.
   */
  void onFailure(DeviceConnectionException exception);

  /**
   * Decides whether a failure is retried, and the delay and timeout.
   */
  RetryPolicy getRetryPolicy();

  /**
   * Tells the queue that the running operation has finished.
   */
  interface Notification {
    void done();

    void failed(DeviceConnectionException exception);
  }
}
