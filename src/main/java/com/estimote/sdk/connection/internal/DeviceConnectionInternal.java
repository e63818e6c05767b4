/*
 * Manages one Bluetooth link to a configurable device, from cloud verification through GATT
 * connection, protocol detection, optional authentication, version-based filtering of settings and
 * a push of cloud settings, and only then reports onConnected to listeners. Reads, writes, RSSI
 * reads and the start of a firmware update all pass through one operation queue. The queue runs
 * its head on the handler, arms a timeout and applies the operation's retry policy, and moves on
 * only when the operation reports done. The state field gates each public entry point, and
 * UPDATING_FIRMWARE stops the queue and the disconnect handling while the updater works. Settings
 * map a SettingId to a PropertyDescriptor whose converter turns values into bytes and back.
 */
package com.estimote.sdk.connection.internal;

import static com.estimote.sdk.connection.internal.DeviceConnectionInternal.State.CONNECTED;
import static com.estimote.sdk.connection.internal.DeviceConnectionInternal.State.CONNECTING;
import static com.estimote.sdk.connection.internal.DeviceConnectionInternal.State.DISCONNECTED;
import static com.estimote.sdk.connection.internal.DeviceConnectionInternal.State.UPDATING_FIRMWARE;

import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.cloud.model.DeviceFirmware;
import com.estimote.sdk.connection.DeviceConnection;
import com.estimote.sdk.connection.DeviceConnectionCallback;
import com.estimote.sdk.connection.exceptions.DeviceAuthenticationException;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.exceptions.InvalidSettingValueException;
import com.estimote.sdk.connection.exceptions.NotConnectedException;
import com.estimote.sdk.connection.exceptions.TimeoutOperationException;
import com.estimote.sdk.connection.exceptions.UnsupportedSettingException;
import com.estimote.sdk.connection.internal.bluerock.BlueRock;
import com.estimote.sdk.connection.internal.bluerock.BlueRockDevice;
import com.estimote.sdk.connection.internal.bluerock.GattError;
import com.estimote.sdk.connection.internal.protocols.CustomWriteHandler;
import com.estimote.sdk.connection.internal.protocols.DefaultRetryPolicy;
import com.estimote.sdk.connection.internal.protocols.DeviceAuthenticator;
import com.estimote.sdk.connection.internal.protocols.DfuRetryPolicy;
import com.estimote.sdk.connection.internal.protocols.Operation;
import com.estimote.sdk.connection.internal.protocols.PropertyDescriptor;
import com.estimote.sdk.connection.internal.protocols.PropertyId;
import com.estimote.sdk.connection.internal.protocols.Protocol;
import com.estimote.sdk.connection.internal.protocols.ProtocolSelector;
import com.estimote.sdk.connection.internal.protocols.RetryPolicy;
import com.estimote.sdk.connection.scanner.ConfigurableDevice;
import com.estimote.sdk.connection.settings.SettingCallback;
import com.estimote.sdk.connection.settings.Version;
import com.estimote.sdk.exception.EstimoteServerException;
import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.internal.utils.L;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DeviceConnectionInternal {

  private final Context context;
  private final ConfigurableDevice configurableDevice;
  private final BlueRockDevice blueRockDevice;

  private BlueRock blueRock;
  /**
   * Filled in two steps: first with every descriptor of the detected protocol, so the version read
   * during connection can run, then replaced by the version-filtered map. getPropertyDescriptors
   * returns the live map.
   */
  private Map<SettingId, PropertyDescriptor> propertyDescriptors;

  /**
   * A LinkedHashSet keeps listeners in the order they were added and ignores a second add of the
   * same one. reauthorizeDevice swaps this whole field for a while.
   */
  private Set<DeviceConnectionCallback> deviceConnectionCallbacks;
  private ProtocolSelector protocolSelector;
  /**
   * Null until the first onDeviceConnected, and detectProtocol may also return null. Methods that
   * dereference it assume a completed connection.
   */
  private ProtocolSelector.ProtocolBundle protocolBundle;

  /**
   * Holds one aggregate per setting, so the device gets a single property listener however many
   * callbacks are registered.
   */
  private final Map<SettingId, AggregatedSettingCallback> notifyCallbacks;
  private final DeviceVerifier deviceVerifier;
  /**
   * Created with the no-argument constructor, so it posts to the Looper of the thread that built
   * this object. Connection events, operation steps, timeouts and retries all hop onto it, and
   * clearQueue wipes everything pending on it.
   */
  private final Handler handler;

  /**
   * Counts users of this connection. linkRemoved closes the link when the count drops to zero.
   */
  private int referenceCounter;
  /**
   * Allows one GATT service refresh for the life of this object, because nothing in this class
   * sets it back to false.
   */
  private boolean didRefresh;

  /**
   * The head is the operation currently running. It stays in the queue until onOperationFinished
   * polls it, which is how enqueue knows whether something is already in flight.
   */
  private final Queue<Operation> operationQueue = new ConcurrentLinkedQueue<>();

  private State state;

  public enum State {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    UPDATING_FIRMWARE
  }

  public DeviceConnectionInternal(Context context, ConfigurableDevice configurableDevice,
      BlueRockDevice blueRockDevice, DeviceVerifier deviceVerifier,
      ProtocolSelector protocolSelector) {
    this.context = context;
    this.configurableDevice = configurableDevice;
    this.blueRockDevice = blueRockDevice;

    this.propertyDescriptors = new HashMap<>();
    this.deviceConnectionCallbacks = new LinkedHashSet<>();
    this.protocolSelector = protocolSelector;
    this.notifyCallbacks = new HashMap<>();
    this.deviceVerifier = deviceVerifier;
    this.handler = new Handler();
    this.state = DISCONNECTED;
  }

  public boolean isConnected() {
    return state == CONNECTED;
  }

  public boolean isConnecting() {
    return state == CONNECTING;
  }

  public boolean isDisconnected() {
    return state == DISCONNECTED;
  }

  public boolean isUpdatingFirmware() {
    return state == UPDATING_FIRMWARE;
  }

  /**
   * Setting the current state again does nothing and logs nothing.
   */
  private void changeState(State state) {
    if (this.state != state) {
      L.d("Changing internal connection state from " + this.state + " to " + state);
      this.state = state;
    }
  }

  /**
   * Fails through Preconditions until a protocol has been detected on a successful connection.
   */
  public CloudSyncEngine getCloudSyncEngine() {
    Preconditions.checkNotNull(protocolBundle, "Protocol not yet detected - cannot edit device settings. " +
        "You need to successfully connect to device first.");
    return protocolBundle.cloudSyncEngine;
  }

  public ConfigurableDevice getDevice() {
    return configurableDevice;
  }

  public void addDeviceConnectionCallback(DeviceConnectionCallback callback) {
    this.deviceConnectionCallbacks.add(callback);
  }

  public void removeDeviceConnectionCallback(DeviceConnectionCallback callback) {
    this.deviceConnectionCallbacks.remove(callback);
  }

  public Map<SettingId, PropertyDescriptor> getPropertyDescriptors() {
    return propertyDescriptors;
  }

  /**
   * Starts only from DISCONNECTED or UPDATING_FIRMWARE, and in CONNECTING or CONNECTED it only
   * logs. On a verification failure the state resets and listeners are told directly on the cloud
   * callback's thread, without the per-listener exception guard used elsewhere.
   */
  public void connect() {
    if (isDisconnected() || isUpdatingFirmware()) {
      changeState(CONNECTING);
      deviceVerifier.verify(configurableDevice.type, configurableDevice.deviceId, new CloudCallback<Device>() {
        @Override public void success(Device device) {
          // Moves the rest of the connection onto the handler thread, where all later steps run.
          handler.post(new Runnable() {
            @Override
            public void run() {
              connectInternal(device);
            }
          });
        }

        @Override public void failure(EstimoteServerException e) {
          changeState(DISCONNECTED);
          DeviceConnectionException exception = e.asDeviceConnectionException(configurableDevice.deviceId);
          for (DeviceConnectionCallback callback : deviceConnectionCallbacks) {
            callback.onConnectionFailed(exception);
          }
        }
      });
    } else {
      L.v("Already connecting");
    }
  }

  private void connectInternal(final Device device) {
    // Nothing left over from an earlier link (one dropped while UPDATING_FIRMWARE) waits ahead of
    // this connection's operations.
    clearQueue();
    // Each connect builds a fresh BlueRock and replaces any earlier reference.
    this.blueRock = new BlueRock(context, blueRockDevice, new BlueRock.ConnectionCallback() {
      @Override public void onConnected(final List<BluetoothGattService> services) {
        handler.post(new Runnable() {
          @Override public void run() {
            // CONNECTED is set before protocol detection so that the version read in
            // checkDeviceVersion passes the readSetting and queue guards. Listeners still hear
            // onConnected only after that read and the cloud sync succeed.
            changeState(CONNECTED);
            onDeviceConnected(services, device);
          }
        });
      }

      @Override public void onConnectionError(GattError error, String description) {
        // Errors are ignored once the link is already considered down, or while a firmware update
        // owns it.
        if (!isDisconnected() && !isUpdatingFirmware()) {
          L.e(description);
          changeState(DISCONNECTED);
          callOnConnectionFailed(new DeviceConnectionException(description));
        }
      }

      @Override public void onDisconnected() {
        // During a firmware update the disconnect is left to the updater. Pending operations are
        // not failed here in that state, but when the next connection starts.
        if (!isDisconnected() && !isUpdatingFirmware()) {
          changeState(DISCONNECTED);
          if (protocolBundle != null) {
            protocolBundle.protocol.onDisconnected(blueRock);
          }
          for (DeviceConnectionCallback callback : deviceConnectionCallbacks) {
            try {
              callback.onDisconnected();
            } catch (Exception e) {
              L.e("Connection callback throw an error on disconnect", e);
            }
          }
          // Fails pending operations only after listeners have been told about the disconnect.
          clearQueue();
        }
      }
    });
    // Allows 40 seconds for the GATT connection before BlueRock gives up.
    blueRock.setConnectionTimeoutSec(40);
    blueRock.connect();
  }

  /**
   * Routes the next connect attempt to one caller only. All listeners are swapped for a single
   * wrapper, and whichever outcome arrives first puts the saved listeners back, sets
   * UPDATING_FIRMWARE and then forwards the event. The state therefore ends in UPDATING_FIRMWARE
   * on success and failure alike, which keeps the queue stopped.
   */
  public void reauthorizeDevice(final DeviceConnectionCallback callback) {
    // The copy is taken before clear(), because clear() empties this same set object.
    final Set<DeviceConnectionCallback> savedCallbacks = new LinkedHashSet<>(deviceConnectionCallbacks);
    deviceConnectionCallbacks.clear();
    deviceConnectionCallbacks.add(new DeviceConnectionCallback() {
      @Override public void onConnected() {
        deviceConnectionCallbacks = savedCallbacks;
        changeState(UPDATING_FIRMWARE);
        callback.onConnected();
      }

      @Override public void onDisconnected() {
        deviceConnectionCallbacks = savedCallbacks;
        changeState(UPDATING_FIRMWARE);
        callback.onDisconnected();
      }

      @Override public void onConnectionFailed(DeviceConnectionException exception) {
        deviceConnectionCallbacks = savedCallbacks;
        changeState(UPDATING_FIRMWARE);
        callback.onConnectionFailed(exception);
      }
    });
    connect();
  }

  /**
   * Every queued operation fails with NotConnectedException, including the one at the head that
   * may be in flight. Its pending timeout and retry, and every other posted step, are dropped.
   */
  private synchronized void clearQueue() {
    for (Operation operation : operationQueue) {
      // Each operation's onFailure forwards to the callback of whoever enqueued it.
      operation.onFailure(new NotConnectedException(configurableDevice));
    }

    operationQueue.clear();
    handler.removeCallbacksAndMessages(null);
  }

  /**
   * Each listener is guarded, so one that throws does not keep the rest from being notified.
   */
  private void callOnConnectionFailed(DeviceConnectionException exception) {
    for (DeviceConnectionCallback callback : deviceConnectionCallbacks) {
      try {
        callback.onConnectionFailed(exception);
       } catch (Exception e) {
          L.e("Connection callback throw an error on connection error", e);
       }
    }
  }

  /**
   * Succeeds only when services were found, a protocol was detected and that protocol accepts the
   * services. On the first miss it asks BlueRock to refresh its service cache and does nothing
   * else here. On a later miss it gives up, and the message it reports tells a missing protocol
   * apart from rejected services.
   */
  private void onDeviceConnected(List<BluetoothGattService> services, final Device device) {
    protocolBundle = protocolSelector.detectProtocol(device, configurableDevice, services);
    if (!services.isEmpty() && protocolBundle != null &&
        protocolBundle.protocol.processServices(blueRock, services)) {
      // Loads every descriptor of the protocol, so readSetting can resolve APPLICATION_VERSION
      // before checkDeviceVersion narrows the map.
      propertyDescriptors.clear();
      for (PropertyDescriptor desc : protocolBundle.propertyDescriptors) {
        propertyDescriptors.put(desc.id, desc);
      }

      // The authenticator is optional. Without one, the version check starts straight away.
      if (protocolBundle.authenticator != null) {
        protocolBundle.authenticator.authenticate(this, new DeviceAuthenticator.AuthCallback() {
          @Override public void onSuccess() {
            checkDeviceVersion(device);
          }

          @Override public void onFailure(DeviceConnectionException exception) {
            changeState(DISCONNECTED);
            callOnConnectionFailed(new DeviceAuthenticationException(exception));
            // close() is posted, so the link shuts down after the failure has been reported.
            close();
          }
        });
      } else {
        checkDeviceVersion(device);
      }
    } else {
      if (!didRefresh) {
        L.i("Refreshing BLE services");
        didRefresh = true;
        blueRock.refresh();
      } else {
        changeState(DISCONNECTED);
        if (protocolBundle == null) {
          callOnConnectionFailed(new DeviceConnectionException("Unable to detect protocol"));
        } else {
          callOnConnectionFailed(new DeviceConnectionException("Unable to discover required GATT services"));
        }

        // Closes BlueRock directly rather than through close(), and the blueRock field keeps its
        // reference.
        blueRock.close();
        L.e("Unable to process BLE GATT services");
      }
    }
  }

  /**
   * Last connection stage: read the application version, filter the descriptors by it, push the
   * cloud settings to the device, then notify listeners. Any failure along the way sets
   * DISCONNECTED, reports the failure and closes the link.
   */
  private void checkDeviceVersion(final Device device) {
    readSetting(SettingId.APPLICATION_VERSION, new SettingCallback<Version>() {
      @Override public void onSuccess(Version value) {
        // Assigns a new map rather than clearing the old one. Code still holding a map from
        // getPropertyDescriptors keeps the unfiltered version.
        propertyDescriptors = filterDescriptors(value, protocolBundle.propertyDescriptors);

        protocolBundle.cloudSyncEngine.saveSettingsToDevice(DeviceConnectionInternal.this, device, new SettingCallback() {
          @Override public void onSuccess(Object value) {
            // The state is normally already CONNECTED here, so this only matters if it changed
            // during the sync.
            changeState(CONNECTED);
            protocolBundle.cloudSyncEngine.updateStatus(DeviceConnectionInternal.this);
            for (DeviceConnectionCallback callback : deviceConnectionCallbacks) {
              try {
                callback.onConnected();
              } catch (Exception e) {
                L.e("Connection callback throw an error on connected", e);
              }
            }
          }

          @Override public void onFailure(DeviceConnectionException exception) {
            changeState(DISCONNECTED);
            callOnConnectionFailed(exception);
            close();
          }
        });
      }

      @Override public void onFailure(DeviceConnectionException exception) {
        changeState(DISCONNECTED);
        callOnConnectionFailed(exception);
        close();
      }
    });
  }

  /**
   * Keeps a descriptor when the device version compares equal to or later than its availableFrom
   * and the protocol reports the property as available. A descriptor whose availableFrom is later
   * than the device's version is dropped, and the setting then counts as unsupported.
   */
  private Map<SettingId, PropertyDescriptor> filterDescriptors(Version deviceVersion,
      List<PropertyDescriptor> propertyDescriptors) {
    Map<SettingId, PropertyDescriptor> result = new HashMap<>();
    for (PropertyDescriptor descriptor : propertyDescriptors) {
      if (deviceVersion.compareTo(descriptor.availableFrom) >= 0
          && protocolBundle.protocol.isAvailable(descriptor.propertyId)) {
        result.put(descriptor.id, descriptor);
      }
    }
    return result;
  }

  /**
   * Reads the settings one at a time in the collection's order and returns every value it obtained
   * in one map.
   */
  public void readSettings(Collection<SettingId> settings, SettingCallback<Map<SettingId, Object>> callback) {
    if (!isConnected()) {
      callback.onFailure(new NotConnectedException(configurableDevice));
    } else {
      // The copy keeps the caller's collection untouched while it is polled. A duplicate id is
      // read twice and the later value wins in the map.
      final Queue<SettingId> settingsToRead = new LinkedList<>(settings);
      final Map<SettingId, Object> values = new HashMap<>();
      readSettingFromQueue(settingsToRead, values, callback);
    }
  }

  /**
   * Each read's callback starts the next one, so only one setting read is queued at a time.
   * Settings that are unavailable or fail to read are skipped, and a lost connection ends early
   * with success. The result can therefore lack keys, and callers must check for missing entries.
   */
  private void readSettingFromQueue(final Queue<SettingId> queue, final Map<SettingId, Object> values,
      final SettingCallback<Map<SettingId, Object>> callback) {

    if (!isConnected()) {
      callback.onSuccess(values);
      return;
    }

    if (queue.isEmpty()) {
      callback.onSuccess(values);
    } else {
      final SettingId settingId = queue.poll();
      if (!isSettingAvailable(settingId)) {
        L.d("Setting " + settingId + " is not available on this device.");
        // Skipping recurses synchronously, so stack depth grows with each unavailable setting in a
        // row.
        readSettingFromQueue(queue, values, callback);
      }
      else {
        readSetting(settingId, new SettingCallback<Object>() {
          @Override public void onSuccess(Object value) {
            values.put(settingId, value);
            readSettingFromQueue(queue, values, callback);
          }

          @Override public void onFailure(DeviceConnectionException exception) {
            L.e("Unable to read setting: " + settingId, exception);
            readSettingFromQueue(queue, values, callback);
          }
        });
      }
    }
  }

  /**
   * Operations added while the state is not CONNECTED stay queued until clearQueue fails them.
   */
  private synchronized void enqueue(Operation operation) {
    Preconditions.checkNotNull(operation, "Operation cannot be null");
    operationQueue.add(operation);

    // operation at first position, not executed yet
    if (operationQueue.size() == 1 && isConnected()) {
      processNextOperation();
    }
  }

  /**
   * Peeks rather than polls, leaving the operation at the head while it runs. Execution is posted,
   * so it never runs inside the caller's stack.
   */
  private synchronized void processNextOperation() {
    if (!operationQueue.isEmpty() && isConnected()) {
      if (!isUpdatingFirmware()) {
        final Operation operation = operationQueue.peek();
        Preconditions.checkNotNull(operation, "Non-empty queue cannot return null.");
        handler.post(new Runnable() {
          @Override public void run() {
            execute(operation);
          }
        });
      } else {
        L.d("processNextOperation() -> Stopping queue for DFU ");
      }
    }
  }

  /**
   * Removes the head that just finished and starts the next one, if any.
   */
  private synchronized void onOperationFinished() {
    operationQueue.poll();
    processNextOperation();
  }

  /**
   * Arms a timeout and passes the operation a Notification. done cancels the timeout and posts the
   * advance of the queue. failed, whether from the device or from the timeout, asks the retry
   * policy. A retry cancels the timeout and reruns execute after the policy delay, which arms a
   * fresh timeout. Giving up reports to the operation and then calls done, so the queue still
   * moves on.
   */
  private void execute(final Operation operation) {
    if (isConnected()) {
      final TimeoutRunnable timeoutHandler = new TimeoutRunnable();
      final RetryPolicy retryPolicy = operation.getRetryPolicy();
      Operation.Notification notification = new Operation.Notification() {
        @Override public void done() {
          handler.removeCallbacks(timeoutHandler);
          handler.post(new Runnable() {
            @Override public void run() {
              onOperationFinished();
            }
          });
        }

        @Override public void failed(final DeviceConnectionException e) {
          if (retryPolicy.shouldTryAgain(e) && isConnected()) {
            L.w("Operation failed with " + e.getClass().getSimpleName() + ": " + e.getMessage() +
                " Retrying.");
            handler.removeCallbacks(timeoutHandler);
            // The connection can drop during the delay, so it is checked again before the rerun.
            handler.postDelayed(new Runnable() {
              @Override public void run() {
                if (isConnected()) {
                  execute(operation);
                } else {
                  operation.onFailure(e);
                }
              }
            }, retryPolicy.getDelayMs());
          } else {
            operation.onFailure(e);
            done();
          }
        }
      };
      timeoutHandler.notification = notification;
      handler.postDelayed(timeoutHandler, retryPolicy.getTimeoutMs());
      // protocolBundle is set whenever the state is CONNECTED, because detection happens before
      // any operation can run.
      operation.execute(protocolBundle.protocol, notification);
    }
  }

  /**
   * Reads raw bytes with DefaultRetryPolicy. done only posts the queue advance, so the caller's
   * onSuccess runs before the next operation starts.
   */
  public void readProperty(final PropertyId property, final Protocol.ReadCallback callback) {
    enqueue(new Operation() {
      @Override public void onFailure(DeviceConnectionException exception) {
        callback.onFailure(exception);
      }

      @Override public void execute(final Protocol protocol, final Notification notification) {
        if (blueRock != null && isConnected()) {
          protocol.readProperty(blueRock, property, new Protocol.ReadCallback() {
            @Override public void onSuccess(byte[] data) {
              notification.done();
              callback.onSuccess(data);
            }

            @Override public void onFailure(DeviceConnectionException exception) {
              notification.failed(exception);
            }
          });
        } else {
          callback.onFailure(new NotConnectedException(configurableDevice));
        }
      }

      @Override public RetryPolicy getRetryPolicy() {
        return new DefaultRetryPolicy();
      }
    });
  }

  /**
   * Writes raw bytes with DefaultRetryPolicy. The success callback fires only after the protocol
   * confirms the write.
   */
  public void writeProperty(final PropertyId property, final byte[] data, final Protocol.WriteCallback callback) {
    enqueue(new Operation() {
      @Override public void onFailure(DeviceConnectionException exception) {
        callback.onFailure(exception);
      }

      @Override public void execute(Protocol protocol, final Notification notification) {
        if (blueRock != null && isConnected()) {
          protocol.writeProperty(blueRock, property, data, new Protocol.WriteCallback() {
            @Override public void onSuccess() {
              notification.done();
              callback.onSuccess();
            }

            @Override public void onFailure(DeviceConnectionException exception) {
              notification.failed(exception);
            }
          });
        } else {
          callback.onFailure(new NotConnectedException(configurableDevice));
        }
      }

      @Override public RetryPolicy getRetryPolicy() {
        return new DefaultRetryPolicy();
      }
    });
  }

  /**
   * The first registration for a setting creates its aggregate and attaches the single device
   * listener, which decodes bytes through the descriptor's converter. Later registrations only
   * join the aggregate.
   */
  public <T> void registerSettingNotification(SettingId settingId, SettingCallback<T> callback) {
    AggregatedSettingCallback<T> aggregatedSettingCallbacks = notifyCallbacks.get(settingId);
    if (aggregatedSettingCallbacks == null) {
      aggregatedSettingCallbacks = new AggregatedSettingCallback<>();

      final PropertyDescriptor descriptor = propertyDescriptors.get(settingId);
      // Only a supported setting gets an aggregate, so every registration for an unsupported one
      // fails.
      if (descriptor == null) {
        callback.onFailure(new UnsupportedSettingException(settingId));
        return;
      }
      // The aggregate is stored before the listener is attached, so a registration that follows
      // finds it and does not attach a second listener.
      notifyCallbacks.put(settingId, aggregatedSettingCallbacks);

      protocolBundle.protocol.setPropertyListener(blueRock, descriptor.propertyId,
          wrapCallback(descriptor, aggregatedSettingCallbacks));
    }

    aggregatedSettingCallbacks.registerCallback(callback);
  }

  public <T> void unregisterSettingNotification(SettingId settingId, SettingCallback<T> callback) {
    AggregatedSettingCallback<T> aggregatedSettingCallbacks = notifyCallbacks.get(settingId);
    if (aggregatedSettingCallbacks != null) {
      aggregatedSettingCallbacks.unregisterCallback(callback);
      // The device listener is removed only after the last callback for that setting is
      // unregistered; the next registration attaches it again.
      if (aggregatedSettingCallbacks.isEmpty()) {
        notifyCallbacks.remove(settingId);
        PropertyDescriptor descriptor = propertyDescriptors.get(settingId);
        // The descriptor map may have been replaced by filtering since registration, so the lookup
        // can miss.
        if (descriptor == null) {
          callback.onFailure(new UnsupportedSettingException(settingId));
        } else {
          protocolBundle.protocol.removePropertyListener(blueRock, descriptor.propertyId);
        }
      }
    }
  }

  /**
   * Converter exceptions, including those from malformed bytes, become failures instead of
   * escaping into the protocol's callback.
   */
  private <T> Protocol.ReadCallback wrapCallback(final PropertyDescriptor<T> descriptor,
      final SettingCallback<T> callback) {
    return new Protocol.ReadCallback() {
      @Override public void onSuccess(byte[] data) {
        try {
          T value = descriptor.converter.fromBytes(data);
          callback.onSuccess(value);
        } catch (Exception e) {
          callback.onFailure(new DeviceConnectionException(e));
        }
      }

      @Override public void onFailure(DeviceConnectionException exception) {
        callback.onFailure(exception);
      }
    };
  }

  /**
   * When connected, the setting is resolved in this order: unsupported fails, a custom read
   * handler takes over, and otherwise the property is read through the queue and decoded by the
   * converter.
   */
  public <T> void readSetting(SettingId settingId, final SettingCallback<T> callback) {
    if (state == UPDATING_FIRMWARE || state == CONNECTING) {
      return;
    } else if (state != CONNECTED) {
      callback.onFailure(new NotConnectedException(configurableDevice));
    } else {
      final PropertyDescriptor descriptor = propertyDescriptors.get(settingId);
      if (descriptor == null) {
        callback.onFailure(new UnsupportedSettingException(settingId));
      } else if (descriptor.customReadHandler != null) {
        descriptor.customReadHandler.read(this, descriptor, callback);
      } else {
        readProperty(descriptor.propertyId, wrapCallback(descriptor, callback));
      }
    }
  }

  /**
   * A custom write handler receives the raw value, so this class does not check it with the
   * converter. Otherwise the write goes through validation and conversion.
   */
  public <T> void writeSetting(SettingId settingId, final T value, final SettingCallback<T> callback) {
    if (state != CONNECTED) {
      callback.onFailure(new NotConnectedException(configurableDevice));
    } else {
      final PropertyDescriptor descriptor = propertyDescriptors.get(settingId);
      if (descriptor == null) {
        callback.onFailure(new UnsupportedSettingException(settingId));
      } else if (descriptor.customWriteHandler != null) {
        descriptor.customWriteHandler.write(this, descriptor, value, new CustomWriteHandler.CustomWriteHandlerCallback() {
          @Override public void onSuccess() {
            callback.onSuccess(value);
          }

          @Override public void onFailure(DeviceConnectionException exception) {
            callback.onFailure(exception);
          }
        });
      } else {
        checkIfSettingWriteNeedsPreviousValue(descriptor, value, callback);
      }
    }
  }

  /**
   * When the descriptor requires it, the current bytes are read first and handed to the converter.
   * The read and the write are separate queue entries, so operations enqueued in between can run
   * between them.
   */
  private <T> void checkIfSettingWriteNeedsPreviousValue(final PropertyDescriptor<T> descriptor,
      final T value, final SettingCallback<T> callback) {
    if (descriptor.requiresPreviousValue) {
      readProperty(descriptor.propertyId, new Protocol.ReadCallback() {
        @Override public void onSuccess(byte[] prevData) {
          writeSettingInternal(descriptor, prevData, value, callback);
        }

        @Override public void onFailure(DeviceConnectionException exception) {
          callback.onFailure(exception);
        }
      });
    } else {
      writeSettingInternal(descriptor, null, value, callback);
    }
  }

  /**
   * No write is issued when the value is invalid, or when the converter returns null or throws.
   * Validation happens only here, after any previous-value read.
   */
  private <T> void writeSettingInternal(PropertyDescriptor<T> descriptor, byte[] prevValue,
      final T value, final SettingCallback<T> callback) {
    Preconditions.checkNotNull(descriptor.propertyId, "Property ID cannot be null for setting " + descriptor.id);
    if (!descriptor.converter.isValid(value)) {
      callback.onFailure(new InvalidSettingValueException(descriptor.id, value));
    } else {
      try {
        byte[] data = descriptor.converter.toBytes(prevValue, value);
        if (data == null) {
          callback.onFailure(new DeviceConnectionException("Converter returned null for setting " + descriptor.id));
        } else {
          writeProperty(descriptor.propertyId, data, new Protocol.WriteCallback() {
            @Override public void onSuccess() {
              callback.onSuccess(value);
            }

            @Override public void onFailure(DeviceConnectionException exception) {
              callback.onFailure(exception);
            }
          });
        }
      } catch (Exception e) {
        callback.onFailure(new DeviceConnectionException(
            "Converter exception for setting " + descriptor.id + ": " + prevValue + ",  " + value, e));
      }
    }
  }

  /**
   * Checks the current descriptor map. It returns false before a connection completes and for
   * settings dropped by the version filter.
   */
  public <T> boolean isSettingAvailable(SettingId<T> settingId) {
    return propertyDescriptors.containsKey(settingId);
  }

  /**
   * Reads the firmware versions, then hands them to the updater.
   */
  public void updateDevice(final DeviceConnection.FirmwareUpdateCallback callback) {
    if (isConnected()) {
      readFirmwareSettings(new ReadFirmwareCallback() {
        @Override public void onSuccess(DeviceFirmware params) {
          startFirmwareUpdater(params, callback);
        }

        @Override public void onFailure(DeviceConnectionException e) {
          callback.onFailure(e);
        }
      });
    } else {
      callback.onFailure(new DeviceConnectionException("There is no connection to device established."));
    }
  }

  /**
   * Enqueued so that operations already pending finish first. DfuRetryPolicy applies to this
   * entry, and the updater's result leaves the state DISCONNECTED either way.
   */
  private void startFirmwareUpdater(final DeviceFirmware currentBeaconFirmware, final DeviceConnection.FirmwareUpdateCallback callback) {
    if (protocolBundle.firmwareUpdater != null) {
      enqueue(new Operation() {
        @Override public void execute(Protocol protocol, Notification notification) {
          // The state changes before done, so the posted processNextOperation finds the state is
          // not CONNECTED and starts nothing while the updater uses the link.
          changeState(UPDATING_FIRMWARE);
          notification.done();
          protocolBundle.firmwareUpdater.updateFirmware(DeviceConnectionInternal.this, currentBeaconFirmware, new DeviceConnection.FirmwareUpdateCallback() {
            @Override public void onSuccess() {
              changeState(DISCONNECTED);
              callback.onSuccess();
            }

            @Override public void onProgress(float progress, String message) {
              callback.onProgress(progress, message);
            }

            @Override public void onFailure(DeviceConnectionException e) {
              changeState(DISCONNECTED);
              callback.onFailure(e);
            }
          });
        }

        @Override public void onFailure(DeviceConnectionException e) {
          callback.onFailure(e);
        }

        @Override public RetryPolicy getRetryPolicy() {
          return new DfuRetryPolicy();
        }
      });
    } else {
      callback.onFailure(new DeviceConnectionException("Update not supported"));
    }
  }

  /**
   * Reads the firmware versions and asks the updater whether a newer firmware exists. Errors
   * arrive through onError.
   */
  public void checkForFirmwareUpdate(final DeviceConnection.CheckFirmwareCallback callback) {
    if (isConnected()) {
      readFirmwareSettings(new ReadFirmwareCallback() {
        @Override public void onSuccess(DeviceFirmware params) {
          if (protocolBundle.firmwareUpdater != null) {
            protocolBundle.firmwareUpdater.checkFirmware(configurableDevice.deviceId, params, callback);
          } else {
            callback.onError(new DeviceConnectionException("Update not supported"));
          }
        }

        @Override public void onFailure(DeviceConnectionException e) {
          callback.onError(e);
        }
      });
    } else {
      callback.onError(new DeviceConnectionException("There is no connection to device established."));
    }
  }

  /**
   * A missing application version is a failure. A missing bootloader version gives an empty
   * bootloader string, and the hardware version can be null because readSettings skips failed
   * reads. The casts rely on each setting's converter producing Version or String.
   */
  private void readFirmwareSettings(final ReadFirmwareCallback callback) {
    readSettings(Arrays.asList(SettingId.HARDWARE_VERSION, SettingId.BOOTLOADER_VERSION, SettingId.APPLICATION_VERSION), new SettingCallback<Map<SettingId, Object>>() {
      @Override
      public void onSuccess(Map<SettingId, Object> value) {
        Version currentApp = (Version) value.get(SettingId.APPLICATION_VERSION);
        Version currentBootloader = (Version) value.get(SettingId.BOOTLOADER_VERSION);
        String currentHardware = (String) value.get(SettingId.HARDWARE_VERSION);
        if (currentApp == null) {
          callback.onFailure(new DeviceConnectionException("Unable to read firmware settings: missing application version"));
        } else if (currentBootloader == null) {
          callback.onSuccess(new DeviceFirmware(currentApp.toString(), currentHardware, ""));
        } else if (currentBootloader == null) {
          callback.onFailure(new DeviceConnectionException("Unable to read firmware settings: missing bootloader version"));
        } else { // all settings valid
          callback.onSuccess(
              new DeviceFirmware(currentApp.toString(), currentHardware, currentBootloader.toString())
          );
        }
      }

      @Override
      public void onFailure(DeviceConnectionException exception) {
        callback.onFailure(exception);
      }

    });
  }

  /**
   * Reads signal strength from BlueRock directly, not through the protocol, but still waits its
   * turn in the queue.
   */
  public void readRssi(final SettingCallback<Integer> callback) {
    if (blueRock != null && !blueRock.isConnected()) {
      callback.onFailure(new NotConnectedException(configurableDevice));
    } else {
      enqueue(new Operation() {
        @Override
        public void execute(final Protocol protocol, final Notification notification) {
          blueRock.readRemoteRssi(new BlueRock.RssiCallback() {
            @Override public void onSuccess(int rssi) {
              callback.onSuccess(rssi);
              notification.done();
            }

            @Override public void onFailure() {
              notification.failed(new DeviceConnectionException("Unable to read RSSI"));
            }
          });
        }

        @Override public void onFailure(DeviceConnectionException exception) {
          callback.onFailure(exception);
        }

        @Override public RetryPolicy getRetryPolicy() {
          return new DefaultRetryPolicy();
        }
      });
    }
  }

  /**
   * Posted, so it runs on the handler thread after work already posted there. Nulling the field
   * makes later queued reads and writes report NotConnectedException.
   */
  public void close() {
    handler.post(new Runnable() {
      @Override public void run() {
        if (blueRock != null) {
          blueRock.close();
        }
        blueRock = null;
      }
    });
  }

  /**
   * Each user of this connection should call this once and pair it with linkRemoved.
   */
  public void linkAdded() {
    referenceCounter++;
  }

  public void linkRemoved() {
    // Closes only when the count reaches exactly zero. Extra removals push it below zero without
    // closing again.
    referenceCounter--;
    if (referenceCounter == 0) {
      close();
    }
  }

  /**
   * Receives the firmware versions gathered by readFirmwareSettings.
   */
  protected interface ReadFirmwareCallback {
    void onSuccess(DeviceFirmware params);

    void onFailure(DeviceConnectionException e);
  }

  /**
   * Its notification is set after construction but before the runnable is posted, so run always
   * has it. A timeout goes through failed and the retry policy like any other error.
   */
  private static class TimeoutRunnable implements Runnable {
    Operation.Notification notification;

    @Override
    public void run() {
      notification.failed(new TimeoutOperationException());
    }
  }

}
