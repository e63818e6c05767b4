/*
 * Exposes a device's version numbers and its cloud-held metadata as setting objects, each
 * assembled by a fluent chain on the shared DeviceSettingBuilder and keyed by a SettingId. The
 * version settings use the builder's default read path. Color, form factor, geolocation, name,
 * tags and the indoor location fields supply their own handlers: each fetches the device record
 * from the cloud by the connected device's id and picks one field out of it. Writable settings
 * send a fresh Device holding only the identifier and the changed shadow field, then report the
 * submitted value back on success. Every cloud failure is wrapped in a DeviceConnectionException,
 * and each accessor runs its builder chain again on every call.
 */
package com.estimote.sdk.connection.settings;

import android.location.Location;

import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.connection.errors.ValidationError;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.CloudSyncEngine;
import com.estimote.sdk.connection.internal.DeviceConnectionInternal;
import com.estimote.sdk.connection.internal.DeviceSettingBuilder;
import com.estimote.sdk.connection.internal.ReadHandler;
import com.estimote.sdk.connection.internal.SettingId;
import com.estimote.sdk.connection.internal.ValueValidator;
import com.estimote.sdk.connection.internal.WriteHandler;
import com.estimote.sdk.connection.internal.protocols.PropertyDescriptor;
import com.estimote.sdk.exception.EstimoteServerException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds no per-setting state; its only fields are the builder and the indoor-location group.
 */
public class DeviceInfo {

  /**
   * Used by every accessor here, including those of the inner IndoorLocation, which reach it
   * through the enclosing instance. It is stored without a null check, so a null builder fails
   * with a NullPointerException only when an accessor is first called.
   */
  private final DeviceSettingBuilder builder;
  /**
   * Created together with this object because IndoorLocation is a non-static inner class and needs
   * an enclosing DeviceInfo to reach the builder. Callers use it as indoorLocation.name() or
   * indoorLocation.id().
   */
  public final IndoorLocation indoorLocation = new IndoorLocation();

  /**
   * Only stores the builder; no setting is built until one of the accessors runs.
   */
  public DeviceInfo(DeviceSettingBuilder builder) {
    this.builder = builder;
  }

  /**
   * Application version running on the device.
   */
  public ReadableDeviceSetting<Version> firmware() {
    // Uses the builder's default read and is built read-only, so the result offers no write.
    // Hardware and bootloader below follow the same chain, with a different SettingId and value
    // type.
    return builder.newBuilder(SettingId.APPLICATION_VERSION)
        .defaultRead()
        .buildReadOnly();
  }

  /**
   * Version of the hardware of the device.
   */
  public ReadableDeviceSetting<String> hardware() {
    return builder.newBuilder(SettingId.HARDWARE_VERSION)
        .defaultRead()
        .buildReadOnly();
  }

  /**
   * Bootloader version running on the device.
   */
  public ReadableDeviceSetting<Version> bootloader() {
    return builder.newBuilder(SettingId.BOOTLOADER_VERSION)
        .defaultRead()
        .buildReadOnly();
  }

  /**
   * Color of the device in human readable format, read from Estimote Cloud.
   */
  public ReadableDeviceSetting<String> color() {
    // Read-only, but answered by the cloud rather than by the default read path. The handler
    // fetches the whole device record and passes on only its color field.
    return builder.newBuilder(SettingId.COLOR)
        .read(new ReadHandler<String>() {

          @Override public void read(ReadableDeviceSetting<String> setting,
                                     DeviceConnectionInternal deviceConnectionInternal,
                                     final SettingCallback<String> callback) {
            // Looks the record up by the deviceId of the device this connection belongs to, the
            // same key every cloud handler in this class uses.
            InternalEstimoteCloud.getInstance()
                .getDeviceSettings(deviceConnectionInternal.getDevice().deviceId,
                                   new CloudCallback<Device>() {

                                     @Override public void success(Device response) {
                                       // The color value is forwarded exactly as returned, null
                                       // included.
                                       callback.onSuccess(response.color);
                                     }

                                     @Override
                                     public void failure(EstimoteServerException e) {
                                       // Cloud errors are wrapped, so the setting callback only
                                       // ever receives a DeviceConnectionException from this
                                       // handler.
                                       callback.onFailure(new DeviceConnectionException(e));
                                     }
                                   });
          }
        })
        .alwaysAvailable()
        .buildReadOnly();
  }

