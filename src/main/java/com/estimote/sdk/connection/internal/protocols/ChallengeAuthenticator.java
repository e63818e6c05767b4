/*
 * Authenticates a connection in two property steps: the challenge is read, the answer is computed
 * locally, then written. A failure of either step, or of computing the answer, reaches the
 * callback once and ends the exchange.
 */
package com.estimote.sdk.connection.internal.protocols;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.DeviceConnectionInternal;
import com.estimote.sdk.repackaged.okio_v1_3_0.okio.ByteString;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Challenge and answer: reads the device's challenge and writes back its HMAC-SHA256 under the
 * device's key. The device refuses a wrong answer by failing the write.
 */
public class ChallengeAuthenticator implements DeviceAuthenticator {

  /**
   * Decoded on each attempt; a string that is not valid hex fails at decodeHex, inside the try,
   * and is reported as a failure.
   */
  private final String key;

  /**
   * @param key the device's key, as hex
   */
  public ChallengeAuthenticator(String key) {
    this.key = key;
  }

  @Override public void authenticate(final DeviceConnectionInternal connection, final AuthCallback callback) {
    connection.readProperty(ConfigurationProtocol.AUTH_CHALLENGE, new Protocol.ReadCallback() {
      @Override public void onSuccess(byte[] challenge) {
        byte[] answer;
        try {
          Mac mac = Mac.getInstance("HmacSHA256");
          mac.init(new SecretKeySpec(ByteString.decodeHex(key).toByteArray(), "HmacSHA256"));
          answer = mac.doFinal(challenge);
        } catch (Exception e) {
          // Returns so that no answer is written.
          callback.onFailure(new DeviceConnectionException("Unable to answer the device's challenge", e));
          return;
        }
        // Success of this write is the device's acceptance, so it maps straight to the auth
        // callback.
        connection.writeProperty(ConfigurationProtocol.AUTH_ANSWER, answer, new Protocol.WriteCallback() {
          @Override public void onSuccess() {
            callback.onSuccess();
          }

          @Override public void onFailure(DeviceConnectionException exception) {
            callback.onFailure(exception);
          }
        });
      }

      @Override public void onFailure(DeviceConnectionException exception) {
        callback.onFailure(exception);
      }
    });
  }
}
