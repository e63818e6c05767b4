/*
 * Drives DeviceConnectionInternal against the BeaconStandIn: connecting, detecting the protocol,
 * timing out, authenticating, reading, writing and encoding setting values, push notifications,
 * reading RSSI, losing the link, counting links and reauthorizing. Most tests register the default
 * record, connect through the base class, then start one asynchronous call with a Result and await
 * it. Tests that need another device build a new connection on the same ConfigurableDevice and
 * attach recorder() to hear its outcome.
 */
package com.estimote.sdk.connection.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.estimote.sdk.connection.DeviceConnectionCallback;
import com.estimote.sdk.connection.exceptions.DeviceAuthenticationException;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.exceptions.InvalidSettingValueException;
import com.estimote.sdk.connection.exceptions.NotConnectedException;
import com.estimote.sdk.connection.exceptions.UnsupportedSettingException;
import com.estimote.sdk.connection.internal.bluerock.BlueRockDevice;
import com.estimote.sdk.connection.internal.protocols.ConfigurationProtocol;
import com.estimote.sdk.connection.internal.protocols.ProtocolSelector;
import com.estimote.sdk.stubs.BeaconStandIn;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

public class ConnectionTest extends ConnectionTestBase {

  /**
   * The device reports firmware 4.1.0, so a setting needing newer firmware, such as Eddystone EID
   * enable, is not available, while iBeacon major is.
   */
  @Test public void connectsOnceAndDropsSettingsNewerThanTheFirmware() {
    register("");
    connect();
    assertEquals(Arrays.asList("connected"), events);
    assertTrue(connection.isSettingAvailable(SettingId.IBEACON_MAJOR));
    assertFalse(connection.isSettingAvailable(SettingId.EDDYSTONE_EID_ENABLE));
  }

  @Test public void deviceWithoutConfigurationServiceIsRefreshedOnceThenFails() {
    register("");
    // Built with false as its last argument, where the base class passes true. Against this device
    // the protocol cannot be detected.
    BeaconStandIn plain = new BeaconStandIn("D0:0D:01:02:03:05", "4.1.0", "D3.4", KEY, false);
    // The new connection gets none of the base class's callbacks, so only recorder(failure) hears
    // its outcome.
    connection = new DeviceConnectionInternal(context, connection.getDevice(), new BlueRockDevice(plain.device),
        new DeviceVerifier(), new ProtocolSelector(context));
    Result<String> failure = new Result<>();
    connection.addDeviceConnectionCallback(recorder(failure));
    connection.connect();
    await(failure);
    assertEquals("Unable to detect protocol", failure.value);
    // Service discovery runs twice, the first attempt plus one retry. After giving up, the
    // connection closes the GATT it opened.
    assertEquals(2, plain.discoveries);
    assertTrue(shadowOf(shadowOf(plain.device).getBluetoothGatts().get(0)).isClosed());
  }

  @Test public void deviceThatNeverAnswersFailsAfterTheConnectionTimeout() {
    register("");
    // Nothing answers at this address, so the GATT connection never completes.
    BluetoothDevice silent = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("D0:0D:01:02:03:06");
    connection = new DeviceConnectionInternal(context, connection.getDevice(), new BlueRockDevice(silent),
        new DeviceVerifier(), new ProtocolSelector(context));
    Result<String> failure = new Result<>();
    connection.addDeviceConnectionCallback(recorder(failure));
    connection.connect();
    // Waits for the GATT to be opened before advancing the clock, so the advance below covers the
    // whole connection attempt.
    idleUntil(() -> !shadowOf(silent).getBluetoothGatts().isEmpty());
    // 39 seconds of looper time stays inside the timeout with no callback. One more second reaches
    // 40, and the failure fires and leaves the connection disconnected.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
    assertEquals(0, failure.calls);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("Connection timeout", failure.value);
    assertTrue(connection.isDisconnected());
  }

  @Test public void wrongKeyFailsAuthentication() {
    // This authKey differs from the one in RECORD, so authentication fails. The failure reaches
    // onConnectionFailed as a DeviceAuthenticationException, and the link does not stay connected.
    cloud.putDevice(DEVICE_ID, "{\"authKey\":\"00112233\"}");
    connect();
    assertTrue(connectionFailure instanceof DeviceAuthenticationException);
    assertFalse(connection.isConnected());
  }

