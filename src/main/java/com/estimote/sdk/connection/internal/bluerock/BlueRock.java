/*
 * Wraps Android's GATT client for a single device and turns its callbacks, which arrive off the
 * handler's thread, into tasks on one handler. As a result, the callback maps, the connected flag
 * and the pending RSSI callback are all touched from that handler's thread. A connection runs
 * connect and then service discovery, and reports onConnected with the discovered services, or
 * onConnectionError after closing the link. Reads and writes park their callback by characteristic
 * UUID until the matching GATT callback arrives. Notifications go to a listener kept by UUID until
 * it is removed. Requests need connect to have run first, since until then gatt is null and each
 * request fails at once.
 */
package com.estimote.sdk.connection.internal.bluerock;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.estimote.sdk.internal.utils.L;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One GATT link to a device: connect, discover services, then read and write characteristics and
 * listen to their notifications. GATT events are handled on the looper of the thread that built
 * the link.
 */
public class BlueRock {

  /**
   * Standard Bluetooth Client Characteristic Configuration descriptor; writing it tells the device
   * to start or stop sending notifications for its characteristic.
   */
  private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  public interface ConnectionCallback {
    void onConnected(List<BluetoothGattService> services);

    void onConnectionError(GattError error, String description);

    void onDisconnected();
  }

  public interface RssiCallback {
    void onSuccess(int rssi);

    void onFailure();
  }

  public interface CharacteristicCallback {
    void onSuccess(byte[] value);

    void onFailure(GattError error, String description);
  }

  private final Context context;
  private final BlueRockDevice device;
  private final ConnectionCallback connectionCallback;
  private final Handler handler = new Handler();
  /**
   * Callbacks of reads and writes awaiting their GATT result, one per characteristic UUID; a
   * second request on the same characteristic before the first answers replaces the first
   * callback, which then never hears back.
   */
  private final Map<UUID, CharacteristicCallback> pendingCallbacks = new HashMap<>();
  /**
   * Notification listeners by characteristic UUID; unlike pendingCallbacks, an entry stays after
   * each value is delivered.
   */
  private final Map<UUID, CharacteristicCallback> notificationListeners = new HashMap<>();

  private BluetoothGatt gatt;
  private boolean connected;
  private long connectionTimeoutMs;
  /**
   * Only one RSSI request is tracked, and it is cleared as its result is handed on, so a late or
   * repeated result goes nowhere.
   */
  private RssiCallback rssiCallback;

  /**
   * Posted by connect and removed once services are discovered, the link disconnects or close
   * runs, so it bounds connecting and discovery together.
   */
  private final Runnable connectionTimeout = new Runnable() {
    @Override public void run() {
      fail(GattError.CONNECTION_TIMEOUT, "Connection timeout");
    }
  };

  public BlueRock(Context context, BlueRockDevice device, ConnectionCallback connectionCallback) {
    this.context = context;
    this.device = device;
    this.connectionCallback = connectionCallback;
  }

  public void setConnectionTimeoutSec(int seconds) {
    // Multiplies as long so large values do not overflow int, for example 15 seconds gives 15000
    // ms; zero or less leaves connect without a timeout, and it must be set before connect to
    // apply.
    this.connectionTimeoutMs = seconds * 1000L;
  }

  /**
   * The timeout is posted before connectGatt so it also covers an attempt that never produces a
   * callback; autoConnect false asks for a direct connection over LE.
   */
  public void connect() {
    if (connectionTimeoutMs > 0) {
      handler.postDelayed(connectionTimeout, connectionTimeoutMs);
    }
    gatt = device.bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
  }

  public boolean isConnected() {
    return connected;
  }

  /**
   * Drops the device's cached services (a hidden API, reached by reflection) and discovers them
   * again.
   */
  public void refresh() {
    // A failed reflective call is only logged; discovery still runs and, if it cannot start, fails
    // the whole link.
    try {
      gatt.getClass().getMethod("refresh").invoke(gatt);
    } catch (Exception e) {
      L.w("Unable to refresh GATT cache: " + e);
    }
    discoverServices();
  }

  public void close() {
    // Removing the timeout first keeps it from firing fail, and with it a second close and an
    // error report, after the link is closed.
    handler.removeCallbacks(connectionTimeout);
    connected = false;
    if (gatt != null) {
      gatt.disconnect();
      gatt.close();
    }
  }

  public void readRemoteRssi(RssiCallback callback) {
    // Stored before the request so the result, which arrives later on the handler, can find it; if
    // the request cannot start, it is cleared and failure is reported synchronously.
    rssiCallback = callback;
    if (gatt == null || !gatt.readRemoteRssi()) {
      rssiCallback = null;
      callback.onFailure();
    }
  }

  public void readCharacteristic(BluetoothGattCharacteristic characteristic, CharacteristicCallback callback) {
    // Parked before the request for the same reason; if the request cannot start, failPending
    // removes and fails it at once, on the caller's thread.
    pendingCallbacks.put(characteristic.getUuid(), callback);
    if (gatt == null || !gatt.readCharacteristic(characteristic)) {
      failPending(characteristic, "Unable to read characteristic " + characteristic.getUuid());
    }
  }

