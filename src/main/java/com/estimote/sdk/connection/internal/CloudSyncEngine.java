/*
 * Moves settings between the device and its cloud record using the accessors in
 * CloudSettingsMapping.settingsMap. saveSettingsToDevice turns the record's pending settings into
 * a queue of writes and runs them strictly one at a time through writeNext, each started from the
 * previous one's success callback. updateStatus goes the other way: it reads the mapped settings
 * plus the firmware version in one request and posts them to the cloud as the record's status.
 */
package com.estimote.sdk.connection.internal;

import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.settings.SettingCallback;
import com.estimote.sdk.connection.settings.Version;
import com.estimote.sdk.exception.EstimoteServerException;
import com.estimote.sdk.internal.utils.L;

import java.util.AbstractMap;
import java.util.ArrayList;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Keeps the device and the cloud's record of it in step, through {@link CloudSettingsMapping}.
 */
public class CloudSyncEngine {

  /**
   * Writes every value the record's pending settings hold to the device, one after another. Settings
   * the device lacks are skipped; a failed write fails the whole save.
   */
  public void saveSettingsToDevice(DeviceConnectionInternal connection, Device device, SettingCallback callback) {
    // Pairs of setting and value, in the map's iteration order, consumed by writeNext.
    Queue<Map.Entry<SettingId, Object>> writes = new LinkedList<>();
    // With no pending settings the queue stays empty and the save succeeds at once with null.
    if (device.pendingSettings != null) {
      for (Map.Entry<SettingId, CloudSettingsMapping.Accessor> entry : CloudSettingsMapping.settingsMap.entrySet()) {
        Object value;
        try {
          // An accessor that throws counts as unset, and its setting is skipped.
          value = entry.getValue().read(device.pendingSettings);
        } catch (RuntimeException notSet) {
          continue;
        }
        // Null values and settings the device lacks are left out, so only writable ones are
        // queued.
        if (value != null && connection.isSettingAvailable(entry.getKey())) {
          writes.add(new AbstractMap.SimpleEntry<SettingId, Object>(entry.getKey(), value));
        }
      }
    }
    writeNext(connection, writes, callback);
  }

  private void writeNext(final DeviceConnectionInternal connection, final Queue<Map.Entry<SettingId, Object>> writes,
      final SettingCallback callback) {
    final Map.Entry<SettingId, Object> write = writes.poll();
    if (write == null) {
      callback.onSuccess(null);
      return;
    }
    // The next write starts only from this success; a failure ends the save and drops the writes
    // still queued.
    connection.writeSetting(write.getKey(), write.getValue(), new SettingCallback<Object>() {
      @Override public void onSuccess(Object value) {
        writeNext(connection, writes, callback);
      }

      @Override public void onFailure(DeviceConnectionException exception) {
        callback.onFailure(exception);
      }
    });
  }

  /**
   * Reads the mapped settings the device has and reports them, with its firmware version, as the
   * record's status.
   */
  public void updateStatus(final DeviceConnectionInternal connection) {
    // The firmware version is read along with the mapped settings so it can fill status.firmware.
    List<SettingId> settings = new ArrayList<>(CloudSettingsMapping.settingsMap.keySet());
    settings.add(SettingId.APPLICATION_VERSION);
    connection.readSettings(settings, new SettingCallback<Map<SettingId, Object>>() {
      @Override public void onSuccess(Map<SettingId, Object> values) {
        Device device = new Device();
        // The device id keys the POST path and names the record to update.
        device.identifier = connection.getDevice().deviceId;
        device.status = new Device.Status();
        device.status.settings = new Device.Settings();
        Version firmware = (Version) values.get(SettingId.APPLICATION_VERSION);
        device.status.firmware = firmware == null ? null : firmware.toString();
        for (Map.Entry<SettingId, CloudSettingsMapping.Accessor> entry : CloudSettingsMapping.settingsMap.entrySet()) {
          // Settings missing from the answer stay null and so are not sent.
          if (values.containsKey(entry.getKey())) {
            entry.getValue().write(device.status.settings, values.get(entry.getKey()));
          }
        }
        // The outcome is only logged; the caller of updateStatus gets no callback.
        InternalEstimoteCloud.getInstance().synchronizeDeviceSettings(device, new CloudCallback<Device>() {
          @Override public void success(Device result) {
            L.d("Status of device " + result.identifier + " reported");
          }

          @Override public void failure(EstimoteServerException e) {
            L.e("Unable to report device status", e);
          }
        });
      }

      @Override public void onFailure(DeviceConnectionException exception) {
        L.e("Unable to read device status", exception);
      }
    });
  }
}
