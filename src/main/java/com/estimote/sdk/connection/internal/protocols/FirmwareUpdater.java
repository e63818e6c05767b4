/*
 * Checks the cloud for newer firmware and, when an update is needed, downloads the image and sends
 * it to the device over a second BlueRock link opened only for the transfer. updateFirmware first
 * runs checkFirmware, and each result of that check reaches the inner ImageTransfer. ImageTransfer
 * is driven entirely by BLE callbacks. The length write and every chunk write are acknowledged
 * through onSuccess, which then queues the next write. Each way the transfer can end, including
 * cloud errors and up-to-date devices, goes through finish. finish closes both the transfer link
 * and the caller's connection and reports to the callback once.
 */
package com.estimote.sdk.connection.internal.protocols;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.cloud.model.DeviceFirmware;
import com.estimote.sdk.connection.DeviceConnection;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.DeviceConnectionInternal;
import com.estimote.sdk.connection.internal.bluerock.BlueRock;
import com.estimote.sdk.connection.internal.bluerock.BlueRockDevice;
import com.estimote.sdk.connection.internal.bluerock.GattError;
import com.estimote.sdk.connection.scanner.ConfigurableDevice;
import com.estimote.sdk.connection.settings.Version;
import com.estimote.sdk.exception.EstimoteServerException;
import com.estimote.sdk.internal.utils.ByteUtils;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Checks the cloud for newer firmware and sends it to the device over a link of its own: the
 * image's size to the control characteristic, then the image in chunks to the data characteristic.
 * The device installs it and restarts, dropping its links.
 */
public class FirmwareUpdater {

  /**
   * The service onConnected looks for among the discovered services; CONTROL_UUID and DATA_UUID
   * are characteristics read from it.
   */
  public static final UUID SERVICE_UUID = UUID.fromString("b9a51000-7f21-4c5e-9d6b-4e0c1f2a3b5c");
  public static final UUID CONTROL_UUID = UUID.fromString("b9a51001-7f21-4c5e-9d6b-4e0c1f2a3b5c");
  public static final UUID DATA_UUID = UUID.fromString("b9a51002-7f21-4c5e-9d6b-4e0c1f2a3b5c");
  /**
   * Each data write carries at most this many bytes: a 45-byte image goes out as chunks of 20, 20
   * and 5.
   */
  private static final int CHUNK_SIZE = 20;

  private final Context context;
  private final ConfigurableDevice device;

  public FirmwareUpdater(Context context, ConfigurableDevice device) {
    this.context = context;
    this.device = device;
  }

  public void checkFirmware(final String deviceId, final DeviceFirmware current,
      final DeviceConnection.CheckFirmwareCallback callback) {
    InternalEstimoteCloud.getInstance().getLatestFirmware(current.hardware, new CloudCallback<DeviceFirmware>() {
      @Override public void success(DeviceFirmware latest) {
        // Compares the versions number by number rather than as text, so a latest "4.10.0" counts
        // as newer than a current "4.9".
        if (Version.fromString(latest.application).compareTo(Version.fromString(current.application)) > 0) {
          callback.onDeviceNeedsUpdate(latest);
        } else {
          callback.onDeviceUpToDate(current);
        }
      }

      @Override public void failure(EstimoteServerException e) {
        callback.onError(e.asDeviceConnectionException(deviceId));
      }
    });
  }

  public void updateFirmware(final DeviceConnectionInternal connection, DeviceFirmware current,
      final DeviceConnection.FirmwareUpdateCallback callback) {
    // Created before the cloud check, so even a cloud failure or an up-to-date device ends through
    // finish, which also closes the caller's connection.
    final ImageTransfer transfer = new ImageTransfer(connection, callback);
    checkFirmware(device.deviceId, current, new DeviceConnection.CheckFirmwareCallback() {
      @Override public void onDeviceUpToDate(DeviceFirmware firmware) {
        // An up-to-date device is reported to the update callback as a failure, not as success.
        transfer.finish(new DeviceConnectionException("Device firmware " + firmware.application + " is up to date"));
      }

      @Override public void onDeviceNeedsUpdate(final DeviceFirmware firmware) {
        callback.onProgress(0, "Downloading firmware " + firmware.application);
        InternalEstimoteCloud.getInstance().getFirmwareImage(firmware, new CloudCallback<byte[]>() {
          @Override public void success(byte[] image) {
            transfer.start(image);
          }

          @Override public void failure(EstimoteServerException e) {
            transfer.finish(e.asDeviceConnectionException(device.deviceId));
          }
        });
      }

      @Override public void onError(DeviceConnectionException e) {
        transfer.finish(e);
      }
    });
  }

