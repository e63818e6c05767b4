package com.estimote.sdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.estimote.sdk.connection.internal.SettingId;
import com.estimote.sdk.connection.internal.protocols.ConfigurationProtocol;
import com.estimote.sdk.connection.internal.protocols.FirmwareUpdater;
import com.estimote.sdk.connection.internal.protocols.PropertyDescriptor;
import com.estimote.sdk.connection.internal.protocols.PropertyId;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for a configurable beacon, a device that cannot be had here, built on Robolectric's GATT
 * shadows. It has a device information service, a configuration service (one characteristic per
 * property, starting as 16 zero bytes, the versions set) and a firmware update service. Robolectric
 * answers reads with a characteristic's value and stores writes; this class adds the device logic
 * by wrapping the app's GATT callback: it checks the authentication answer (HMAC-SHA256 of the
 * challenge under its key), keeps who subscribed to which characteristic, pushes changed values to
 * them, and installs a received firmware image, then restarts, dropping its links.
 */
public class BeaconStandIn {

  private static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
  private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  private static final int GATT_FAILURE = 257;

  public final BluetoothDevice device;
  /**
   * How many times a link has discovered the device's services.
   */
  public int discoveries;
  /**
   * A property whose reads the device leaves unanswered, or null.
   */
  public PropertyId unanswered;
  private final byte[] key;
  private final List<BluetoothGattService> services = new ArrayList<>();
  private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
  private final Map<BluetoothGatt, Set<UUID>> subscriptions = new HashMap<>();
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Signal strength starts at a fixed -60 and changes only through setRssi, whereas a real
   * device's reading varies with distance and radio conditions.
   */
  private int rssi = -60;
  private int imageSize;
  private ByteArrayOutputStream image;

