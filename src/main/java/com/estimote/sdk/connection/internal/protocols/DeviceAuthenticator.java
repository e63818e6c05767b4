package com.estimote.sdk.connection.internal.protocols;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.DeviceConnectionInternal;

/**
 * Proves to a freshly connected device that the connection may configure it.
 */
public interface DeviceAuthenticator {

  /**
   * The result arrives only through callback. ChallengeAuthenticator reads and writes properties
   * through this connection.
   */
  void authenticate(DeviceConnectionInternal connection, AuthCallback callback);

  interface AuthCallback {
    void onSuccess();

    void onFailure(DeviceConnectionException exception);
  }
}