  private class ImageTransfer implements BlueRock.ConnectionCallback, BlueRock.CharacteristicCallback {
    private final DeviceConnectionInternal connection;
    private final DeviceConnection.FirmwareUpdateCallback callback;
    /**
     * Stays null until start runs, so finish may be called before any link exists.
     */
    private BlueRock link;
    private BluetoothGattCharacteristic data;
    private byte[] image;
    private int offset;
    private boolean sent;
    /**
     * Ensures the callback hears exactly one outcome, even if several failure or disconnect
     * callbacks arrive.
     */
    private boolean finished;

    ImageTransfer(DeviceConnectionInternal connection, DeviceConnection.FirmwareUpdateCallback callback) {
      this.connection = connection;
      this.callback = callback;
    }

    void start(byte[] image) {
      this.image = image;
      BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
      // Opens a separate link to the same device, found by the scanned MAC address, next to the
      // connection passed in.
      link = new BlueRock(context, new BlueRockDevice(manager.getAdapter().getRemoteDevice(device.macAddress.toString())), this);
      link.setConnectionTimeoutSec(40);
      link.connect();
    }

    @Override public void onConnected(List<BluetoothGattService> services) {
      for (BluetoothGattService service : services) {
        if (SERVICE_UUID.equals(service.getUuid())) {
          data = service.getCharacteristic(DATA_UUID);
          // The first write is the image length as 4 little-endian bytes, because the low nibble
          // of FORMAT_UINT32 is 4. Its acknowledgement reaches onSuccess with offset still 0,
          // which sends the first chunk.
          link.writeCharacteristic(service.getCharacteristic(CONTROL_UUID), ByteUtils.toByteArray(image.length, BluetoothGattCharacteristic.FORMAT_UINT32), this);
          return;
        }
      }
      finish(new DeviceConnectionException("Device has no firmware update service"));
    }

    /**
     * A write acknowledged: the next chunk, or, after the last, waiting for the device to restart.
     */
    @Override public void onSuccess(byte[] value) {
      // Offset is 0 only when the length write is acknowledged, so no progress is reported before
      // any data has gone out.
      if (offset > 0) {
        callback.onProgress((float) offset / image.length, "Sending firmware");
      }
      // For a 45-byte image, acknowledgements arrive at offsets 0, 20, 40 and 45. The progress
      // values are 0.44, 0.89 and 1.0, and the last acknowledgement only marks the image as sent,
      // then waits for the device to drop the link.
      if (offset == image.length) {
        sent = true;
        return;
      }
      int end = Math.min(offset + CHUNK_SIZE, image.length);
      byte[] chunk = Arrays.copyOfRange(image, offset, end);
      offset = end;
      link.writeCharacteristic(data, chunk, this);
    }

    @Override public void onFailure(GattError error, String description) {
      finish(new DeviceConnectionException(description));
    }

    @Override public void onConnectionError(GattError error, String description) {
      finish(new DeviceConnectionException(description));
    }

    @Override public void onDisconnected() {
      // A disconnect after the whole image was acknowledged counts as success; before that, it is
      // a failure.
      finish(sent ? null : new DeviceConnectionException("Device disconnected during firmware update"));
    }

    /**
     * Closes both links once, then reports the outcome: success when error is null.
     */
    void finish(DeviceConnectionException error) {
      if (finished) {
        return;
      }
      // Set before anything is closed, so any callback that arrives later returns at the guard
      // above instead of reporting again.
      finished = true;
      if (link != null) {
        link.close();
      }
      // The caller's connection is closed on every outcome, success included.
      connection.close();
      if (error == null) {
        callback.onSuccess();
      } else {
        callback.onFailure(error);
      }
    }
  }
}