  /**
   * Form factor of the device in human readable format, read from Estimote Cloud.
   */
  public ReadableDeviceSetting<String> formFactor() {
    // Same flow as color, but it forwards the formFactor field of the fetched record instead.
    return builder.newBuilder(SettingId.FORM_FACTOR)
        .read(new ReadHandler<String>() {

          @Override public void read(ReadableDeviceSetting<String> setting,
                                     DeviceConnectionInternal deviceConnectionInternal,
                                     final SettingCallback<String> callback) {
            InternalEstimoteCloud.getInstance()
                .getDeviceSettings(deviceConnectionInternal.getDevice().deviceId,
                                   new CloudCallback<Device>() {

                                     @Override public void success(Device response) {
                                       callback.onSuccess(response.formFactor);
                                     }

                                     @Override
                                     public void failure(EstimoteServerException e) {
                                       callback.onFailure(new DeviceConnectionException(e));
                                     }
                                   });
          }
        })
        .alwaysAvailable()
        .buildReadOnly();
  }

  /**
   * Geographic location of the device, read from and written to Estimote Cloud.
   */
  public DeviceSetting<Location> geoLocation() {
    // Both read and write go to the cloud record's shadow location; the device itself is not
    // queried.
    return builder.newBuilder(SettingId.GEO_LOCATION)
        .read(new ReadHandler<Location>() {

          @Override public void read(ReadableDeviceSetting<Location> readableDeviceSetting,
                                     DeviceConnectionInternal deviceConnectionInternal,
                                     final SettingCallback<Location> settingCallback) {
            InternalEstimoteCloud.getInstance()
                .getDeviceSettings(deviceConnectionInternal.getDevice().deviceId,
                                   new CloudCallback<Device>() {
                                     @Override public void success(Device device) {
                                       // If status, shadow or shadow.location is missing, the read
                                       // reports a successful null rather than a failure, so
                                       // callers must treat null as "no location stored".
                                       if (device.status == null || device.shadow == null || device.shadow.location == null) {
                                         settingCallback.onSuccess(null);
                                       } else {
                                         // The provider string only labels the origin of this
                                         // Location. Latitude and longitude are copied straight
                                         // from the record.
                                         Location loc = new Location("estimote");
                                         loc.setLatitude(device.shadow.location.latitude);
                                         loc.setLongitude(device.shadow.location.longitude);
                                         // Speed is set to zero explicitly because the record
                                         // carries no speed value.
                                         loc.setSpeed(0.0F);
                                         // Accuracy is optional in the record. When present, it is
                                         // narrowed from Double to float: for example, 7.25 stays
                                         // 7.25, while a value with more precision than a float
                                         // holds is rounded. When absent, setAccuracy is never
                                         // called, so hasAccuracy() on the result reports false.
                                         if (device.shadow.location.accuracy != null) {
                                           loc.setAccuracy(device.shadow.location.accuracy.floatValue());
                                         }
                                         settingCallback.onSuccess(loc);
                                       }
                                     }

                                     @Override public void failure(
                                         EstimoteServerException e) {
                                       settingCallback.onFailure(new DeviceConnectionException(e));
                                     }
                                   });
          }
        })
        .write(new WriteHandler<Location>() {
          @Override public void write(ReadableDeviceSetting<Location> readableDeviceSetting,
                                      DeviceConnectionInternal deviceConnectionInternal,
                                      CloudSyncEngine cloudSyncEngine,
                                      final Location value,
                                      final SettingCallback<Location> settingCallback) {
            // Builds a partial record holding only the identifier and the shadow location, so the
            // sync request carries just the field being changed. The value is dereferenced without
            // a check; the custom validator below reports null as invalid.
            Device device = new Device();
            device.identifier = deviceConnectionInternal.getDevice().deviceId;
            device.shadow = new Device.Shadow();
            device.shadow.location = new Device.Location();
            device.shadow.location.latitude = value.getLatitude();
            device.shadow.location.longitude = value.getLongitude();
            // Location.getAccuracy returns a float. Widening it to double loses nothing; for
            // example, 12.5f becomes 12.5. A location without accuracy sends none.
            if (value.hasAccuracy()) {
              device.shadow.location.accuracy = (double) value.getAccuracy();
            }

            InternalEstimoteCloud.getInstance()
                .synchronizeDeviceSettings(device, new CloudCallback<Device>() {
                  @Override public void success(Device device) {
                    // Success reports the Location the caller passed in; the contents of the
                    // returned record are not read.
                    settingCallback.onSuccess(value);
                  }

                  @Override public void failure(EstimoteServerException e) {
                    settingCallback.onFailure(new DeviceConnectionException(e));
                  }
                });
          }
        })
        .customValueValidation(new ValueValidator<Location>() {
          @Override
          public void isValid(Location value, final PropertyDescriptor<Location> propertyDescriptor, DeviceSetting.ValidationCallback validationCallback) {
            // Only null is rejected; no latitude or longitude range is checked here.
            if (value != null) {
              // A ValidationError is passed even for a valid value. Only the null branch carries
              // an explanatory message.
              validationCallback.onSuccess(true,
                  new ValidationError(0, ""));
            } else {
              validationCallback.onSuccess(false, new ValidationError(0, "Location cannot be null."));
            }
          }
        })
        .alwaysAvailable()
        .build();
  }

