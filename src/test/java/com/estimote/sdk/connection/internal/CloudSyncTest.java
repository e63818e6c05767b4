/*
 * Covers the cloud sync that runs during connect. Pending settings on the device's cloud record
 * are written to the device, the record's pendingSettings is removed, and a status with the
 * firmware version and current settings is reported. An unknown device, or a pending value its
 * converter refuses, makes connect fail instead. Tests register a record through the base class,
 * connect, then inspect the device's decoded values and the cloud's JSON record.
 */
package com.estimote.sdk.connection.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.exception.EstimoteServerException;
import com.google.gson.JsonObject;

import org.junit.Test;

public class CloudSyncTest extends ConnectionTestBase {

  @Test public void pendingSettingsAreWrittenToTheDeviceAndItsStatusReported() {
    // register() appends these fields to the default record: one iBeacon entry with major 4242,
    // one Eddystone UID entry with interval 950, and motion detection on.
    register(",\"pendingSettings\":{\"advertisers\":{\"iBeacon\":[{\"index\":1,\"major\":4242}],"
        + "\"eddystoneUid\":[{\"index\":1,\"interval\":950}]},\"generalSettings\":{\"motionDetection\":true}}");
    connect();
    assertEquals("connected", events.get(0));
    assertEquals(Integer.valueOf(4242), deviceValue(SettingId.IBEACON_MAJOR));
    assertEquals(Integer.valueOf(950), deviceValue(SettingId.EDDYSTONE_UID_ADVERTISING_INTERVAL));
    assertEquals(Boolean.TRUE, deviceValue(SettingId.MOTION_DETECTION_ENABLE));

    // After the sync, the cloud record no longer holds pendingSettings. Its status carries the
    // firmware the device reports and the settings the device now holds.
    JsonObject record = cloud.device(DEVICE_ID);
    assertFalse(record.has("pendingSettings"));
    JsonObject status = record.getAsJsonObject("status");
    assertEquals("4.1.0", status.get("firmware").getAsString());
    JsonObject settings = status.getAsJsonObject("settings");
    assertEquals(4242, settings.getAsJsonObject("advertisers").getAsJsonArray("iBeacon").get(0)
        .getAsJsonObject().get("major").getAsInt());
    assertTrue(settings.getAsJsonObject("generalSettings").get("motionDetection").getAsBoolean());
  }

  @Test public void deviceTheCloudDoesNotKnowFailsWithoutOpeningALink() {
    // register() is not called, so the cloud has no record for DEVICE_ID. The failure message
    // names the id, and no GATT link is ever opened, so the cloud lookup comes before any
    // Bluetooth connection.
    connect();
    assertTrue(connectionFailure.getMessage().contains(DEVICE_ID));
    assertTrue(shadowOf(beacon.device).getBluetoothGatts().isEmpty());
  }

  @Test public void pendingValueTheConverterRefusesFailsTheConnection() {
    // An iBeacon interval of 50 is the value ConnectionTest shows writeSetting refusing. Here it
    // makes connect report a failure, never "connected", and leaves the connection down.
    register(",\"pendingSettings\":{\"advertisers\":{\"iBeacon\":[{\"index\":1,\"interval\":50}]}}");
    connect();
    assertNotNull(connectionFailure);
    assertFalse(events.contains("connected"));
    assertFalse(connection.isConnected());
  }

  @Test public void clientReportsAStoppedCloudAsFailure() {
    cloud.stop();
    // A one-element array lets the anonymous callback store the exception, because a local
    // captured by an inner class must be effectively final.
    final EstimoteServerException[] failure = new EstimoteServerException[1];
    InternalEstimoteCloud.getInstance().getDeviceSettings(DEVICE_ID, new CloudCallback<Device>() {
      @Override public void success(Device result) {
      }

      @Override public void failure(EstimoteServerException e) {
        failure[0] = e;
      }
    });
    // The test passes once failure() has run. If it never runs, idleUntil throws.
    idleUntil(() -> failure[0] != null);
  }
}
