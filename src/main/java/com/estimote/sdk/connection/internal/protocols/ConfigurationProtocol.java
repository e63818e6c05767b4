/*
 * Maps each SDK setting to a characteristic of one GATT service, and performs reads, writes and
 * notification listeners by looking that characteristic up in a map filled from discovered
 * services. The static table DESCRIPTORS pairs each setting with a property ID, a converter and a
 * version. Property IDs are UUIDs numbered from a template, and each setting's number comes from
 * its position in the table. Six boolean settings instead share the GENERAL_FLAGS property, each
 * owning one bit. processServices must run after each connection before any property is found, and
 * onDisconnected empties the map again.
 */
package com.estimote.sdk.connection.internal.protocols;

import static com.estimote.sdk.connection.internal.BasicTypesConverters.ADVERTISING_INTERVAL_CONVERTER;
import static com.estimote.sdk.connection.internal.BasicTypesConverters.AMBIENT_LIGHT_THRESHOLD;
import static com.estimote.sdk.connection.internal.BasicTypesConverters.BOOLEAN_CONVERTER;
import static com.estimote.sdk.connection.internal.BasicTypesConverters.DATA_CONVERTER;
import static com.estimote.sdk.connection.internal.BasicTypesConverters.IDENTITY_KEY_CONVERTER;
import static com.estimote.sdk.connection.internal.BasicTypesConverters.NFC_DATA_CONVERTER;
import static com.estimote.sdk.connection.internal.BasicTypesConverters.ROTATION_PERIOD;
import static com.estimote.sdk.connection.internal.BasicTypesConverters.STICKER_EDDYSTONE_URL_CONVERTER;
import static com.estimote.sdk.connection.internal.BasicTypesConverters.STRING_CONVERTER;
import static com.estimote.sdk.connection.internal.BasicTypesConverters.TEMPERATURE_OFFSET;
import static com.estimote.sdk.connection.internal.BasicTypesConverters.TRANSMIT_POWER;
import static com.estimote.sdk.connection.internal.BasicTypesConverters.UINT16_CONVERTER;
import static com.estimote.sdk.connection.internal.BasicTypesConverters.UUID_CONVERTER;
import static com.estimote.sdk.connection.internal.BasicTypesConverters.VERSION_CONVERTER;
import static com.estimote.sdk.connection.internal.BasicTypesConverters.VERSION_STRING_CONVERTER;
import static com.estimote.sdk.connection.internal.BasicTypesConverters.bitFlipConverter;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.estimote.sdk.cloud.model.ConditionalBroadcasting;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.DeviceProperty;
import com.estimote.sdk.connection.internal.SettingId;
import com.estimote.sdk.connection.internal.bluerock.BlueRock;
import com.estimote.sdk.connection.internal.bluerock.GattError;
import com.estimote.sdk.connection.internal.protocols.nearables.NearableMode;
import com.estimote.sdk.connection.settings.Version;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The plainest protocol: every setting is one characteristic of one configuration service. A read
 * is a characteristic read, a write a characteristic write, a listener its notifications.
 */
public class ConfigurationProtocol implements Protocol {

  /**
   * Number 0; processServices finds the configuration service by this UUID.
   */
  public static final UUID SERVICE_UUID = uuid(0);
  /**
   * The device's authentication challenge, and where the connection writes its answer.
   */
  public static final PropertyId AUTH_CHALLENGE = new PropertyId(uuid(1));
  public static final PropertyId AUTH_ANSWER = new PropertyId(uuid(2));
  /**
   * The general-settings flags, one bit each.
   */
  public static final PropertyId GENERAL_FLAGS = new PropertyId(uuid(3));

  private static final Version FIRST_VERSION = Version.fromString("1.0.0");
  private static final Version EID_VERSION = Version.fromString("4.9.0");

  /**
   * Wrapped unmodifiable once filled, so its order, which fixes every property UUID, cannot change
   * at run time.
   */
  public static final List<PropertyDescriptor> DESCRIPTORS;

