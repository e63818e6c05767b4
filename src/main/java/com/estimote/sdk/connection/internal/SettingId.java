/*
 * Names each device setting as a typed constant, so the connection's read and write calls and the
 * setting builders carry the value type T at compile time. The constructor is private, so these
 * constants are the only instances. equals and hashCode are not overridden, so two ids match only
 * when they are the same constant, which maps keyed by SettingId, such as
 * CloudSettingsMapping.settingsMap, depend on. The name, which each constant sets to its own field
 * name, is used only by toString, where it shows up in exception messages.
 */
package com.estimote.sdk.connection.internal;

import android.location.Location;

import com.estimote.sdk.cloud.model.ConditionalBroadcasting;
import com.estimote.sdk.connection.internal.protocols.nearables.NearableMode;
import com.estimote.sdk.connection.settings.Version;
import com.estimote.sdk.nfc.EstimoteNdefMessage;

import java.util.Set;
import java.util.UUID;

/**
 * Identifies one setting of a device; T is the type of its value.
 */
public final class SettingId<T> {

  /**
   * CloudSyncEngine casts the value read for APPLICATION_VERSION to Version, so a reader must
   * return that type; HARDWARE_VERSION is a plain String.
   */
  public static final SettingId<Version> APPLICATION_VERSION = new SettingId<>("APPLICATION_VERSION");
  public static final SettingId<Version> BOOTLOADER_VERSION = new SettingId<>("BOOTLOADER_VERSION");
  public static final SettingId<String> HARDWARE_VERSION = new SettingId<>("HARDWARE_VERSION");
  /**
   * Same String type as the cloud record's color and formFactor.
   */
  public static final SettingId<String> COLOR = new SettingId<>("COLOR");
  public static final SettingId<String> FORM_FACTOR = new SettingId<>("FORM_FACTOR");
  public static final SettingId<String> NAME = new SettingId<>("NAME");
  /**
   * A Set, while the record's shadow keeps tags as a List, so order and duplicates have no place
   * in this type.
   */
  public static final SettingId<Set<String>> TAGS = new SettingId<>("TAGS");
  /**
   * Uses the platform's android.location.Location, not the record's Device.Location.
   */
  public static final SettingId<Location> GEO_LOCATION = new SettingId<>("GEO_LOCATION");
  public static final SettingId<String> INDOOR_LOCATION_ID = new SettingId<>("INDOOR_LOCATION_ID");
  public static final SettingId<String> INDOOR_LOCATION_NAME = new SettingId<>("INDOOR_LOCATION_NAME");
  /**
   * The Integer and Boolean types here match the boxed fields of Device.BeaconAdvertiser, and
   * IBEACON_UUID shares its java.util.UUID type.
   */
  public static final SettingId<Boolean> IBEACON_ENABLE = new SettingId<>("IBEACON_ENABLE");
  public static final SettingId<UUID> IBEACON_UUID = new SettingId<>("IBEACON_UUID");
  public static final SettingId<Integer> IBEACON_MAJOR = new SettingId<>("IBEACON_MAJOR");
  public static final SettingId<Integer> IBEACON_MINOR = new SettingId<>("IBEACON_MINOR");
  public static final SettingId<Boolean> IBEACON_NON_STRICT_MODE = new SettingId<>("IBEACON_NON_STRICT_MODE");
  public static final SettingId<Integer> IBEACON_ADVERTISING_INTERVAL = new SettingId<>("IBEACON_ADVERTISING_INTERVAL");
  public static final SettingId<Integer> IBEACON_TX_POWER = new SettingId<>("IBEACON_TX_POWER");
  public static final SettingId<Boolean> IBEACON_SECURE_UUID_ENABLE = new SettingId<>("IBEACON_SECURE_UUID_ENABLE");
  public static final SettingId<Integer> IBEACON_SECURE_UUID_ROTATION_PERIOD_SCALER = new SettingId<>("IBEACON_SECURE_UUID_ROTATION_PERIOD_SCALER");
  /**
   * Identifier parts are Strings, like the namespace and instance fields of
   * Device.EddystoneUidAdvertiser.
   */
  public static final SettingId<Boolean> EDDYSTONE_UID_ENABLE = new SettingId<>("EDDYSTONE_UID_ENABLE");
  public static final SettingId<String> EDDYSTONE_UID_INSTANCE_ID = new SettingId<>("EDDYSTONE_UID_INSTANCE_ID");
  public static final SettingId<String> EDDYSTONE_UID_NAMESPACE_ID = new SettingId<>("EDDYSTONE_UID_NAMESPACE_ID");
  public static final SettingId<Integer> EDDYSTONE_UID_ADVERTISING_INTERVAL = new SettingId<>("EDDYSTONE_UID_ADVERTISING_INTERVAL");
  public static final SettingId<Integer> EDDYSTONE_UID_TX_POWER = new SettingId<>("EDDYSTONE_UID_TX_POWER");
  public static final SettingId<Boolean> EDDYSTONE_URL_ENABLE = new SettingId<>("EDDYSTONE_URL_ENABLE");
  /**
   * A String, as is the url field of Device.EddystoneUrlAdvertiser.
   */
  public static final SettingId<String> EDDYSTONE_URL_DATA = new SettingId<>("EDDYSTONE_URL_DATA");
  public static final SettingId<Integer> EDDYSTONE_URL_ADVERTISING_INTERVAL = new SettingId<>("EDDYSTONE_URL_ADVERTISING_INTERVAL");
  public static final SettingId<Integer> EDDYSTONE_URL_TX_POWER = new SettingId<>("EDDYSTONE_URL_TX_POWER");
  public static final SettingId<Boolean> EDDYSTONE_EID_ENABLE = new SettingId<>("EDDYSTONE_EID_ENABLE");
  public static final SettingId<Integer> EDDYSTONE_EID_ADVERTISING_INTERVAL = new SettingId<>("EDDYSTONE_EID_ADVERTISING_INTERVAL");
  public static final SettingId<Integer> EDDYSTONE_EID_TX_POWER = new SettingId<>("EDDYSTONE_EID_TX_POWER");
  public static final SettingId<Integer> EDDYSTONE_EID_ROTATION_PERIOD_SCALER = new SettingId<>("EDDYSTONE_EID_ROTATION_PERIOD_SCALER");
  /**
   * A String, as identityKey is in Device.EddystoneEidAdvertiser.
   */
  public static final SettingId<String> EDDYSTONE_EID_IDENTITY_KEY = new SettingId<>("EDDYSTONE_EID_IDENTITY_KEY");
  public static final SettingId<Boolean> EDDYSTONE_TLM_ENABLE = new SettingId<>("EDDYSTONE_TLM_ENABLE");
  public static final SettingId<Integer> EDDYSTONE_TLM_ADVERTISING_INTERVAL = new SettingId<>("EDDYSTONE_TLM_ADVERTISING_INTERVAL");
  public static final SettingId<Integer> EDDYSTONE_TLM_TX_POWER = new SettingId<>("EDDYSTONE_TLM_TX_POWER");
  /**
   * Three fixed instances, 0 to 2, each with its own data, interval and power id, since an id
   * holds nothing but its name. The data is raw bytes, while Device.GenericAdvertiser holds its
   * payload as hex text.
   */
  public static final SettingId<byte[]> GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_DATA = new SettingId<>("GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_DATA");
  public static final SettingId<Integer> GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_INTERVAL = new SettingId<>("GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_INTERVAL");
  public static final SettingId<Integer> GENERIC_ADVERTISER_INSTANCE_0_TX_POWER = new SettingId<>("GENERIC_ADVERTISER_INSTANCE_0_TX_POWER");
  public static final SettingId<byte[]> GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_DATA = new SettingId<>("GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_DATA");
  public static final SettingId<Integer> GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_INTERVAL = new SettingId<>("GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_INTERVAL");
  public static final SettingId<Integer> GENERIC_ADVERTISER_INSTANCE_1_TX_POWER = new SettingId<>("GENERIC_ADVERTISER_INSTANCE_1_TX_POWER");
  public static final SettingId<byte[]> GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_DATA = new SettingId<>("GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_DATA");
  public static final SettingId<Integer> GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_INTERVAL = new SettingId<>("GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_INTERVAL");
  public static final SettingId<Integer> GENERIC_ADVERTISER_INSTANCE_2_TX_POWER = new SettingId<>("GENERIC_ADVERTISER_INSTANCE_2_TX_POWER");
  public static final SettingId<Integer> CONNECTIVITY_ADVERTISING_INTERVAL = new SettingId<>("CONNECTIVITY_ADVERTISING_INTERVAL");
  public static final SettingId<Integer> CONNECTIVITY_TX_POWER = new SettingId<>("CONNECTIVITY_TX_POWER");
  public static final SettingId<Boolean> TELEMETRY_EN = new SettingId<>("TELEMETRY_EN");
  public static final SettingId<Integer> TELEMETRY_ADVERTISING_INTERVAL = new SettingId<>("TELEMETRY_ADVERTISING_INTERVAL");
  public static final SettingId<Integer> TELEMETRY_TX_POWER = new SettingId<>("TELEMETRY_TX_POWER");
  public static final SettingId<Boolean> LOCATION_EN = new SettingId<>("LOCATION_EN");
  public static final SettingId<Integer> LOCATION_ADVERTISING_INTERVAL = new SettingId<>("LOCATION_ADVERTISING_INTERVAL");
  public static final SettingId<Integer> LOCATION_TX_POWER = new SettingId<>("LOCATION_TX_POWER");
  /**
   * Typed with NearableMode, the same enum as Device.NearableAdvertiser.broadcastingScheme.
   */
  public static final SettingId<NearableMode> NEARABLE_BROADCASTING_SCHEME = new SettingId<>("NEARABLE_BROADCASTING_SCHEME");
  public static final SettingId<Integer> NEARABLE_INTERVAL = new SettingId<>("NEARABLE_INTERVAL");
  public static final SettingId<Integer> NEARABLE_TX_POWER = new SettingId<>("NEARABLE_TX_POWER");
  public static final SettingId<UUID> NEARABLE_UUID = new SettingId<>("NEARABLE_UUID");
  public static final SettingId<Integer> NEARABLE_MAJOR = new SettingId<>("NEARABLE_MAJOR");
  public static final SettingId<Integer> NEARABLE_MINOR = new SettingId<>("NEARABLE_MINOR");
  public static final SettingId<String> NEARABLE_EDDYSTONE_URL = new SettingId<>("NEARABLE_EDDYSTONE_URL");
  /**
   * The ids from here to EDDYSTONE_CONFIGURATION_SERVICE_ENABLE have the same value types as the
   * like-named fields of Device.GeneralSettings, Float for the threshold and the offset.
   */
  public static final SettingId<Boolean> MOTION_DETECTION_ENABLE = new SettingId<>("MOTION_DETECTION_ENABLE");
  public static final SettingId<Boolean> DARK_TO_SLEEP_ENABLE = new SettingId<>("DARK_TO_SLEEP_ENABLE");
  public static final SettingId<Float> DARK_TO_SLEEP_THRESHOLD = new SettingId<>("DARK_TO_SLEEP_THRESHOLD");
  /**
   * Uses the same ConditionalBroadcasting enum as the cloud record.
   */
  public static final SettingId<ConditionalBroadcasting> CONDITIONAL_BROADCASTING = new SettingId<>("CONDITIONAL_BROADCASTING");
  public static final SettingId<Boolean> FLIP_TO_SLEEP_ENABLE = new SettingId<>("FLIP_TO_SLEEP_ENABLE");
  public static final SettingId<Boolean> MOTION_ONLY_ADVERTISING_ENABLE = new SettingId<>("MOTION_ONLY_ADVERTISING_ENABLE");
  public static final SettingId<Boolean> SMART_POWER_MODE_ENABLE = new SettingId<>("SMART_POWER_MODE_ENABLE");
  public static final SettingId<Float> TEMPERATURE_OFFSET = new SettingId<>("TEMPERATURE_OFFSET");
  public static final SettingId<Boolean> EDDYSTONE_CONFIGURATION_SERVICE_ENABLE = new SettingId<>("EDDYSTONE_CONFIGURATION_SERVICE_ENABLE");
  /**
   * One EstimoteNdefMessage, while the record keeps a List of NdefRecord entries.
   */
  public static final SettingId<EstimoteNdefMessage> NFC_DATA = new SettingId<>("NFC_DATA");

  /**
   * The text toString returns, the field's own name.
   */
  private final String name;

  /**
   * Private, so no ids exist beyond the constants above.
   */
  private SettingId(String name) {
    this.name = name;
  }

  /**
   * Gives the name, so exception messages read, for example, "Setting IBEACON_MINOR is not
   * supported by this device".
   */
  @Override public String toString() {
    return name;
  }
}