  @Test public void readsDecodedSettingsAndLeavesOutWhatTheDeviceLacks() {
    register("");
    connect();
    // The value is stored little-endian: {0x39, 0x30} is 0x3039, which is 12345.
    beacon.setValue(descriptor(SettingId.IBEACON_MAJOR).propertyId, new byte[]{0x39, 0x30});
    // The anonymous Result subclass starts the read in its instance initializer and passes itself
    // as the callback. await then idles until it has been called.
    Result<Integer> major = await(new Result<Integer>() {{ connection.readSetting(SettingId.IBEACON_MAJOR, this); }});
    assertEquals(Integer.valueOf(12345), major.value);

    Result<Map<SettingId, Object>> both = new Result<>();
    // readSettings leaves out settings the device lacks. EID is unavailable on 4.1.0, so the map
    // holds only major.
    connection.readSettings(Arrays.asList(SettingId.IBEACON_MAJOR, SettingId.EDDYSTONE_EID_ENABLE), both);
    await(both);
    assertEquals(1, both.value.size());
    assertEquals(12345, both.value.get(SettingId.IBEACON_MAJOR));

    // NAME has no property on this device, so the read ends in onFailure with
    // UnsupportedSettingException.
    Result<String> unknown = await(new Result<String>() {{ connection.readSetting(SettingId.NAME, this); }});
    assertTrue(unknown.error instanceof UnsupportedSettingException);
  }

  @Test public void readBeforeConnectingFails() {
    // connect() is never called, so the read fails straight away, with no looper idling, through
    // NotConnectedException.
    Result<Integer> major = new Result<>();
    connection.readSetting(SettingId.IBEACON_MAJOR, major);
    assertTrue(major.error instanceof NotConnectedException);
  }

  @Test public void writesEncodedValueAndRefusesAnInvalidOne() {
    register("");
    connect();
    await(new Result<Integer>() {{ connection.writeSetting(SettingId.IBEACON_MINOR, 777, this); }});
    // 777 is 0x0309, which is written little-endian as {0x09, 0x03}.
    assertArrayEquals(new byte[]{0x09, 0x03}, beacon.value(descriptor(SettingId.IBEACON_MINOR).propertyId));

    // clone() keeps a snapshot that later changes to the device's stored array cannot alter.
    byte[] before = beacon.value(descriptor(SettingId.IBEACON_ADVERTISING_INTERVAL).propertyId).clone();
    Result<Integer> invalid = await(new Result<Integer>() {{
      connection.writeSetting(SettingId.IBEACON_ADVERTISING_INTERVAL, 50, this);
    }});
    // The value 50 is refused with InvalidSettingValueException, and the bytes the device holds
    // stay exactly as they were.
    assertTrue(invalid.error instanceof InvalidSettingValueException);
    assertArrayEquals(before, beacon.value(descriptor(SettingId.IBEACON_ADVERTISING_INTERVAL).propertyId));
  }

  @Test public void flagWriteKeepsTheOtherFlags() {
    register("");
    connect();
    // Several flags share one byte. Setting motion detection sets bit 0 and must keep the other
    // bits: 0b100 | 0b001 = 0b101.
    beacon.setValue(ConfigurationProtocol.GENERAL_FLAGS, new byte[]{0b100});
    await(new Result<Boolean>() {{ connection.writeSetting(SettingId.MOTION_DETECTION_ENABLE, true, this); }});
    assertEquals(0b101, beacon.value(ConfigurationProtocol.GENERAL_FLAGS)[0]);
  }

  @Test public void pushedValueReachesEveryRegisteredCallbackUntilTheLastUnregisters() {
    register("");
    connect();
    Result<Integer> first = new Result<>();
    Result<Integer> second = new Result<>();
    connection.registerSettingNotification(SettingId.IBEACON_MAJOR, first);
    connection.registerSettingNotification(SettingId.IBEACON_MAJOR, second);
    // {0x01, 0x01} decodes to 257, and both registered callbacks receive it.
    beacon.push(descriptor(SettingId.IBEACON_MAJOR).propertyId, new byte[]{0x01, 0x01});
    await(second);
    assertEquals(Integer.valueOf(257), first.value);
    assertEquals(Integer.valueOf(257), second.value);

    // Once both callbacks are unregistered, the next push reaches neither of them. idle() is used
    // because nothing is expected to arrive, and each calls count stays 1.
    connection.unregisterSettingNotification(SettingId.IBEACON_MAJOR, first);
    connection.unregisterSettingNotification(SettingId.IBEACON_MAJOR, second);
    beacon.push(descriptor(SettingId.IBEACON_MAJOR).propertyId, new byte[]{0x02, 0x02});
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, first.calls);
    assertEquals(1, second.calls);