  /**
   * @param key the key it authenticates with
   * @param configurable false for a device without the configuration service
   */
  public BeaconStandIn(String macAddress, String firmware, String hardware, byte[] key, boolean configurable) {
    this.key = key;
    this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
    services.add(service(DEVICE_INFORMATION_SERVICE));
    if (configurable) {
      BluetoothGattService configuration = service(ConfigurationProtocol.SERVICE_UUID);
      characteristic(configuration, ConfigurationProtocol.AUTH_CHALLENGE.uuid);
      characteristic(configuration, ConfigurationProtocol.AUTH_ANSWER.uuid);
      for (PropertyDescriptor descriptor : ConfigurationProtocol.DESCRIPTORS) {
        if (!characteristics.containsKey(descriptor.propertyId.uuid)) {
          characteristic(configuration, descriptor.propertyId.uuid);
        }
      }
      services.add(configuration);
      BluetoothGattService update = service(FirmwareUpdater.SERVICE_UUID);
      characteristic(update, FirmwareUpdater.CONTROL_UUID);
      characteristic(update, FirmwareUpdater.DATA_UUID);
      services.add(update);
      setVersions(firmware, hardware);
    }
    shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
      @Override public void onNewGattConnection(BluetoothGatt gatt) {
        attach(gatt);
      }
    });
  }

  public byte[] value(PropertyId property) {
    return characteristics.get(property.uuid).getValue();
  }

  public void setValue(PropertyId property, byte[] value) {
    characteristics.get(property.uuid).setValue(value);
  }

  /**
   * Changes the value and notifies every link subscribed to it.
   */
  public void push(PropertyId property, byte[] value) {
    BluetoothGattCharacteristic characteristic = characteristics.get(property.uuid);
    characteristic.setValue(value);
    for (Map.Entry<BluetoothGatt, Set<UUID>> subscription : subscriptions.entrySet()) {
      if (subscription.getValue().contains(property.uuid)) {
        shadowOf(subscription.getKey()).getGattCallback()
            .onCharacteristicChanged(subscription.getKey(), characteristic, value);
      }
    }
  }

  public void setRssi(int rssi) {
    this.rssi = rssi;
    for (BluetoothGatt gatt : subscriptions.keySet()) {
      shadowOf(gatt).setRssi(rssi);
    }
  }

  /**
   * The device drops every link, as on a restart.
   */
  public void dropLinks() {
    for (BluetoothGatt gatt : subscriptions.keySet()) {
      shadowOf(gatt).notifyDisconnection(device.getAddress());
    }
    subscriptions.clear();
  }

  private void setVersions(String firmware, String hardware) {
    setValue(property(SettingId.APPLICATION_VERSION), firmware.getBytes(StandardCharsets.US_ASCII));
    // The bootloader version is fixed at 1.2.0 whatever the constructor is given, whereas a real
    // device reports the bootloader it actually carries.
    setValue(property(SettingId.BOOTLOADER_VERSION), "1.2.0".getBytes(StandardCharsets.US_ASCII));
    setValue(property(SettingId.HARDWARE_VERSION), (hardware + "\0").getBytes(StandardCharsets.US_ASCII));
  }

  private static PropertyId property(SettingId id) {
    for (PropertyDescriptor descriptor : ConfigurationProtocol.DESCRIPTORS) {
      if (descriptor.id == id) {
        return descriptor.propertyId;
      }
    }
    throw new IllegalArgumentException("No property for " + id);
  }

  private static BluetoothGattService service(UUID uuid) {
    return new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
  }

  private void characteristic(BluetoothGattService service, UUID uuid) {
    BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    characteristic.setValue(new byte[16]);
    service.addCharacteristic(characteristic);
    characteristics.put(uuid, characteristic);
  }

  private void attach(final BluetoothGatt gatt) {
    final ShadowBluetoothGatt shadow = shadowOf(gatt);
    for (BluetoothGattService service : services) {
      shadow.addDiscoverableService(service);
      for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
        shadow.allowCharacteristicNotification(characteristic);
      }
    }
    shadow.setRssi(rssi);
    if (characteristics.containsKey(ConfigurationProtocol.AUTH_CHALLENGE.uuid)) {
      byte[] challenge = new byte[16];
      new SecureRandom().nextBytes(challenge);
      setValue(ConfigurationProtocol.AUTH_CHALLENGE, challenge);
    }
    shadow.setGattCallback(new DeviceLogic(shadow.getGattCallback()));
    subscriptions.put(gatt, new HashSet<UUID>());
    // A device answers a connection request later, not inside it.
    handler.post(new Runnable() {
      @Override public void run() {
        shadow.notifyConnection(device.getAddress());
      }
    });
  }

  private byte[] expectedAnswer() throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return mac.doFinal(value(ConfigurationProtocol.AUTH_CHALLENGE));
  }

  private void install() {
    byte[] received = image.toByteArray();
    int end = 0;
    // The new version is taken from the image's leading NUL-terminated text, and the rest of the
    // image is neither checked nor run; only the application version value changes before the
    // links drop.
    while (received[end] != 0) {
      end++;
    }
    setValue(property(SettingId.APPLICATION_VERSION), Arrays.copyOf(received, end));
    dropLinks();
  }

  /**
   * The device's side of one link: hands every event on to the app's callback, after the device
   * logic has seen it.
   */
  private class DeviceLogic extends BluetoothGattCallback {
    private final BluetoothGattCallback app;

    DeviceLogic(BluetoothGattCallback app) {
      this.app = app;
    }

    @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      app.onConnectionStateChange(gatt, status, newState);
    }

    @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      discoveries++;
      app.onServicesDiscovered(gatt, status);
    }

    @Override public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
        byte[] value, int status) {
      if (unanswered == null || !characteristic.getUuid().equals(unanswered.uuid)) {
        app.onCharacteristicRead(gatt, characteristic, value, status);
      }
    }

    @Override public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
        byte[] value) {
      app.onCharacteristicChanged(gatt, characteristic, value);
    }

    @Override public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
      app.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      UUID uuid = descriptor.getCharacteristic().getUuid();
      Set<UUID> subscribed = subscriptions.get(gatt);
      if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
        subscribed.add(uuid);
      } else {
        subscribed.remove(uuid);
      }
      app.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      UUID uuid = characteristic.getUuid();
      boolean imageComplete = false;
      if (uuid.equals(ConfigurationProtocol.AUTH_ANSWER.uuid)) {
        try {
          status = Arrays.equals(characteristic.getValue(), expectedAnswer()) ? status : GATT_FAILURE;
        } catch (Exception e) {
          status = GATT_FAILURE;
        }
      } else if (uuid.equals(FirmwareUpdater.CONTROL_UUID)) {
        imageSize = ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN).getInt();
        image = new ByteArrayOutputStream();
      } else if (uuid.equals(FirmwareUpdater.DATA_UUID)) {
        image.writeBytes(characteristic.getValue());
        imageComplete = image.size() >= imageSize;
      }
      app.onCharacteristicWrite(gatt, characteristic, status);
      if (imageComplete) {
        handler.post(new Runnable() {
          @Override public void run() {
            install();
          }
        });
      }
    }
  }
}
