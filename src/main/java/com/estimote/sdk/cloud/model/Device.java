/*
 * Mirrors the cloud's JSON for one device field for field, so Gson maps it both ways. The same
 * Settings shape serves pendingSettings, which the cloud holds for the device, and
 * status.settings, which the device reports; boxed types let an unset value stay null and be left
 * out of a partial update.
 */
package com.estimote.sdk.cloud.model;

import com.estimote.sdk.connection.internal.protocols.nearables.NearableMode;
import com.estimote.sdk.nfc.EstimoteNdefRecord;

import java.util.List;
import java.util.UUID;

/**
 * The cloud's record of one device. Fields left null are not sent, so a record with only some
 * fields set changes only those fields in the cloud.
 */
public class Device {

  /**
   * Becomes the path segment of a synchronize request, so it must be set before sending.
   */
  public String identifier;
  public String color;
  public String formFactor;
  /**
   * Hex key the device authenticates with.
   */
  public String authKey;
  public Shadow shadow;
  /**
   * Settings waiting in the cloud to be written to the device.
   */
  public Settings pendingSettings;
  /**
   * What the device reported last.
   */
  public Status status;

  public static class Shadow {
    public String name;
    public List<String> tags;
    public Location location;
    public IndoorLocation indoorLocation;
  }

  /**
   * latitude and longitude are primitives, so a sent Location always carries both, as 0.0 when
   * unset; only accuracy can be left out.
   */
  public static class Location {
    public double latitude;
    public double longitude;
    public Double accuracy;
  }

  public static class IndoorLocation {
    public String id;
    public String name;
  }

  /**
   * Holds what the device reported; CloudSyncEngine.updateStatus sends a record carrying only this
   * and the identifier.
   */
  public static class Status {
    public String firmware;
    public Settings settings;
  }

  public static class Settings {
    public Advertisers advertisers;
    public GeneralSettings generalSettings;
  }

  /**
   * Each list holds advertisers of one kind, each entry carrying its own index.
   */
  public static class Advertisers {
    public List<BeaconAdvertiser> iBeacon;
    public List<EddystoneUidAdvertiser> eddystoneUid;
    public List<EddystoneUrlAdvertiser> eddystoneUrl;
    public List<EddystoneEidAdvertiser> eddystoneEid;
    public List<Advertiser> eddystoneTelemetry;
    public List<Advertiser> estimoteTelemetry;
    public List<Advertiser> estimoteLocation;
    public List<Advertiser> connectivity;
    public List<NearableAdvertiser> nearable;
    public List<GenericAdvertiser> generic;
  }

  /**
   * Every field is boxed so an advertiser entry can change only the values it sets.
   */
  public static class Advertiser {
    public Integer index;
    public Boolean enabled;
    public Integer interval;
    public Integer power;
  }

  public static class BeaconAdvertiser extends Advertiser {
    public UUID uuid;
    public Integer major;
    public Integer minor;
    public Boolean nonStrictMode;
    public Security security;
  }

  public static class Security {
    public Boolean enabled;
    public Integer intervalScaler;
  }

  public static class EddystoneUidAdvertiser extends Advertiser {
    public String namespace;
    public String instance;
  }

  public static class EddystoneUrlAdvertiser extends Advertiser {
    public String url;
  }

  public static class EddystoneEidAdvertiser extends Advertiser {
    public Integer intervalScaler;
    public String identityKey;
  }

  public static class NearableAdvertiser extends Advertiser {
    public NearableMode broadcastingScheme;
    public UUID uuid;
    public Integer major;
    public Integer minor;
    public String eddystoneUrl;
  }

  public static class GenericAdvertiser extends Advertiser {
    /**
     * Advertised bytes as hex.
     */
    public String payload;
  }

  /**
   * Device-wide settings outside any advertiser; as elsewhere, null fields are left out.
   */
  public static class GeneralSettings {
    public Boolean motionDetection;
    public Boolean darkToSleepEnabled;
    public Float darkToSleepThreshold;
    public ConditionalBroadcasting conditionalBroadcasting;
    public Boolean flipToSleepEnabled;
    public Boolean motionOnlyEnabled;
    public Boolean smartPowerModeEnabled;
    public Float temperatureOffset;
    public Boolean eddystoneConfigurationServiceEnabled;
    public List<NdefRecord> nfcRecords;
  }

  /**
   * One NFC record as a type and its data in text form.
   */
  public static class NdefRecord {
    public EstimoteNdefRecord.RecordType type;
    public String data;
  }
}