    // Registering after the last unregister subscribes again: the {0x03, 0x03} push arrives as
    // 771.
    connection.registerSettingNotification(SettingId.IBEACON_MAJOR, first);
    beacon.push(descriptor(SettingId.IBEACON_MAJOR).propertyId, new byte[]{0x03, 0x03});
    idleUntil(() -> first.calls == 2);
    assertEquals(Integer.valueOf(771), first.value);
  }

  @Test public void readsTheDeviceRssi() {
    register("");
    connect();
    beacon.setRssi(-77);
    Result<Integer> rssi = await(new Result<Integer>() {{ connection.readRssi(this); }});
    assertEquals(Integer.valueOf(-77), rssi.value);
  }

  @Test public void droppedLinkDisconnectsAndFailsQueuedOperations() {
    register("");
    connect();
    // After the link drops, the connection reports "disconnected". Both reads queued afterwards
    // fail with NotConnectedException, each exactly once.
    beacon.dropLinks();
    Result<Integer> major = new Result<>();
    Result<Integer> minor = new Result<>();
    connection.readSetting(SettingId.IBEACON_MAJOR, major);
    connection.readSetting(SettingId.IBEACON_MINOR, minor);
    await(minor);
    assertEquals(Arrays.asList("connected", "disconnected"), events);
    assertTrue(major.error instanceof NotConnectedException);
    assertTrue(minor.error instanceof NotConnectedException);
    assertEquals(1, major.calls);
  }

  @Test public void readInFlightWhenTheLinkDropsCallsBackOnceAlsoPastItsTimeout() {
    register("");
    connect();
    // The device leaves reads of this property unanswered, so the major read stays in flight until
    // the link drops.
    beacon.unanswered = descriptor(SettingId.IBEACON_MAJOR).propertyId;
    Result<Integer> major = new Result<>();
    connection.readSetting(SettingId.IBEACON_MAJOR, major);
    shadowOf(Looper.getMainLooper()).idle();
    beacon.dropLinks();
    await(major);
    // Advancing 30 seconds would fire any pending read timeout. calls staying 1 shows the timeout
    // does not call back a second time after the disconnect failure.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertEquals(1, major.calls);
    assertTrue(major.error instanceof NotConnectedException);
  }

  @Test public void lastLinkRemovedClosesTheConnection() {
    register("");
    connect();
    // Links are counted. Two adds and one remove leave one link, so the connection stays up. The
    // second remove reaches zero, which disconnects and closes the GATT.
    connection.linkAdded();
    connection.linkAdded();
    connection.linkRemoved();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(connection.isConnected());
    connection.linkRemoved();
    idleUntil(() -> events.contains("disconnected"));
    assertTrue(shadowOf(shadowOf(beacon.device).getBluetoothGatts().get(0)).isClosed());
  }

  @Test public void reauthorizationTellsOnlyTheGivenCallback() {
    register("");
    Result<String> outcome = new Result<>();
    // Reauthorization reports only to the callback passed in; the base callback's events stay
    // empty. Afterwards the connection reports isUpdatingFirmware.
    connection.reauthorizeDevice(recorder(outcome));
    await(outcome);
    assertEquals("connected", outcome.value);
    assertTrue(events.isEmpty());
    assertTrue(connection.isUpdatingFirmware());
  }

  @Test public void connectsAgainAfterReauthorizationAndALinkDrop() {
    register("");
    Result<String> outcome = new Result<>();
    connection.reauthorizeDevice(recorder(outcome));
    await(outcome);
    beacon.dropLinks();
    shadowOf(Looper.getMainLooper()).idle();
    // After a reauthorization and a dropped link, a plain connect works again, and the base
    // callback hears exactly one "connected".
    connect();
    assertEquals(Arrays.asList("connected"), events);
  }

  /**
   * Turns connection callbacks into a Result<String> so tests can await "connected",
   * "disconnected" or a failure message. Every event goes through onSuccess, so error stays null.
   */
  private static DeviceConnectionCallback recorder(final Result<String> result) {
    return new DeviceConnectionCallback() {
      @Override public void onConnected() {
        result.onSuccess("connected");
      }

      @Override public void onDisconnected() {
        result.onSuccess("disconnected");
      }

      @Override public void onConnectionFailed(DeviceConnectionException exception) {
        result.onSuccess(exception.getMessage());
      }
    };
  }
}