  /**
   * Human readable name of the device assigned by a user.
   */
  public DeviceSetting<String> name() {
    // The user-assigned name lives in the cloud shadow record. Reads take shadow.name, and writes
    // sync a record whose shadow holds only the name.
    return builder.newBuilder(SettingId.NAME)
        .read(new ReadHandler<String>() {

          @Override public void read(ReadableDeviceSetting<String> setting,
                                     DeviceConnectionInternal deviceConnectionInternal,
                                     final SettingCallback<String> callback) {
            InternalEstimoteCloud.getInstance()
                .getDeviceSettings(deviceConnectionInternal.getDevice().deviceId,
                                   new CloudCallback<Device>() {

                                     @Override public void success(Device response) {
                                       // A record without a shadow yields a successful null. A
                                       // shadow whose name is unset also yields null, through
                                       // shadow.name.
                                       if (response.shadow != null) {
                                         callback.onSuccess(response.shadow.name);
                                       } else {
                                         callback.onSuccess(null);
                                       }
                                     }

                                     @Override
                                     public void failure(EstimoteServerException e) {
                                       callback.onFailure(new DeviceConnectionException(e));
                                     }
                                   });
          }
        })
        .write(new WriteHandler<String>() {
          @Override public void write(ReadableDeviceSetting<String> readableDeviceSetting,
                                      DeviceConnectionInternal deviceConnectionInternal,
                                      CloudSyncEngine cloudSyncEngine, final String value,
                                      final SettingCallback<String> settingCallback) {
            Device device = new Device();
            device.identifier = deviceConnectionInternal.getDevice().deviceId;
            device.shadow = new Device.Shadow();
            // Only the name is set on the new shadow, so tags and location are not part of this
            // request.
            device.shadow.name = value;

            InternalEstimoteCloud.getInstance()
                .synchronizeDeviceSettings(device, new CloudCallback<Device>() {

                  @Override public void success(Device response) {
                    // As in geoLocation, success echoes the submitted name rather than reading the
                    // response.
                    settingCallback.onSuccess(value);
                  }

                  @Override public void failure(EstimoteServerException e) {
                    settingCallback.onFailure(new DeviceConnectionException(e));
                  }
                });
          }
        })
        .customValueValidation(new ValueValidator<String>() {

          @Override
          public void isValid(final String value,
                              PropertyDescriptor<String> propertyDescriptor,
                              final DeviceSetting.ValidationCallback validationCallback) {
            // Rejects both null and the empty string. Whitespace such as " " is accepted because
            // no trimming happens.
            if (value != null && !value.equals("")) {
              validationCallback.onSuccess(true, new ValidationError(0, ""));
            } else {
              validationCallback.onSuccess(false, new ValidationError(0, "Device name cannot be empty."));
            }
          }
        })
        .alwaysAvailable()
        .build();
  }

