/*
 * Shared setup for the connection tests. Each test gets the Robolectric application with Bluetooth
 * and internet permissions granted, a CloudStandIn that the cloud client is pointed at, a
 * BeaconStandIn reporting firmware 4.1.0 and hardware D3.4, and a DeviceConnectionInternal joining
 * them. Callbacks arrive only when the main looper runs, so tests wait through idleUntil and await
 * rather than blocking. The cloud is stopped after every test.
 */
package com.estimote.sdk.connection.internal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.estimote.sdk.MacAddress;
import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.connection.DeviceConnectionCallback;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.bluerock.BlueRockDevice;
import com.estimote.sdk.connection.internal.protocols.PropertyDescriptor;
import com.estimote.sdk.connection.internal.protocols.ProtocolSelector;
import com.estimote.sdk.connection.scanner.ConfigurableDevice;
import com.estimote.sdk.connection.settings.SettingCallback;
import com.estimote.sdk.stubs.BeaconStandIn;
import com.estimote.sdk.stubs.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A connection to the device stand-in, checked with the cloud stand-in, joined as the library
 * joins it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ConnectionTestBase {

  protected static final String DEVICE_ID = "beacon-1";
  /**
   * The text form of MAC is the address the BeaconStandIn is built with, so the ConfigurableDevice
   * and the Bluetooth device name the same beacon.
   */
  protected static final MacAddress MAC = MacAddress.fromBytes(new byte[]{(byte) 0xD0, 0x0D, 0x01, 0x02, 0x03, 0x04});
  /**
   * The key the device is built with. Connections using RECORD authenticate, while ConnectionTest
   * shows that a different authKey fails.
   */
  protected static final byte[] KEY = "0123456789abcdef".getBytes();
  /**
   * Left without a closing brace so register() can append fields and then close it. Tests that
   * edit it with replace() and add fields close it the same way.
   */
  protected static final String RECORD = "{\"authKey\":\"30313233343536373839616263646566\",\"color\":\"mint\","
      + "\"formFactor\":\"card\",\"shadow\":{\"name\":\"Desk\",\"tags\":[\"a\",\"b\"]}";

  protected Application context;
  protected CloudStandIn cloud;
  protected BeaconStandIn beacon;
  protected DeviceConnectionInternal connection;
  /** What the connection's callback heard: "connected", "disconnected" or the failure's message. */
  protected final List<String> events = new ArrayList<>();
  /**
   * The last failure reported; null until onConnectionFailed runs.
   */
  protected DeviceConnectionException connectionFailure;

  @Before public void startStandIns() throws Exception {
    context = RuntimeEnvironment.getApplication();
    shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.INTERNET);
    cloud = new CloudStandIn();
    // InternalEstimoteCloud is a shared singleton, so each test points it at its own server before
    // connecting.
    InternalEstimoteCloud.getInstance().setBaseUrl(cloud.url());
    beacon = new BeaconStandIn(MAC.toString(), "4.1.0", "D3.4", KEY, true);
    useProtocolSelector(new ProtocolSelector(context));
  }

  /** A new connection to the device stand-in whose protocol the given selector picks. */
  protected void useProtocolSelector(ProtocolSelector protocolSelector) {
    // DEVICE_ID is the key the cloud record is stored under, so the connection's cloud lookup
    // finds what register() wrote.
    connection = new DeviceConnectionInternal(context, new ConfigurableDevice("beacon", DEVICE_ID, MAC),
        new BlueRockDevice(beacon.device), new DeviceVerifier(), protocolSelector);
    connection.addDeviceConnectionCallback(new DeviceConnectionCallback() {
      @Override public void onConnected() {
        events.add("connected");
      }

      @Override public void onDisconnected() {
        events.add("disconnected");
      }

      @Override public void onConnectionFailed(DeviceConnectionException exception) {
        connectionFailure = exception;
        events.add(exception.getMessage());
      }
    });
  }

  @After public void stopCloud() {
    cloud.stop();
  }

  /** Registers the device in the cloud with the default record, plus the given fields. */
  protected void register(String moreFields) {
    // A non-empty moreFields must start with a comma, because it continues the JSON after RECORD's
    // last field. "" gives the plain record.
    cloud.putDevice(DEVICE_ID, RECORD + moreFields + "}");
  }

  /** Connects and waits until the connection is up and has reported the device's status. */
  protected void connect() {
    connection.connect();
    // Any event ends the first wait, success or failure. The status wait runs only when connected,
    // so failing connects return at once.
    idleUntil(() -> !events.isEmpty());
    if (connection.isConnected()) {
      idleUntil(() -> cloud.device(DEVICE_ID).has("status"));
    }
  }

  protected static void idleUntil(BooleanSupplier condition) {
    // Runs at most 2000 rounds, each idling the main looper and sleeping 2 ms. A condition that is
    // never reached fails with "Condition not reached" after a few seconds instead of hanging, and
    // the sleep lets work on other threads arrive before the next idle.
    for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(2);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    assertTrue("Condition not reached", condition.getAsBoolean());
  }

  protected <T> PropertyDescriptor<T> descriptor(SettingId<T> id) {
    // Looks up the descriptor in the connection's map. The result is null for a setting the
    // connected protocol does not map.
    return connection.getPropertyDescriptors().get(id);
  }

  /** The value the device holds for the setting, decoded. */
  protected <T> T deviceValue(SettingId<T> id) {
    PropertyDescriptor<T> descriptor = descriptor(id);
    // Decodes the device's raw bytes with the converter the connection itself uses, so tests
    // compare typed values.
    return descriptor.converter.fromBytes(beacon.value(descriptor.propertyId));
  }

  /** Waits for a callback's outcome. */
  protected static <T> Result<T> await(Result<T> result) {
    idleUntil(() -> result.calls > 0);
    return result;
  }

  protected static class Result<T> implements SettingCallback<T> {
    public T value;
    public DeviceConnectionException error;
    /**
     * Counts both outcomes, so tests can detect a callback fired twice or not at all.
     */
    public int calls;

    @Override public void onSuccess(T value) {
      this.value = value;
      calls++;
    }

    @Override public void onFailure(DeviceConnectionException exception) {
      this.error = exception;
      calls++;
    }
  }
}