  static {
    // Order matters here: each descriptor call numbers its property from the table's size before
    // the entry is added, so the first entry gets 16, the second 17 and the third 18. Inserting,
    // removing or moving an entry shifts the UUID of every entry after it.
    List<PropertyDescriptor> d = new ArrayList<>();
    d.add(descriptor(d, SettingId.APPLICATION_VERSION, VERSION_CONVERTER));
    d.add(descriptor(d, SettingId.BOOTLOADER_VERSION, VERSION_CONVERTER));
    d.add(descriptor(d, SettingId.HARDWARE_VERSION, VERSION_STRING_CONVERTER));

    d.add(descriptor(d, SettingId.IBEACON_ENABLE, BOOLEAN_CONVERTER));
    d.add(descriptor(d, SettingId.IBEACON_UUID, UUID_CONVERTER));
    d.add(descriptor(d, SettingId.IBEACON_MAJOR, UINT16_CONVERTER));
    d.add(descriptor(d, SettingId.IBEACON_MINOR, UINT16_CONVERTER));
    d.add(descriptor(d, SettingId.IBEACON_NON_STRICT_MODE, BOOLEAN_CONVERTER));
    d.add(descriptor(d, SettingId.IBEACON_ADVERTISING_INTERVAL, ADVERTISING_INTERVAL_CONVERTER));
    d.add(descriptor(d, SettingId.IBEACON_TX_POWER, TRANSMIT_POWER));
    d.add(descriptor(d, SettingId.IBEACON_SECURE_UUID_ENABLE, BOOLEAN_CONVERTER));
    d.add(descriptor(d, SettingId.IBEACON_SECURE_UUID_ROTATION_PERIOD_SCALER, ROTATION_PERIOD));

    d.add(descriptor(d, SettingId.EDDYSTONE_UID_ENABLE, BOOLEAN_CONVERTER));
    d.add(descriptor(d, SettingId.EDDYSTONE_UID_INSTANCE_ID, STRING_CONVERTER));
    d.add(descriptor(d, SettingId.EDDYSTONE_UID_NAMESPACE_ID, STRING_CONVERTER));
    d.add(descriptor(d, SettingId.EDDYSTONE_UID_ADVERTISING_INTERVAL, ADVERTISING_INTERVAL_CONVERTER));
    d.add(descriptor(d, SettingId.EDDYSTONE_UID_TX_POWER, TRANSMIT_POWER));
    d.add(descriptor(d, SettingId.EDDYSTONE_URL_ENABLE, BOOLEAN_CONVERTER));
    d.add(descriptor(d, SettingId.EDDYSTONE_URL_DATA, STRING_CONVERTER));
    d.add(descriptor(d, SettingId.EDDYSTONE_URL_ADVERTISING_INTERVAL, ADVERTISING_INTERVAL_CONVERTER));
    d.add(descriptor(d, SettingId.EDDYSTONE_URL_TX_POWER, TRANSMIT_POWER));
    d.add(descriptor(d, SettingId.EDDYSTONE_TLM_ENABLE, BOOLEAN_CONVERTER));
    d.add(descriptor(d, SettingId.EDDYSTONE_TLM_ADVERTISING_INTERVAL, ADVERTISING_INTERVAL_CONVERTER));
    d.add(descriptor(d, SettingId.EDDYSTONE_TLM_TX_POWER, TRANSMIT_POWER));
    // These five are built directly only to carry EID_VERSION instead of FIRST_VERSION;
    // property(d) still gives each the next number, 16 plus indexes 24 to 28.
    d.add(new PropertyDescriptor<>(SettingId.EDDYSTONE_EID_ENABLE, property(d), BOOLEAN_CONVERTER, EID_VERSION, false));
    d.add(new PropertyDescriptor<>(SettingId.EDDYSTONE_EID_ADVERTISING_INTERVAL, property(d), ADVERTISING_INTERVAL_CONVERTER, EID_VERSION, false));
    d.add(new PropertyDescriptor<>(SettingId.EDDYSTONE_EID_TX_POWER, property(d), TRANSMIT_POWER, EID_VERSION, false));
    d.add(new PropertyDescriptor<>(SettingId.EDDYSTONE_EID_ROTATION_PERIOD_SCALER, property(d), ROTATION_PERIOD, EID_VERSION, false));
    d.add(new PropertyDescriptor<>(SettingId.EDDYSTONE_EID_IDENTITY_KEY, property(d), IDENTITY_KEY_CONVERTER, EID_VERSION, false));

    d.add(descriptor(d, SettingId.GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_DATA, DATA_CONVERTER));
    d.add(descriptor(d, SettingId.GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_INTERVAL, ADVERTISING_INTERVAL_CONVERTER));
    d.add(descriptor(d, SettingId.GENERIC_ADVERTISER_INSTANCE_0_TX_POWER, TRANSMIT_POWER));
    d.add(descriptor(d, SettingId.GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_DATA, DATA_CONVERTER));
    d.add(descriptor(d, SettingId.GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_INTERVAL, ADVERTISING_INTERVAL_CONVERTER));
    d.add(descriptor(d, SettingId.GENERIC_ADVERTISER_INSTANCE_1_TX_POWER, TRANSMIT_POWER));
    d.add(descriptor(d, SettingId.GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_DATA, DATA_CONVERTER));
    d.add(descriptor(d, SettingId.GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_INTERVAL, ADVERTISING_INTERVAL_CONVERTER));
    d.add(descriptor(d, SettingId.GENERIC_ADVERTISER_INSTANCE_2_TX_POWER, TRANSMIT_POWER));

    d.add(descriptor(d, SettingId.CONNECTIVITY_ADVERTISING_INTERVAL, ADVERTISING_INTERVAL_CONVERTER));
    d.add(descriptor(d, SettingId.CONNECTIVITY_TX_POWER, TRANSMIT_POWER));
    d.add(descriptor(d, SettingId.TELEMETRY_EN, BOOLEAN_CONVERTER));
    d.add(descriptor(d, SettingId.TELEMETRY_ADVERTISING_INTERVAL, ADVERTISING_INTERVAL_CONVERTER));
    d.add(descriptor(d, SettingId.TELEMETRY_TX_POWER, TRANSMIT_POWER));
    d.add(descriptor(d, SettingId.LOCATION_EN, BOOLEAN_CONVERTER));
    d.add(descriptor(d, SettingId.LOCATION_ADVERTISING_INTERVAL, ADVERTISING_INTERVAL_CONVERTER));
    d.add(descriptor(d, SettingId.LOCATION_TX_POWER, TRANSMIT_POWER));

    d.add(descriptor(d, SettingId.NEARABLE_BROADCASTING_SCHEME, enumConverter(NearableMode.values())));
    d.add(descriptor(d, SettingId.NEARABLE_INTERVAL, ADVERTISING_INTERVAL_CONVERTER));
    d.add(descriptor(d, SettingId.NEARABLE_TX_POWER, TRANSMIT_POWER));
    d.add(descriptor(d, SettingId.NEARABLE_UUID, UUID_CONVERTER));
    d.add(descriptor(d, SettingId.NEARABLE_MAJOR, UINT16_CONVERTER));
    d.add(descriptor(d, SettingId.NEARABLE_MINOR, UINT16_CONVERTER));
    d.add(descriptor(d, SettingId.NEARABLE_EDDYSTONE_URL, STICKER_EDDYSTONE_URL_CONVERTER));

    // Flags take GENERAL_FLAGS, not a numbered property, yet each still adds an entry to the table
    // and so uses up a number: DARK_TO_SLEEP_THRESHOLD, at index 59 after the six flags, gets 16 +
    // 59 = 75, not 69.
    d.add(flag(SettingId.MOTION_DETECTION_ENABLE, 0));
    d.add(flag(SettingId.DARK_TO_SLEEP_ENABLE, 1));
    d.add(flag(SettingId.FLIP_TO_SLEEP_ENABLE, 2));
    d.add(flag(SettingId.MOTION_ONLY_ADVERTISING_ENABLE, 3));
    d.add(flag(SettingId.SMART_POWER_MODE_ENABLE, 4));
    d.add(flag(SettingId.EDDYSTONE_CONFIGURATION_SERVICE_ENABLE, 5));
    d.add(descriptor(d, SettingId.DARK_TO_SLEEP_THRESHOLD, AMBIENT_LIGHT_THRESHOLD));
    d.add(descriptor(d, SettingId.CONDITIONAL_BROADCASTING, enumConverter(ConditionalBroadcasting.values())));
    d.add(descriptor(d, SettingId.TEMPERATURE_OFFSET, TEMPERATURE_OFFSET));
    d.add(descriptor(d, SettingId.NFC_DATA, NFC_DATA_CONVERTER));
    DESCRIPTORS = Collections.unmodifiableList(d);
  }

