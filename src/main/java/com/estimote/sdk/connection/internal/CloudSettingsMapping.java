/*
 * Translates between SettingId keys and fields of a cloud Device.Settings object: callers look up
 * settingsMap by id, then call read to pull a value out or write to put one in. Most entries are a
 * CompoundAccessor. It pairs an AdvertiserProvider, which picks one advertiser list inside
 * Device.Advertisers, with an AdvertizorAccessor, which reads or writes one field of the first
 * advertiser in that list. Generic advertiser entries locate an element by its index field
 * instead, general-setting entries go through settings.generalSettings, and the NFC entry converts
 * between stored records and an EstimoteNdefMessage. Writes build any missing intermediate objects
 * on the way down, while reads create nothing and expect every object on the path to be present.
 */
package com.estimote.sdk.connection.internal;

import com.estimote.sdk.cloud.model.ConditionalBroadcasting;
import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.connection.internal.protocols.nearables.NearableMode;
import com.estimote.sdk.nfc.EstimoteNdefMessage;
import com.estimote.sdk.nfc.EstimoteNdefRecord;
import com.estimote.sdk.nfc.internal.EstimoteNdefApplicationRecord;
import com.estimote.sdk.nfc.internal.EstimoteNdefUriRecord;
import com.estimote.sdk.repackaged.okio_v1_3_0.okio.ByteString;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds only static members; the static block below fills the map once, when the class is
 * initialized, so every entry exists before any caller can reach settingsMap.
 */
public class CloudSettingsMapping {


    /**
     * Keyed by setting id; LinkedHashMap keeps the order of the put calls in the static block, so
     * iterating the map visits the iBeacon settings first and NFC data last. A repeated put for
     * the same id would replace the earlier accessor rather than add a second one. Values take and
     * return plain Object, so the caller must pass exactly the type the chosen accessor casts to.
     */
    public static Map<SettingId, Accessor> settingsMap = new LinkedHashMap<>();

    /**
     * Each provider binds one list field of Device.Advertisers: get returns the current list,
     * which may be null; set installs a new list in its place; create makes an empty advertiser of
     * the right class for findAdvertiser to append. This one targets the iBeacon list, whose
     * elements carry the uuid, major, minor, non-strict and security fields mapped below. The
     * fields are raw-typed so any of them can be handed to a CompoundAccessor.
     */
    private static final AdvertiserProvider IBEACON_PROVIDER =
            new AdvertiserProvider<Device.BeaconAdvertiser>() {

                @Override
                public List<Device.BeaconAdvertiser> get(Device.Advertisers advs) {
                    return advs.iBeacon;
                }

                @Override
                public void set(Device.Advertisers advs, List<Device.BeaconAdvertiser> adv) {
                    advs.iBeacon = adv;
                }

                @Override
                public Device.BeaconAdvertiser create() {
                    return new Device.BeaconAdvertiser();
                }
            };

    /**
     * Targets the Eddystone UID list; its elements add the namespace and instance strings on top
     * of the shared advertiser fields.
     */
    private static final AdvertiserProvider EDDYSTONE_UID_PROVIDER =
            new AdvertiserProvider<Device.EddystoneUidAdvertiser>() {

                @Override
                public List<Device.EddystoneUidAdvertiser> get(Device.Advertisers advs) {
                    return advs.eddystoneUid;
                }

                @Override
                public void set(Device.Advertisers advs, List<Device.EddystoneUidAdvertiser> adv) {
                    advs.eddystoneUid = adv;
                }

                @Override
                public Device.EddystoneUidAdvertiser create() {
                    return new Device.EddystoneUidAdvertiser();
                }
            };

    /**
     * Targets the Eddystone URL list; its elements hold the url string read and written by
     * EDDYSTONE_URL_DATA.
     */
    private static final AdvertiserProvider EDDYSTONE_URL_PROVIDER =
            new AdvertiserProvider<Device.EddystoneUrlAdvertiser>() {

                @Override
                public List<Device.EddystoneUrlAdvertiser> get(Device.Advertisers advs) {
                    return advs.eddystoneUrl;
                }

                @Override
                public void set(Device.Advertisers advs, List<Device.EddystoneUrlAdvertiser> adv) {
                    advs.eddystoneUrl = adv;
                }

                @Override
                public Device.EddystoneUrlAdvertiser create() {
                    return new Device.EddystoneUrlAdvertiser();
                }
            };


    /**
     * Targets the Eddystone telemetry list; create makes a plain Device.Advertiser, so only the
     * enabled, interval and power fields shared by every advertiser are mapped for it.
     */
    private static final AdvertiserProvider EDDYSTONE_TLM_PROVIDER =
            new AdvertiserProvider<Device.Advertiser>() {

                @Override
                public List<Device.Advertiser> get(Device.Advertisers advs) {
                    return advs.eddystoneTelemetry;
                }

                @Override
                public void set(Device.Advertisers advs, List<Device.Advertiser> adv) {
                    advs.eddystoneTelemetry = adv;
                }

                @Override
                public Device.Advertiser create() {
                    return new Device.Advertiser();
                }
            };

