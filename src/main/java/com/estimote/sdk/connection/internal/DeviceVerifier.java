package com.estimote.sdk.connection.internal;

import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.cloud.model.Device;

/**
 * Checks a device with the cloud before connecting: the cloud must know it. Its record is what the
 * connection works with.
 */
public class DeviceVerifier {

  /**
   * The cloud's answer for deviceId goes straight to callback, and an error status arrives as a
   * failure.
   */
  public void verify(String type, String deviceId, CloudCallback<Device> callback) {
    InternalEstimoteCloud.getInstance().getDeviceSettings(deviceId, callback);
  }
}