  private static UUID uuid(int number) {
    // The number is written as at least three lowercase hex digits into the first group of the
    // template, so numbers 0 to 0xFFF fill it exactly; for example 75 becomes 04b.
    return UUID.fromString(String.format(Locale.US, "b9a50%03x-7f21-4c5e-9d6b-4e0c1f2a3b5c", number));
  }

  /**
   * A property of its own for the next descriptor of the table; numbers below 16 are kept for the
   * service and the shared properties.
   */
  private static PropertyId property(List<PropertyDescriptor> table) {
    return new PropertyId(uuid(16 + table.size()));
  }

  private static <T> PropertyDescriptor<T> descriptor(List<PropertyDescriptor> table, SettingId<T> id,
      DeviceProperty.Converter<T> converter) {
    return new PropertyDescriptor<>(id, property(table), converter, FIRST_VERSION, false);
  }

  private static PropertyDescriptor<Boolean> flag(SettingId<Boolean> id, int bit) {
    return new PropertyDescriptor<>(id, GENERAL_FLAGS, bitFlipConverter(bit), FIRST_VERSION, true);
  }

  /**
   * An enum stored as its ordinal in one byte, so the enum's order is the device's.
   */
  private static <E extends Enum<E>> DeviceProperty.Converter<E> enumConverter(final E[] values) {
    return new DeviceProperty.Converter<E>() {
      @Override public E fromBytes(byte[] bytes) {
        // The byte is read unsigned, so 0x80 indexes 128 rather than -128; a byte with no matching
        // constant throws ArrayIndexOutOfBoundsException, as does an empty array.
        return values[bytes[0] & 0xFF];
      }

      @Override public byte[] toBytes(byte[] prevBytes, E value) {
        // prevBytes is not used; the whole property is the ordinal.
        return new byte[]{(byte) value.ordinal()};
      }

      @Override public boolean isValid(E value) {
        return value != null;
      }

      @Override public String expectFormatMessage() {
        return "Value is not null";
      }
    };
  }