    /**
     * Targets the Eddystone EID list; its elements hold the rotation period scaler and the
     * identity key.
     */
    private static final AdvertiserProvider EDDYSTONE_EID_PROVIDER =
            new AdvertiserProvider<Device.EddystoneEidAdvertiser>() {

                @Override
                public List<Device.EddystoneEidAdvertiser> get(Device.Advertisers advs) {
                    return advs.eddystoneEid;
                }

                @Override
                public void set(Device.Advertisers advs, List<Device.EddystoneEidAdvertiser> adv) {
                    advs.eddystoneEid = adv;
                }

                @Override
                public Device.EddystoneEidAdvertiser create() {
                    return new Device.EddystoneEidAdvertiser();
                }
            };

    /**
     * Targets the estimoteTelemetry list, again with plain Device.Advertiser elements and only the
     * shared fields mapped.
     */
    private static final AdvertiserProvider TELEMETRY_PROVIDER =
            new AdvertiserProvider<Device.Advertiser>() {

                @Override
                public List<Device.Advertiser> get(Device.Advertisers advs) {
                    return advs.estimoteTelemetry;
                }

                @Override
                public void set(Device.Advertisers advs, List<Device.Advertiser> adv) {
                    advs.estimoteTelemetry = adv;
                }

                @Override
                public Device.Advertiser create() {
                    return new Device.Advertiser();
                }
            };

    /**
     * Targets the estimoteLocation list; like telemetry, only enabled, interval and power are
     * mapped.
     */
    private static final AdvertiserProvider LOCATION_PROVIDER =
            new AdvertiserProvider<Device.Advertiser>() {

                @Override
                public List<Device.Advertiser> get(Device.Advertisers advs) {
                    return advs.estimoteLocation;
                }

                @Override
                public void set(Device.Advertisers advs, List<Device.Advertiser> adv) {
                    advs.estimoteLocation = adv;
                }

                @Override
                public Device.Advertiser create() {
                    return new Device.Advertiser();
                }
            };

    /**
     * Targets the nearable list; its elements carry the broadcasting scheme, uuid, major, minor
     * and Eddystone URL fields.
     */
    private static final AdvertiserProvider NEARABLE_PROVIDER =
            new AdvertiserProvider<Device.NearableAdvertiser>() {

                @Override
                public List<Device.NearableAdvertiser> get(Device.Advertisers advs) {
                    return advs.nearable;
                }

                @Override
                public void set(Device.Advertisers advs, List<Device.NearableAdvertiser> adv) {
                    advs.nearable = adv;
                }

                @Override
                public Device.NearableAdvertiser create() {
                    return new Device.NearableAdvertiser();
                }
            };

    /**
     * Targets the connectivity list; the static block maps only its interval and power, with no
     * enable entry.
     */
    private static final AdvertiserProvider CONNECTIVITY_PROVIDER =
            new AdvertiserProvider<Device.Advertiser>() {

                @Override
                public List<Device.Advertiser> get(Device.Advertisers advs) {
                    return advs.connectivity;
                }

                @Override
                public void set(Device.Advertisers advs, List<Device.Advertiser> adv) {
                    advs.connectivity = adv;
                }

                @Override
                public Device.Advertiser create() {
                    return new Device.Advertiser();
                }
            };

    /**
     * Works with any provider because power is a field of the base Device.Advertiser; this one
     * instance serves the power setting of all nine advertiser kinds.
     */
    private static final AdvertizorAccessor<Integer, Device.Advertiser> POWER_ACCESSOR = new AdvertizorAccessor<Integer, Device.Advertiser>() {
        @Override
        public Integer read(Device.Advertiser advertiser) {
            return advertiser.power;
        }

        @Override
        public void write(Device.Advertiser advertiser, Integer value) {
            advertiser.power = value;
        }
    };

    /**
     * Like POWER_ACCESSOR, this instance is shared by every advertiser kind for its interval
     * setting, since the field lives on the base class.
     */
    private static final AdvertizorAccessor<Integer, Device.Advertiser> INTERVAL_ACCESSOR = new AdvertizorAccessor<Integer, Device.Advertiser>() {
        @Override
        public Integer read(Device.Advertiser advertiser) {
            return advertiser.interval;
        }

        @Override
        public void write(Device.Advertiser advertiser, Integer value) {
            advertiser.interval = value;
        }
    };

    /**
     * Typed on NearableAdvertiser, so it pairs only with NEARABLE_PROVIDER; the NearableMode value
     * is stored as the object passed in.
     */
    private static final AdvertizorAccessor<NearableMode, Device.NearableAdvertiser> NEARABLE_MODE_ACCESSOR = new AdvertizorAccessor<NearableMode, Device.NearableAdvertiser>() {
        @Override
        public NearableMode read(Device.NearableAdvertiser advertiser) {
            return advertiser.broadcastingScheme;
        }

        @Override
        public void write(Device.NearableAdvertiser advertiser, NearableMode value) {
            advertiser.broadcastingScheme = value;
        }
    };

