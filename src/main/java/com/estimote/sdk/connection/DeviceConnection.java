package com.estimote.sdk.connection;

import com.estimote.sdk.cloud.model.DeviceFirmware;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;

/**
 * A connection to a device; here, the callbacks of its firmware operations.
 */
public interface DeviceConnection {

  interface FirmwareUpdateCallback {
    void onSuccess();

    /**
     * @param progress from 0 to 1
     */
    void onProgress(float progress, String message);

    void onFailure(DeviceConnectionException e);
  }

  interface CheckFirmwareCallback {
    void onDeviceUpToDate(DeviceFirmware firmware);

    void onDeviceNeedsUpdate(DeviceFirmware firmware);

    /**
     * Failures come as a DeviceConnectionException, whose subclasses, such as
     * TimeoutOperationException, tell the causes apart.
     */
    void onError(DeviceConnectionException e);
  }
}