  /**
   * Characteristics of the configuration service keyed by UUID, the same UUIDs that property IDs
   * carry; filled by processServices and emptied on disconnect.
   */
  private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();

  @Override public boolean processServices(BlueRock blueRock, List<BluetoothGattService> services) {
    // Clearing first drops characteristics of an earlier discovery, so a refreshed link cannot
    // reach stale objects; if the service is absent, the map stays empty, false is returned and
    // every property is unavailable.
    characteristics.clear();
    for (BluetoothGattService service : services) {
      if (SERVICE_UUID.equals(service.getUuid())) {
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
          characteristics.put(characteristic.getUuid(), characteristic);
        }
        // Stops at the first service with the matching UUID.
        return true;
      }
    }
    return false;
  }

  /**
   * True only for characteristics of the configuration service found by the last processServices.
   */
  @Override public boolean isAvailable(PropertyId propertyId) {
    return characteristics.containsKey(propertyId.uuid);
  }

  @Override public void readProperty(BlueRock blueRock, PropertyId propertyId, final ReadCallback callback) {
    BluetoothGattCharacteristic characteristic = characteristics.get(propertyId.uuid);
    if (characteristic == null) {
      // An unknown property fails synchronously on the caller's thread without touching the link.
      callback.onFailure(missing(propertyId));
    } else {
      blueRock.readCharacteristic(characteristic, readCallback(callback));
    }
  }

  @Override public void writeProperty(BlueRock blueRock, PropertyId propertyId, byte[] data, final WriteCallback callback) {
    BluetoothGattCharacteristic characteristic = characteristics.get(propertyId.uuid);
    if (characteristic == null) {
      callback.onFailure(missing(propertyId));
    } else {
      blueRock.writeCharacteristic(characteristic, data, new BlueRock.CharacteristicCallback() {
        @Override public void onSuccess(byte[] value) {
          // The written bytes handed back by the link are not needed for a write result and are
          // dropped.
          callback.onSuccess();
        }

        @Override public void onFailure(GattError error, String description) {
          // Only the description is kept; the GattError kind is not passed on.
          callback.onFailure(new DeviceConnectionException(description));
        }
      });
    }
  }

  @Override public void setPropertyListener(BlueRock blueRock, PropertyId propertyId, ReadCallback callback) {
    BluetoothGattCharacteristic characteristic = characteristics.get(propertyId.uuid);
    if (characteristic == null) {
      // As with reads, a missing property fails at once and no listener is registered.
      callback.onFailure(missing(propertyId));
    } else {
      blueRock.enableNotifications(characteristic, readCallback(callback));
    }
  }

  @Override public void removePropertyListener(BlueRock blueRock, PropertyId propertyId) {
    BluetoothGattCharacteristic characteristic = characteristics.get(propertyId.uuid);
    // Removing a listener from an unknown property does nothing.
    if (characteristic != null) {
      blueRock.disableNotifications(characteristic);
    }
  }

  @Override public void onDisconnected(BlueRock blueRock) {
    // After this, every lookup fails until processServices runs on a new connection.
    characteristics.clear();
  }

  private static DeviceConnectionException missing(PropertyId propertyId) {
    return new DeviceConnectionException("Device has no property " + propertyId);
  }

  /**
   * Adapts link callbacks to protocol read callbacks for both one-off reads and notification
   * listeners; a listener adapted this way receives every notified value, and only a failure's
   * description is passed on.
   */
  private static BlueRock.CharacteristicCallback readCallback(final ReadCallback callback) {
    return new BlueRock.CharacteristicCallback() {
      @Override public void onSuccess(byte[] value) {
        callback.onSuccess(value);
      }

      @Override public void onFailure(GattError error, String description) {
        callback.onFailure(new DeviceConnectionException(description));
      }
    };
  }
}