  /**
   * Set of a tags assigned to this device.
   */
  public DeviceSetting<Set<String>> tags() {
    // Tags are held as a list in the cloud record and exposed as a set here. Reads turn the list
    // into a set, and writes turn the set back into a list.
    return builder.newBuilder(SettingId.TAGS)
        .read(new ReadHandler<Set<String>>() {
          @Override public void read(ReadableDeviceSetting<Set<String>> readableDeviceSetting,
                                     DeviceConnectionInternal deviceConnectionInternal,
                                     final SettingCallback<Set<String>> settingCallback) {
            InternalEstimoteCloud.getInstance()
                .getDeviceSettings(deviceConnectionInternal.getDevice().deviceId,
                                   new CloudCallback<Device>() {
                                     @Override public void success(Device device) {
                                       // A missing shadow or a missing tag list gives a successful
                                       // null, not an empty set.
                                       if (device.shadow != null && device.shadow.tags != null) {
                                         // Copying into a LinkedHashSet keeps first-seen order and
                                         // drops repeats: a stored list ["lobby", "door", "lobby"]
                                         // is reported as {lobby, door}. The set is a fresh copy,
                                         // so changing it does not touch the fetched record.
                                         settingCallback.onSuccess(new LinkedHashSet<>(device.shadow.tags));
                                       } else {
                                         settingCallback.onSuccess(null);
                                       }
                                     }

                                     @Override
                                     public void failure(EstimoteServerException e) {
                                       settingCallback.onFailure(new DeviceConnectionException(e));
                                     }
                                   });
          }
        })
        .write(new WriteHandler<Set<String>>() {
          @Override public void write(ReadableDeviceSetting<Set<String>> readableDeviceSetting,
                                      DeviceConnectionInternal deviceConnectionInternal,
                                      CloudSyncEngine cloudSyncEngine, final Set<String> value,
                                      final SettingCallback<Set<String>> settingCallback) {
            Device device = new Device();
            device.identifier = deviceConnectionInternal.getDevice().deviceId;
            device.shadow = new Device.Shadow();
            // The ArrayList copy follows the iteration order of the given set, which for a
            // LinkedHashSet is insertion order. A null value throws a NullPointerException from
            // the ArrayList constructor before any request is sent.
            device.shadow.tags = new ArrayList<>(value);

            InternalEstimoteCloud.getInstance()
                .synchronizeDeviceSettings(device, new CloudCallback<Device>() {
                  @Override public void success(Device device) {
                    // Reports the caller's own set object back on success, not the tags in the
                    // response.
                    settingCallback.onSuccess(value);
                  }

                  @Override public void failure(EstimoteServerException e) {
                    settingCallback.onFailure(new DeviceConnectionException(e));

                  }
                });
          }
        })
        .customValueValidation(new ValueValidator<Set<String>>() {

          @Override
          public void isValid(final Set<String> value, PropertyDescriptor<Set<String>> propertyDescriptor,
                              final DeviceSetting.ValidationCallback validationCallback) {
            if (value != null && !value.equals("")) {
              validationCallback.onSuccess(true, new ValidationError(0, ""));
            } else {
              validationCallback.onSuccess(false, new ValidationError(0, "Device name cannot be empty."));
            }
          }
        })
        .alwaysAvailable()
        .build();
  }

  /**
   * Groups the two indoor-location settings, both read-only and both answered from the cloud. As
   * an inner class, it builds through the enclosing DeviceInfo's builder.
   */
  public class IndoorLocation {
    /**
     * Name of the indoor location assigned to the device.
     */
    public ReadableDeviceSetting<String> name() {
      return builder.newBuilder(SettingId.INDOOR_LOCATION_NAME)
          .read(new ReadHandler<String>() {
            @Override public void read(ReadableDeviceSetting<String> readableDeviceSetting,
                                       DeviceConnectionInternal deviceConnectionInternal,
                                       final SettingCallback<String> settingCallback) {
              InternalEstimoteCloud.getInstance()
                  .getDeviceSettings(deviceConnectionInternal.getDevice().deviceId,
                                     new CloudCallback<Device>() {

                                       @Override public void success(Device device) {
                                         // Requires status, shadow and shadow.indoorLocation to
                                         // all be present, and otherwise reports a successful
                                         // null. The name itself may still be null inside a
                                         // present indoorLocation.
                                         if (device.status != null && device.shadow != null && device.shadow.indoorLocation != null) {
                                           settingCallback.onSuccess(
                                               device.shadow.indoorLocation.name);
                                         } else {
                                           settingCallback.onSuccess(null);
                                         }
                                       }

                                       @Override public void failure(
                                           EstimoteServerException e) {
                                         // Wrapped the same way as every other cloud failure in
                                         // this class, so callers handle one exception type.
                                         settingCallback.onFailure(
                                             new DeviceConnectionException(e));
                                       }
                                     });
            }
          })
          .alwaysAvailable()
          .buildReadOnly();
    }

    /**
     * Identifier of the indoor location assigned to the device.
     */
    public ReadableDeviceSetting<String> id() {
      // Same fetch-and-check flow as name above, returning the indoor location's id instead.
      return builder.newBuilder(SettingId.INDOOR_LOCATION_ID)
          .read(new ReadHandler<String>() {
            @Override public void read(ReadableDeviceSetting<String> readableDeviceSetting,
                                       DeviceConnectionInternal deviceConnectionInternal,
                                       final SettingCallback<String> settingCallback) {
              InternalEstimoteCloud.getInstance()
                  .getDeviceSettings(deviceConnectionInternal.getDevice().deviceId,
                                     new CloudCallback<Device>() {

                                       @Override public void success(Device device) {
                                         if (device.status != null && device.shadow != null && device.shadow.indoorLocation != null) {
                                           // The id is forwarded as stored and is not converted or
                                           // checked, so an unset id also arrives as null.
                                           settingCallback.onSuccess(device.shadow.indoorLocation.id);
                                         } else {
                                           settingCallback.onSuccess(null);
                                         }
                                       }

                                       @Override public void failure(
                                           EstimoteServerException e) {
                                         settingCallback.onFailure(
                                             new DeviceConnectionException(e));
                                       }
                                     });
            }
          })
          .alwaysAvailable()
          .buildReadOnly();
    }
  }
}