  public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, CharacteristicCallback callback) {
    pendingCallbacks.put(characteristic.getUuid(), callback);
    // The value is placed in the characteristic object, which the write then sends.
    characteristic.setValue(value);
    if (gatt == null || !gatt.writeCharacteristic(characteristic)) {
      failPending(characteristic, "Unable to write characteristic " + characteristic.getUuid());
    }
  }

  /**
   * The listener hears every value the device notifies until notifications are disabled.
   */
  public void enableNotifications(BluetoothGattCharacteristic characteristic, CharacteristicCallback listener) {
    // The listener is stored before the device is asked and stays stored even if the request
    // cannot be made.
    notificationListeners.put(characteristic.getUuid(), listener);
    setNotification(characteristic, true, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
  }

  public void disableNotifications(BluetoothGattCharacteristic characteristic) {
    notificationListeners.remove(characteristic.getUuid());
    setNotification(characteristic, false, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
  }

  private void setNotification(BluetoothGattCharacteristic characteristic, boolean enable, byte[] descriptorValue) {
    // Enabling takes two steps: the local stack must route the characteristic's notifications,
    // then the device is told through its configuration descriptor; a characteristic without that
    // descriptor gets only the local step.
    if (gatt == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
      L.w("Unable to change notifications of " + characteristic.getUuid());
      return;
    }
    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
    if (descriptor != null) {
      descriptor.setValue(descriptorValue);
      gatt.writeDescriptor(descriptor);
    }
  }

  private void discoverServices() {
    if (gatt == null || !gatt.discoverServices()) {
      fail(GattError.SERVICE_DISCOVERY_FAILED, "Unable to discover services");
    }
  }

  private void fail(GattError error, String description) {
    // Closing before reporting means the callback sees a link already shut down and no timeout
    // still pending.
    close();
    connectionCallback.onConnectionError(error, description);
  }

  private void failPending(BluetoothGattCharacteristic characteristic, String description) {
    // Removing rather than just reading the callback ensures it is answered at most once.
    CharacteristicCallback callback = pendingCallbacks.remove(characteristic.getUuid());
    if (callback != null) {
      callback.onFailure(GattError.OPERATION_FAILED, description);
    }
  }

  private void onCharacteristicResult(BluetoothGattCharacteristic characteristic, byte[] value, int status) {
    // Shared by reads and writes; for a write, value is whatever the characteristic holds when the
    // write callback runs.
    if (status != BluetoothGatt.GATT_SUCCESS) {
      failPending(characteristic, "GATT operation on " + characteristic.getUuid() + " failed with status " + status);
    } else {
      CharacteristicCallback callback = pendingCallbacks.remove(characteristic.getUuid());
      if (callback != null) {
        callback.onSuccess(value);
      }
    }
  }

  private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    // Every GATT callback only posts to the handler, so link state changes on one thread;
    // characteristic values are taken before posting, not when the task runs.
    @Override public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
      handler.post(new Runnable() {
        @Override public void run() {
          // A non-success status fails the link whatever the new state; a clean disconnect instead
          // calls onDisconnected, and other states such as connecting are ignored.
          if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(GattError.CONNECTION_FAILED, "Connection failed with GATT status " + status);
          } else if (newState == BluetoothProfile.STATE_CONNECTED) {
            connected = true;
            discoverServices();
          } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            handler.removeCallbacks(connectionTimeout);
            connected = false;
            connectionCallback.onDisconnected();
          }
        }
      });
    }

    @Override public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
      handler.post(new Runnable() {
        @Override public void run() {
          if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(GattError.SERVICE_DISCOVERY_FAILED, "Service discovery failed with GATT status " + status);
          } else {
            // Only here does a connection attempt succeed, so the timeout is removed here and not
            // on STATE_CONNECTED.
            handler.removeCallbacks(connectionTimeout);
            connectionCallback.onConnected(gatt.getServices());
          }
        }
      });
    }

    @Override public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
      final byte[] value = characteristic.getValue();
      handler.post(new Runnable() {
        @Override public void run() {
          onCharacteristicResult(characteristic, value, status);
        }
      });
    }

    @Override public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
      final byte[] value = characteristic.getValue();
      handler.post(new Runnable() {
        @Override public void run() {
          onCharacteristicResult(characteristic, value, status);
        }
      });
    }

    @Override public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
      // Notifications keep their listener; values for a characteristic with no listener are
      // dropped.
      final byte[] value = characteristic.getValue();
      handler.post(new Runnable() {
        @Override public void run() {
          CharacteristicCallback listener = notificationListeners.get(characteristic.getUuid());
          if (listener != null) {
            listener.onSuccess(value);
          }
        }
      });
    }

    @Override public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, final int status) {
      handler.post(new Runnable() {
        @Override public void run() {
          RssiCallback callback = rssiCallback;
          rssiCallback = null;
          if (callback == null) {
            return;
          }
          if (status == BluetoothGatt.GATT_SUCCESS) {
            callback.onSuccess(rssi);
          } else {
            callback.onFailure();
          }
        }
      });
    }
  };
}