    /**
     * Shared by the iBeacon, Eddystone UID, URL, EID and TLM, telemetry and location entries; the
     * value must be a Boolean.
     */
    private static final AdvertizorAccessor<Boolean, Device.Advertiser> ENABLED_ACCESSOR = new AdvertizorAccessor<Boolean, Device.Advertiser>() {
        @Override
        public Boolean read(Device.Advertiser advertiser) {
            return advertiser.enabled;
        }

        @Override
        public void write(Device.Advertiser advertiser, Boolean value) {
            advertiser.enabled = value;
        }
    };


    static {

        // Registration order here is the iteration order of settingsMap. Each iBeacon entry works
        // on the first element of advs.iBeacon; on write, an empty list first gets a new element
        // with index 1.
        settingsMap.put(SettingId.IBEACON_ENABLE,
                new CompoundAccessor<>(IBEACON_PROVIDER, ENABLED_ACCESSOR));

        // The UUID is kept as a java.util.UUID object with no string conversion, so the caller
        // must pass a UUID instance.
        settingsMap.put(SettingId.IBEACON_UUID,
                new CompoundAccessor<>(IBEACON_PROVIDER,
                        new AdvertizorAccessor<UUID, Device.BeaconAdvertiser>() {
                            @Override
                            public UUID read(Device.BeaconAdvertiser advertiser) {
                                return advertiser.uuid;
                            }

                            @Override
                            public void write(Device.BeaconAdvertiser advertiser, UUID value) {
                                advertiser.uuid = value;
                            }
                        }));

        // Major and minor are written to the same first iBeacon element, so writing both, in
        // either order, fills one advertiser.
        settingsMap.put(SettingId.IBEACON_MAJOR,
                new CompoundAccessor<>(IBEACON_PROVIDER,
                        new AdvertizorAccessor<Integer, Device.BeaconAdvertiser>() {
                            @Override
                            public Integer read(Device.BeaconAdvertiser advertiser) {
                                return advertiser.major;
                            }

                            @Override
                            public void write(Device.BeaconAdvertiser advertiser, Integer value) {
                                advertiser.major = value;
                            }
                        }));

        settingsMap.put(SettingId.IBEACON_MINOR,
                new CompoundAccessor<>(IBEACON_PROVIDER,
                        new AdvertizorAccessor<Integer, Device.BeaconAdvertiser>() {
                            @Override
                            public Integer read(Device.BeaconAdvertiser advertiser) {
                                return advertiser.minor;
                            }

                            @Override
                            public void write(Device.BeaconAdvertiser advertiser, Integer value) {
                                advertiser.minor = value;
                            }
                        }));

        // Non-strict mode is a Boolean field of the iBeacon advertiser itself, not of its nested
        // security object.
        settingsMap.put(SettingId.IBEACON_NON_STRICT_MODE,
                new CompoundAccessor<>(IBEACON_PROVIDER,
                        new AdvertizorAccessor<Boolean, Device.BeaconAdvertiser>() {
                            @Override
                            public Boolean read(Device.BeaconAdvertiser advertiser) {
                                return advertiser.nonStrictMode;
                            }

                            @Override
                            public void write(Device.BeaconAdvertiser advertiser, Boolean value) {
                                advertiser.nonStrictMode = value;
                            }
                        }));

        // Interval and power reuse the shared accessors; only the provider decides that the
        // iBeacon element is the one touched.
        settingsMap.put(SettingId.IBEACON_ADVERTISING_INTERVAL,
                new CompoundAccessor<>(IBEACON_PROVIDER, INTERVAL_ACCESSOR));

        settingsMap.put(SettingId.IBEACON_TX_POWER,
                new CompoundAccessor<>(IBEACON_PROVIDER, POWER_ACCESSOR));

        // Write creates the nested Device.Security on demand, so enabling secure UUID on a fresh
        // advertiser works; read dereferences security without that check and so needs it to exist
        // already.
        settingsMap.put(SettingId.IBEACON_SECURE_UUID_ENABLE,
                new CompoundAccessor<>(IBEACON_PROVIDER,
                        new AdvertizorAccessor<Boolean, Device.BeaconAdvertiser>() {
                            @Override
                            public Boolean read(Device.BeaconAdvertiser advertiser) {
                                return advertiser.security.enabled;
                            }

                            @Override
                            public void write(Device.BeaconAdvertiser advertiser, Boolean value) {
                                // This null check appears only on write; without it, the first
                                // write to an advertiser lacking security would fail with
                                // NullPointerException.
                                if (advertiser.security == null) {
                                    advertiser.security = new Device.Security();
                                }
                                advertiser.security.enabled = value;
                            }
                        }));

        // Shares one Security object with the enable flag: whichever of the two is written first
        // creates it, and the second reuses it, so both values end up side by side.
        settingsMap.put(SettingId.IBEACON_SECURE_UUID_ROTATION_PERIOD_SCALER,
                new CompoundAccessor<>(IBEACON_PROVIDER,
                        new AdvertizorAccessor<Integer, Device.BeaconAdvertiser>() {
                            @Override
                            public Integer read(Device.BeaconAdvertiser advertiser) {
                                return advertiser.security.intervalScaler;
                            }

                            @Override
                            public void write(Device.BeaconAdvertiser advertiser, Integer value) {
                                if (advertiser.security == null) {
                                    advertiser.security = new Device.Security();
                                }
                                advertiser.security.intervalScaler = value;
                            }
                        }
                ));

        // The Eddystone UID entries all work on the first element of advs.eddystoneUid, created
        // with index 1 on the first write if the list is empty.
        settingsMap.put(SettingId.EDDYSTONE_UID_ENABLE,
                new CompoundAccessor<>(EDDYSTONE_UID_PROVIDER, ENABLED_ACCESSOR));

        // The instance id is stored as the string given; no length or hex check is made here.
        settingsMap.put(SettingId.EDDYSTONE_UID_INSTANCE_ID,
                new CompoundAccessor<>(EDDYSTONE_UID_PROVIDER,
                        new AdvertizorAccessor<String, Device.EddystoneUidAdvertiser>() {
                            @Override
                            public String read(Device.EddystoneUidAdvertiser advertiser) {
                                return advertiser.instance;
                            }

                            @Override
                            public void write(Device.EddystoneUidAdvertiser advertiser, String value) {
                                advertiser.instance = value;
                            }
                        }
                ));

        // The namespace is stored unchanged as a string, like the instance id, on the same first
        // UID element.
        settingsMap.put(SettingId.EDDYSTONE_UID_NAMESPACE_ID,
                new CompoundAccessor<>(EDDYSTONE_UID_PROVIDER,
                        new AdvertizorAccessor<String, Device.EddystoneUidAdvertiser>() {
                            @Override
                            public String read(Device.EddystoneUidAdvertiser advertiser) {
                                return advertiser.namespace;
                            }

                            @Override
                            public void write(Device.EddystoneUidAdvertiser advertiser, String value) {
                                advertiser.namespace = value;
                            }
                        }
                ));

        settingsMap.put(SettingId.EDDYSTONE_UID_ADVERTISING_INTERVAL,
                new CompoundAccessor<>(EDDYSTONE_UID_PROVIDER, INTERVAL_ACCESSOR));

        settingsMap.put(SettingId.EDDYSTONE_UID_TX_POWER,
                new CompoundAccessor<>(EDDYSTONE_UID_PROVIDER, POWER_ACCESSOR));

        // The Eddystone URL group: enable, url, interval and power, all on the first element of
        // advs.eddystoneUrl.
        settingsMap.put(SettingId.EDDYSTONE_URL_ENABLE,
                new CompoundAccessor<>(EDDYSTONE_URL_PROVIDER, ENABLED_ACCESSOR));
        // The URL string is copied as given; no encoding or validation happens in this accessor.
        settingsMap.put(SettingId.EDDYSTONE_URL_DATA,
                new CompoundAccessor<>(EDDYSTONE_URL_PROVIDER,
                        new AdvertizorAccessor<String, Device.EddystoneUrlAdvertiser>() {
                            @Override
                            public String read(Device.EddystoneUrlAdvertiser advertiser) {
                                return advertiser.url;
                            }

                            @Override
                            public void write(Device.EddystoneUrlAdvertiser advertiser, String value) {
                                advertiser.url = value;
                            }
                        }
                ));
        settingsMap.put(SettingId.EDDYSTONE_URL_ADVERTISING_INTERVAL,
                new CompoundAccessor<>(EDDYSTONE_URL_PROVIDER, INTERVAL_ACCESSOR));
        settingsMap.put(SettingId.EDDYSTONE_URL_TX_POWER,
                new CompoundAccessor<>(EDDYSTONE_URL_PROVIDER, POWER_ACCESSOR));

        // The Eddystone EID group works on the first element of advs.eddystoneEid.
        settingsMap.put(SettingId.EDDYSTONE_EID_ENABLE,
                new CompoundAccessor<>(EDDYSTONE_EID_PROVIDER, ENABLED_ACCESSOR));
        settingsMap.put(SettingId.EDDYSTONE_EID_ADVERTISING_INTERVAL,
                new CompoundAccessor<>(EDDYSTONE_EID_PROVIDER, INTERVAL_ACCESSOR));
        settingsMap.put(SettingId.EDDYSTONE_EID_TX_POWER,
                new CompoundAccessor<>(EDDYSTONE_EID_PROVIDER, POWER_ACCESSOR));

        // Unlike the iBeacon scaler, which sits under security, the EID rotation scaler is a field
        // of the EID advertiser itself, so no nested object is created.
        settingsMap.put(SettingId.EDDYSTONE_EID_ROTATION_PERIOD_SCALER,
                new CompoundAccessor<>(EDDYSTONE_EID_PROVIDER,
                        new AdvertizorAccessor<Integer, Device.EddystoneEidAdvertiser>() {
                            @Override
                            public Integer read(Device.EddystoneEidAdvertiser advertiser) {
                                return advertiser.intervalScaler;
                            }

                            @Override
                            public void write(Device.EddystoneEidAdvertiser advertiser, Integer value) {
                                advertiser.intervalScaler = value;
                            }
                        }
                ));

        // The identity key is stored as the string passed in, with no conversion.
        settingsMap.put(SettingId.EDDYSTONE_EID_IDENTITY_KEY,
                new CompoundAccessor<>(EDDYSTONE_EID_PROVIDER,
                        new AdvertizorAccessor<String, Device.EddystoneEidAdvertiser>() {
                            @Override
                            public String read(Device.EddystoneEidAdvertiser advertiser) {
                                return advertiser.identityKey;
                            }

                            @Override
                            public void write(Device.EddystoneEidAdvertiser advertiser, String value) {
                                advertiser.identityKey = value;
                            }
                        }
                ));
        // The Eddystone TLM group uses only the shared accessors, because its elements are plain
        // advertisers.
        settingsMap.put(SettingId.EDDYSTONE_TLM_ENABLE,
                new CompoundAccessor<>(EDDYSTONE_TLM_PROVIDER, ENABLED_ACCESSOR));
        settingsMap.put(SettingId.EDDYSTONE_TLM_ADVERTISING_INTERVAL,
                new CompoundAccessor<>(EDDYSTONE_TLM_PROVIDER, INTERVAL_ACCESSOR));

        settingsMap.put(SettingId.EDDYSTONE_TLM_TX_POWER,
                new CompoundAccessor<>(EDDYSTONE_TLM_PROVIDER, POWER_ACCESSOR));

        // The generic entries are numbered from 0 in their ids but matched on a 1-based index
        // field: instance 0 uses index 1, instance 1 uses index 2 and instance 2 uses index 3. The
        // payload is kept in the settings as a hex string, so read decodes it to bytes and write
        // encodes bytes to hex.
        settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_DATA, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                // ByteString.decodeHex turns the stored text back into bytes, for example "0aff"
                // into {0x0A, (byte) 0xFF}, and rejects text of odd length. findGenericAdvertiser
                // creates nothing, so the advertiser and its payload must already be present.
                return ByteString.decodeHex(findGenericAdvertiser(settings, 1).payload).toByteArray();
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                // ByteString.of(...).hex() produces lowercase hex, two characters per byte, so a
                // 3-byte array becomes a 6-character string. The value must be a byte[]; the
                // lookup adds an advertiser with index 1 if none exists.
                findGenericAdvertiserAndCreate(settings, 1).payload = ByteString.of((byte[]) value).hex();
            }
        });

        settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_INTERVAL, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                // Returns the interval field boxed as stored; reading expects advertiser index 1
                // to exist.
                return findGenericAdvertiser(settings, 1).interval;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                // The value must be an Integer; passing a Long or other Number fails the cast.
                findGenericAdvertiserAndCreate(settings, 1).interval = (Integer) value;
            }
        });

        settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_0_TX_POWER, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                // Reads the power of generic index 1 without creating anything.
                return findGenericAdvertiser(settings, 1).power;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                // Creates generic index 1 if absent, then stores the power; the value must be an
                // Integer.
                findGenericAdvertiserAndCreate(settings, 1).power = (Integer) value;
            }
        });

        // Same hex conversion as instance 0, on the generic advertiser with index 2.
        settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_DATA, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return ByteString.decodeHex(findGenericAdvertiser(settings, 2).payload).toByteArray();
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                findGenericAdvertiserAndCreate(settings, 2).payload = ByteString.of((byte[]) value).hex();
            }
        });

        // Instance 1 interval, on generic index 2.
        settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_INTERVAL, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return findGenericAdvertiser(settings, 2).interval;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                findGenericAdvertiserAndCreate(settings, 2).interval = (Integer) value;
            }
        });

        // Instance 1 power, on generic index 2.
        settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_1_TX_POWER, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return findGenericAdvertiser(settings, 2).power;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                findGenericAdvertiserAndCreate(settings, 2).power = (Integer) value;
            }
        });

        // Instance 2 payload, on generic index 3, with the same hex-string storage.
        settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_DATA, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return ByteString.decodeHex(findGenericAdvertiser(settings, 3).payload).toByteArray();
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                findGenericAdvertiserAndCreate(settings, 3).payload = ByteString.of((byte[]) value).hex();
            }
        });

        // Instance 2 interval, on generic index 3.
        settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_INTERVAL, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return findGenericAdvertiser(settings, 3).interval;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                findGenericAdvertiserAndCreate(settings, 3).interval = (Integer) value;
            }
        });

        // Instance 2 power, on generic index 3.
        settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_2_TX_POWER, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return findGenericAdvertiser(settings, 3).power;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                findGenericAdvertiserAndCreate(settings, 3).power = (Integer) value;
            }
        });

        // Connectivity exposes only interval and power, both through the shared accessors.
        settingsMap.put(SettingId.CONNECTIVITY_ADVERTISING_INTERVAL,
                new CompoundAccessor<>(CONNECTIVITY_PROVIDER, INTERVAL_ACCESSOR));
        settingsMap.put(SettingId.CONNECTIVITY_TX_POWER,
                new CompoundAccessor<>(CONNECTIVITY_PROVIDER, POWER_ACCESSOR));

        // Estimote telemetry group: enable, interval and power on the first element of
        // advs.estimoteTelemetry.
        settingsMap.put(SettingId.TELEMETRY_EN,
                new CompoundAccessor<>(TELEMETRY_PROVIDER, ENABLED_ACCESSOR));
        settingsMap.put(SettingId.TELEMETRY_ADVERTISING_INTERVAL,
                new CompoundAccessor<>(TELEMETRY_PROVIDER, INTERVAL_ACCESSOR));
        settingsMap.put(SettingId.TELEMETRY_TX_POWER,
                new CompoundAccessor<>(TELEMETRY_PROVIDER, POWER_ACCESSOR));

        // Location group: enable, interval and power on the first element of
        // advs.estimoteLocation.
        settingsMap.put(SettingId.LOCATION_EN,
                new CompoundAccessor<>(LOCATION_PROVIDER, ENABLED_ACCESSOR));
        settingsMap.put(SettingId.LOCATION_ADVERTISING_INTERVAL,
                new CompoundAccessor<>(LOCATION_PROVIDER, INTERVAL_ACCESSOR));
        settingsMap.put(SettingId.LOCATION_TX_POWER,
                new CompoundAccessor<>(LOCATION_PROVIDER, POWER_ACCESSOR));

        // The nearable entries work on the first element of advs.nearable, a list separate from
        // the iBeacon one.
        settingsMap.put(SettingId.NEARABLE_BROADCASTING_SCHEME,
                new CompoundAccessor<>(NEARABLE_PROVIDER, NEARABLE_MODE_ACCESSOR));
        settingsMap.put(SettingId.NEARABLE_INTERVAL,
                new CompoundAccessor<>(NEARABLE_PROVIDER, INTERVAL_ACCESSOR));
        settingsMap.put(SettingId.NEARABLE_TX_POWER,
                new CompoundAccessor<>(NEARABLE_PROVIDER, POWER_ACCESSOR));

        // The nearable UUID is held apart from IBEACON_UUID because it lives in a different
        // advertiser list.
        settingsMap.put(SettingId.NEARABLE_UUID,
                new CompoundAccessor<>(NEARABLE_PROVIDER,
                        new AdvertizorAccessor<UUID, Device.NearableAdvertiser>() {
                            @Override
                            public UUID read(Device.NearableAdvertiser advertiser) {
                                return advertiser.uuid;
                            }

                            @Override
                            public void write(Device.NearableAdvertiser advertiser, UUID value) {
                                advertiser.uuid = value;
                            }
                        }
                ));

        // Minor and major of the nearable element, both stored as Integer.
        settingsMap.put(SettingId.NEARABLE_MINOR,
                new CompoundAccessor<>(NEARABLE_PROVIDER,
                        new AdvertizorAccessor<Integer, Device.NearableAdvertiser>() {
                            @Override
                            public Integer read(Device.NearableAdvertiser advertiser) {
                                return advertiser.minor;
                            }

                            @Override
                            public void write(Device.NearableAdvertiser advertiser, Integer value) {
                                advertiser.minor = value;
                            }
                        }
                ));

        settingsMap.put(SettingId.NEARABLE_MAJOR,
                new CompoundAccessor<>(NEARABLE_PROVIDER,
                        new AdvertizorAccessor<Integer, Device.NearableAdvertiser>() {
                            @Override
                            public Integer read(Device.NearableAdvertiser advertiser) {
                                return advertiser.major;
                            }

                            @Override
                            public void write(Device.NearableAdvertiser advertiser, Integer value) {
                                advertiser.major = value;
                            }
                        }
                ));

        // This Eddystone URL is a string field of the nearable advertiser, distinct from
        // EDDYSTONE_URL_DATA, which writes into the eddystoneUrl list.
        settingsMap.put(SettingId.NEARABLE_EDDYSTONE_URL,
                new CompoundAccessor<>(NEARABLE_PROVIDER,
                        new AdvertizorAccessor<String, Device.NearableAdvertiser>() {
                            @Override
                            public String read(Device.NearableAdvertiser advertiser) {
                                return advertiser.eddystoneUrl;
                            }

                            @Override
                            public void write(Device.NearableAdvertiser advertiser, String value) {
                                advertiser.eddystoneUrl = value;
                            }
                        }
                ));

        // General-setting entries bypass the advertisers. Read goes straight to
        // settings.generalSettings and needs it present; write first creates a
        // Device.GeneralSettings when it is null, so one write is enough on empty settings.
        settingsMap.put(SettingId.MOTION_DETECTION_ENABLE, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return settings.generalSettings.motionDetection;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                if (settings.generalSettings == null) {
                    settings.generalSettings = new Device.GeneralSettings();
                }
                settings.generalSettings.motionDetection = (Boolean) value;
            }
        });

        // Dark-to-sleep enable flag; the value must be a Boolean.
        settingsMap.put(SettingId.DARK_TO_SLEEP_ENABLE, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return settings.generalSettings.darkToSleepEnabled;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                if (settings.generalSettings == null) {
                    settings.generalSettings = new Device.GeneralSettings();
                }
                settings.generalSettings.darkToSleepEnabled = (Boolean)value;
            }
        });

        // The threshold must be a Float; a Double would fail the cast.
        settingsMap.put(SettingId.DARK_TO_SLEEP_THRESHOLD, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return settings.generalSettings.darkToSleepThreshold;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                if (settings.generalSettings == null) {
                    settings.generalSettings = new Device.GeneralSettings();
                }
                settings.generalSettings.darkToSleepThreshold = (Float)value;
            }
        });

        // The ConditionalBroadcasting value is stored as the object passed, not copied field by
        // field.
        settingsMap.put(SettingId.CONDITIONAL_BROADCASTING, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return settings.generalSettings.conditionalBroadcasting;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                if (settings.generalSettings == null) {
                    settings.generalSettings = new Device.GeneralSettings();
                }
                settings.generalSettings.conditionalBroadcasting = (ConditionalBroadcasting) value;
            }
        });

        // Flip-to-sleep flag, stored as a Boolean in general settings.
        settingsMap.put(SettingId.FLIP_TO_SLEEP_ENABLE, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return settings.generalSettings.flipToSleepEnabled;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                if (settings.generalSettings == null) {
                    settings.generalSettings = new Device.GeneralSettings();
                }
                settings.generalSettings.flipToSleepEnabled = (Boolean)value;
            }
        });

        // Motion-only advertising flag, stored as a Boolean in general settings.
        settingsMap.put(SettingId.MOTION_ONLY_ADVERTISING_ENABLE, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return settings.generalSettings.motionOnlyEnabled;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                if (settings.generalSettings == null) {
                    settings.generalSettings = new Device.GeneralSettings();
                }
                settings.generalSettings.motionOnlyEnabled = (Boolean)value;
            }
        });

        // Smart power mode flag, stored as a Boolean in general settings.
        settingsMap.put(SettingId.SMART_POWER_MODE_ENABLE, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return settings.generalSettings.smartPowerModeEnabled;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                if (settings.generalSettings == null) {
                    settings.generalSettings = new Device.GeneralSettings();
                }
                settings.generalSettings.smartPowerModeEnabled = (Boolean)value;
            }
        });

        // The temperature offset must be a Float, as with the dark-to-sleep threshold.
        settingsMap.put(SettingId.TEMPERATURE_OFFSET, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return settings.generalSettings.temperatureOffset;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                if (settings.generalSettings == null) {
                    settings.generalSettings = new Device.GeneralSettings();
                }
                settings.generalSettings.temperatureOffset = (Float)value;
            }
        });

        // Eddystone configuration service flag, a Boolean in general settings.
        settingsMap.put(SettingId.EDDYSTONE_CONFIGURATION_SERVICE_ENABLE, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return settings.generalSettings.eddystoneConfigurationServiceEnabled;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                if (settings.generalSettings == null) {
                    settings.generalSettings = new Device.GeneralSettings();
                }
                settings.generalSettings.eddystoneConfigurationServiceEnabled = (Boolean)value;
            }
        });

        // Converts the stored list of Device.NdefRecord into an EstimoteNdefMessage on read, and a
        // message back into that list on write.
        settingsMap.put(SettingId.NFC_DATA, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {

                List<EstimoteNdefRecord> records = new ArrayList<>();

                // nfcRecords must be non-null; an empty list yields a message with no records.
                for(Device.NdefRecord r : settings.generalSettings.nfcRecords) {
                    // Only URI and ANDROID_PACKAGE records become message records; any other type
                    // is skipped, so the message can hold fewer records than the stored list.
                    switch(r.type) {
                        case URI: {
                            records.add(EstimoteNdefRecord.createUriRecord(r.data));
                            break;
                        }
                        case ANDROID_PACKAGE: {
                            records.add(EstimoteNdefRecord.createApplicationRecord(r.data));
                            break;
                        }
                        default:
                            break;
                    }
                }
                // toArray with a zero-length array allocates a new array sized to the collected
                // records.
                return new EstimoteNdefMessage(records.toArray(new EstimoteNdefRecord[0]));
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                if(settings.generalSettings == null) {
                    settings.generalSettings = new Device.GeneralSettings();
                }
                // The message's records replace whatever the settings held before.
                settings.generalSettings.nfcRecords = new ArrayList<>();
                // The value must be an EstimoteNdefMessage; any other type fails this cast.
                EstimoteNdefMessage ndefMessage = (EstimoteNdefMessage) value;

                for(EstimoteNdefRecord record : ndefMessage.getRecords()) {
                    Device.NdefRecord cloudRecord = new Device.NdefRecord();
                    // The record type is copied unchanged; the data is chosen below by the
                    // record's class.
                    cloudRecord.type = record.getRecordType();
                    // Application records give their package name and URI records their URI
                    // string. Any other record falls back to its raw NDEF payload, decoded by new
                    // String(byte[]) with the platform default charset. Read rebuilds only URI and
                    // ANDROID_PACKAGE types, so records of any other type are dropped on the next
                    // read.
                    if(record instanceof EstimoteNdefApplicationRecord) {
                        cloudRecord.data = ((EstimoteNdefApplicationRecord) record).getPackageName();
                    } else if(record instanceof EstimoteNdefUriRecord) {
                        cloudRecord.data = ((EstimoteNdefUriRecord) record).getUriString();
                    } else {
                        cloudRecord.data = new String(record.getNdefRecord().getPayload());
                    }
                    // Records are appended in message order, so the stored list keeps that order.
                    settings.generalSettings.nfcRecords.add(cloudRecord);
                }
            }
        });

    }

    /**
     * Backs every CompoundAccessor write: it returns the first advertiser of the list and makes
     * sure one exists. Later elements are never touched.
     */
    private static <T extends Device.Advertiser> T findAdvertiser(List<T> advertisers, AdvertiserProvider<T> provider) {
        T advertiser;
        // An empty list gets a fresh advertiser from the provider, given index 1 and appended, so
        // it becomes element 0 and CompoundAccessor.read can then find it.
        if(advertisers.isEmpty()) {
            advertiser = provider.create();
            advertiser.index = 1;
            advertisers.add(advertiser);
        } else {
            advertiser = advertisers.get(0);
        }
        return advertiser;
    }

    /**
     * Finds the generic advertiser with the given index, creating whatever is missing: the
     * Advertisers holder, the generic list and the advertiser itself.
     */
    private static Device.GenericAdvertiser findGenericAdvertiserAndCreate(Device.Settings settings, int index) {
        if(settings.advertisers == null) {
            settings.advertisers = new Device.Advertisers();
        }
        Device.GenericAdvertiser advertiser = null;

        if(settings.advertisers.generic == null) {
            settings.advertisers.generic = new ArrayList<>();
        }

        // A linear search on the index field; if several entries share an index, the first one
        // wins.
        for(Device.GenericAdvertiser adv : settings.advertisers.generic) {
            if(adv.index == index) {
                advertiser = adv;
                break;
            }
        }
        // When no entry matches, a new one is appended. Setting index after add still takes effect
        // because the list holds the same object.
        if(advertiser == null) {
            advertiser = new Device.GenericAdvertiser();
            settings.advertisers.generic.add(advertiser);
            advertiser.index = index;
        }
        return advertiser;
    }

    /**
     * The read-only counterpart of findGenericAdvertiserAndCreate: it returns null when there are
     * no advertisers or no match, and creates nothing.
     */
    private static Device.GenericAdvertiser findGenericAdvertiser(Device.Settings settings, int index) {
        if(settings.advertisers != null) {
            Device.GenericAdvertiser advertiser = null;

            // The generic list is expected to be non-null whenever settings.advertisers is set.
            for(Device.GenericAdvertiser adv : settings.advertisers.generic) {
                if(adv.index == index) {
                    advertiser = adv;
                    break;
                }
            }
            return advertiser;
        }
        // Callers dereference this result immediately, so reading a generic setting needs the
        // advertiser to exist.
        return null;
    }

    /**
        Accessor class for obtaining and setting Cloud setting field.
    */

    public interface Accessor {
        /**
         * read field from setting object
         * @param settings Setting object
         */
        Object read(Device.Settings settings);

        /**
         * write field to a setting object
         * @param settings Setting object
         */
        void write(Device.Settings settings, Object value);
    }

    /**
        AdvertiserProvider is responsible for getting correct instance of Advertiser class
        (eg. works with iBeacon)
    */

    private interface AdvertiserProvider<T> {
        /**
         * Returns the provider's list, which may still be null on settings that were never
         * written.
         */
        List<T> get(Device.Advertisers advs);
        /**
         * Lets CompoundAccessor install a newly built list when get returned null.
         */
        void set(Device.Advertisers advs, List<T> adv);
        /**
         * Makes a new, empty advertiser of the list's element class; findAdvertiser sets its
         * index.
         */
        T create();
    }

    /**
        AdvertizorAccessor class allows getting and setting fields in specifc Advertizer object.
    */

    private interface AdvertizorAccessor<T, D extends Device.Advertiser> {
        /**
         * Returns the field's current value, boxed.
         */
        T read(D advertiser);
        /**
         * Stores the value into the field of the advertiser passed in.
         */
        void write(D advertiser, T value);
    }

    /**
     * Joins a provider and a field accessor into one Accessor, so each advertiser setting needs
     * just a list choice and a field choice.
     */
    private static class CompoundAccessor<T, D extends Device.Advertiser> implements Accessor {
        /**
         * The provider selects which list of settings.advertisers to use; the accessor reads or
         * writes one field of that list's first element.
         */
        private AdvertiserProvider<D> provider;
        private AdvertizorAccessor<T, D> accessor;

        public CompoundAccessor(AdvertiserProvider<D> provider, AdvertizorAccessor<T, D> accessor) {
            this.accessor = accessor;
            this.provider = provider;
        }

        @Override
        public Object read(Device.Settings settings) {
            // Always uses element 0. It needs settings.advertisers, the chosen list and at least
            // one element to exist, because nothing is created on read.
            return accessor.read(provider.get(settings.advertisers).get(0));
        }

        @Override
        public void write(Device.Settings settings, Object value) {
            // The write path builds the missing levels in order: the Advertisers holder, then the
            // list, then the first advertiser through findAdvertiser.
            if(settings.advertisers == null) {
                settings.advertisers = new Device.Advertisers();
            }
            List<D> adv = provider.get(settings.advertisers);
            // A new list is stored back through provider.set, so later reads through provider.get
            // see the same list.
            if(adv == null) {
                adv = new ArrayList<>();
                provider.set(settings.advertisers, adv);
            }
            // The cast to T is unchecked; if the value's type does not match the accessor's field,
            // a ClassCastException is raised inside accessor.write instead of here.
            accessor.write(findAdvertiser(adv, provider), (T) value);
        }
    }
}
