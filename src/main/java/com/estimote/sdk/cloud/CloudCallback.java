package com.estimote.sdk.cloud;

import com.estimote.sdk.exception.EstimoteServerException;

/**
 * Hears the cloud's answer, on the main thread.
 */
public interface CloudCallback<T> {
  /**
   * InternalEstimoteCloud calls exactly one of these per request.
   */
  void success(T result);

  void failure(EstimoteServerException e);
}
