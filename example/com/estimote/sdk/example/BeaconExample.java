/*
 * Drives the library end to end on a Robolectric host and prints each result with an "EXAMPLE"
 * prefix. It loads a device record and a firmware entry into CloudStandIn, points
 * InternalEstimoteCloud at its url, and builds a DeviceConnectionInternal. It then runs connect,
 * three DeviceInfo reads, a setting read, a write with a read-back, an RSSI read and a firmware
 * check. Every step answers asynchronously, so each call is followed by waitForAnswer, which pumps
 * the main looper until a callback has gone through print; the done flag is the only state the
 * steps share.
 */
package com.estimote.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.estimote.sdk.MacAddress;
import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.cloud.model.DeviceFirmware;
import com.estimote.sdk.connection.DeviceConnection;
import com.estimote.sdk.connection.DeviceConnectionCallback;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.DeviceConnectionInternal;
import com.estimote.sdk.connection.internal.DeviceSettingBuilder;
import com.estimote.sdk.connection.internal.DeviceVerifier;
import com.estimote.sdk.connection.internal.SettingId;
import com.estimote.sdk.connection.internal.bluerock.BlueRockDevice;
import com.estimote.sdk.connection.internal.protocols.ProtocolSelector;
import com.estimote.sdk.connection.scanner.ConfigurableDevice;
import com.estimote.sdk.connection.settings.DeviceInfo;
import com.estimote.sdk.connection.settings.SettingCallback;
import com.estimote.sdk.stubs.BeaconStandIn;
import com.estimote.sdk.stubs.CloudStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example of use, run with `mvn -B verify -Pexample`. Robolectric is the Android host; the beacon
 * and the cloud are the stand-ins from stubs/. It prints what each step returns and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconExample {

  /**
   * Keys the cloud record below and is also the ConfigurableDevice's id, so a cloud lookup by the
   * device's id reaches that record.
   */
  private static final String DEVICE_ID = "example-beacon";
  private boolean done;

  @Test public void run() throws Exception {
    // The host's part: permissions, the cloud's address, the device.
    Application context = RuntimeEnvironment.getApplication();
    // Granted on the Robolectric application, so code that checks these permissions finds them
    // granted.
    shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.INTERNET);
    CloudStandIn cloud = new CloudStandIn();
    // Keys follow Device's fields: authKey, a shadow with a name and two tags, and pendingSettings
    // whose "iBeacon" list holds one advertiser at index 1 with major 1234.
    cloud.putDevice(DEVICE_ID, "{\"authKey\":\"009e604a6e419cd6a010ed980eea3d8a\","
        + "\"shadow\":{\"name\":\"Lobby\",\"tags\":[\"entrance\",\"floor-0\"]},"
        + "\"pendingSettings\":{\"advertisers\":{\"iBeacon\":[{\"index\":1,\"major\":1234}]}}}");
    cloud.putFirmware("D3.4", "4.13.0", "1.2.0");
    // Must come before the connection is used, since a request made while the address is unset
    // fails; setBaseUrl adds any missing trailing slash.
    InternalEstimoteCloud.getInstance().setBaseUrl(cloud.url());
    MacAddress mac = MacAddress.fromBytes(new byte[]{(byte) 0xD0, 0x0D, 0x0E, 0x0E, 0x00, 0x01});
    BeaconStandIn beacon = new BeaconStandIn(mac.toString(), "4.1.0", "D3.4",
        new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, true);

    final DeviceConnectionInternal connection = new DeviceConnectionInternal(context,
        new ConfigurableDevice("beacon", DEVICE_ID, mac), new BlueRockDevice(beacon.device),
        new DeviceVerifier(), new ProtocolSelector(context));
    connection.addDeviceConnectionCallback(new DeviceConnectionCallback() {
      @Override public void onConnected() {
        print("connect", "connected");
      }

      @Override public void onDisconnected() {
        print("connect", "disconnected");
      }

      @Override public void onConnectionFailed(DeviceConnectionException exception) {
        print("connect", "failed: " + exception.getMessage());
      }
    });
    connection.connect();
    // Returns once one of the three connection callbacks has printed, or when the wait runs out.
    waitForAnswer();

    DeviceInfo info = new DeviceInfo(new DeviceSettingBuilder(connection));
    info.firmware().get(printer("firmware"));
    waitForAnswer();
    info.name().get(printer("name"));
    waitForAnswer();
    info.tags().get(printer("tags"));
    waitForAnswer();
    connection.readSetting(SettingId.IBEACON_MAJOR, printer("iBeacon major from the cloud's pending settings"));
    waitForAnswer();
    // The write is waited on before the read that follows, so the read-back starts only after the
    // write has answered.
    connection.writeSetting(SettingId.IBEACON_MINOR, 4321, printer("iBeacon minor written"));
    waitForAnswer();
    connection.readSetting(SettingId.IBEACON_MINOR, printer("iBeacon minor read back"));
    waitForAnswer();
    connection.readRssi(printer("RSSI"));
    waitForAnswer();
    connection.checkForFirmwareUpdate(new DeviceConnection.CheckFirmwareCallback() {
      @Override public void onDeviceUpToDate(DeviceFirmware firmware) {
        print("firmware check", "up to date at " + firmware.application);
      }

      @Override public void onDeviceNeedsUpdate(DeviceFirmware firmware) {
        print("firmware check", "update available: " + firmware.application);
      }

      @Override public void onError(DeviceConnectionException e) {
        print("firmware check", "error: " + e.getMessage());
      }
    });
    waitForAnswer();
    connection.close();
    cloud.stop();
  }

  /**
   * Builds one callback per step, labelled with it; values print through String.valueOf, so null
   * shows as "null", and a failure shows its message.
   */
  private <T> SettingCallback<T> printer(final String step) {
    return new SettingCallback<T>() {
      @Override public void onSuccess(T value) {
        print(step, String.valueOf(value));
      }

      @Override public void onFailure(DeviceConnectionException exception) {
        print(step, "failed: " + exception.getMessage());
      }
    };
  }

  private void print(String step, String value) {
    System.out.println("EXAMPLE " + step + ": " + value);
    // Any printed answer, success or failure, marks the current step as answered.
    done = true;
  }

  /** Runs the main looper, where the library's callbacks arrive, until the step has answered. */
  private void waitForAnswer() throws InterruptedException {
    // At most 5000 rounds of idling the looper and sleeping 2 ms, about 10 s of sleep in all;
    // running out returns without any error.
    for (int i = 0; i < 5000 && !done; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(2);
    }
    // Cleared so the next step waits for its own answer.
    done = false;
  }
}
