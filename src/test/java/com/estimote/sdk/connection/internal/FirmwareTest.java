/*
 * Covers firmware checks and updates. checkForFirmwareUpdate compares the device's version with
 * the newest firmware the cloud holds for its hardware. updateDevice sends the image and reports
 * progress, after which the device is disconnected and comes back on the new version. Check and
 * Update record the last callback as one string, so outcomes compare directly. Both operations
 * fail before connecting, without a firmware updater in the protocol bundle, or when the cloud has
 * no firmware for the hardware.
 */
package com.estimote.sdk.connection.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattService;

import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.cloud.model.DeviceFirmware;
import com.estimote.sdk.connection.DeviceConnection;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.protocols.ProtocolSelector;
import com.estimote.sdk.connection.scanner.ConfigurableDevice;
import com.estimote.sdk.connection.settings.Version;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class FirmwareTest extends ConnectionTestBase {

  /** Records "needs 4.13.0", "up to date 4.1.0" or "error: message". */
  private static class Check implements DeviceConnection.CheckFirmwareCallback {
    /**
     * Null until a callback arrives; check() idles until it is set.
     */
    String outcome;

    @Override public void onDeviceUpToDate(DeviceFirmware firmware) {
      outcome = "up to date " + firmware.application;
    }

    @Override public void onDeviceNeedsUpdate(DeviceFirmware firmware) {
      outcome = "needs " + firmware.application;
    }

    @Override public void onError(DeviceConnectionException e) {
      outcome = "error: " + e.getMessage();
    }
  }

  /** Records the progress values, then "done" or "error: message". */
  private static class Update implements DeviceConnection.FirmwareUpdateCallback {
    final List<Float> progress = new ArrayList<>();
    String outcome;

    @Override public void onSuccess() {
      outcome = "done";
    }

    @Override public void onProgress(float value, String message) {
      progress.add(value);
    }

    @Override public void onFailure(DeviceConnectionException e) {
      outcome = "error: " + e.getMessage();
    }
  }

  private String check() {
    final Check check = new Check();
    connection.checkForFirmwareUpdate(check);
    idleUntil(() -> check.outcome != null);
    return check.outcome;
  }

  @Test public void checkComparesWithTheCloudsNewestFirmware() {
    register("");
    connect();
    // Cloud firmware 4.13.0 is newer than the device's 4.1.0, so an update is needed. With 4.1.0
    // in the cloud, the device is up to date, and the firmware is named in both outcomes.
    cloud.putFirmware("D3.4", "4.13.0", "1.2.0");
    assertEquals("needs 4.13.0", check());
    cloud.putFirmware("D3.4", "4.1.0", "1.2.0");
    assertEquals("up to date 4.1.0", check());
  }

  @Test public void updateSendsTheImageAndTheDeviceRestartsOnIt() {
    register("");
    connect();
    cloud.putFirmware("D3.4", "4.13.0", "1.2.0");
    final Update update = new Update();
    connection.updateDevice(update);
    idleUntil(() -> update.outcome != null);
    assertEquals("done", update.outcome);
    // Progress ends at exactly 1, and each value is strictly greater than the one before it.
    assertEquals(1f, update.progress.get(update.progress.size() - 1), 0f);
    for (int i = 1; i < update.progress.size(); i++) {
      assertTrue(update.progress.get(i) > update.progress.get(i - 1));
    }
    // The device restarts on the new image, which leaves this connection disconnected.
    assertTrue(connection.isDisconnected());

    // connect() waits for events to become non-empty, so clearing it makes the wait, and
    // events.get(0), refer to the reconnect.
    events.clear();
    connect();
    assertEquals("connected", events.get(0));
    Result<Version> firmware = await(new Result<Version>() {{ connection.readSetting(SettingId.APPLICATION_VERSION, this); }});
    // After reconnecting, the device reports the firmware version that was sent.
    assertEquals("4.13.0", firmware.value.toString());
  }

  @Test public void firmwareOperationsBeforeConnectingFail() {
    // Before connecting, both operations report the error without any looper idling.
    // update.outcome is checked straight after updateDevice returns.
    assertEquals("error: There is no connection to device established.", check());
    Update update = new Update();
    connection.updateDevice(update);
    assertEquals("error: There is no connection to device established.", update.outcome);
  }

  @Test public void checkOnAProtocolWithoutFirmwareUpdaterFails() {
    // Keeps the detected protocol, descriptors, authenticator and cloud sync engine, but passes
    // null as the bundle's last argument. With that, the check fails with "Update not supported".
    useProtocolSelector(new ProtocolSelector(context) {
      @Override public ProtocolBundle detectProtocol(Device device, ConfigurableDevice configurableDevice,
          List<BluetoothGattService> services) {
        ProtocolBundle bundle = super.detectProtocol(device, configurableDevice, services);
        return new ProtocolBundle(bundle.protocol, bundle.propertyDescriptors, bundle.authenticator,
            bundle.cloudSyncEngine, null);
      }
    });
    register("");
    connect();
    assertEquals("error: Update not supported", check());
  }

  @Test public void cloudWithoutFirmwareForTheHardwareFailsCheckAndUpdate() {
    register("");
    connect();
    // No putFirmware call, so the cloud has no firmware for D3.4, and both the check and the
    // update end in an error outcome.
    assertTrue(check().startsWith("error: "));
    final Update update = new Update();
    connection.updateDevice(update);
    idleUntil(() -> update.outcome != null);
    assertTrue(update.outcome.startsWith("error: "));
  }
}
