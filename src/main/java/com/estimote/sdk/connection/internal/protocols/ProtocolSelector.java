/*
 * Chooses a device's protocol from its discovered GATT services. For the one recognised service,
 * it builds a ProtocolBundle holding the protocol, the property descriptors, a challenge
 * authenticator keyed with the cloud device's auth key, a cloud sync engine and a firmware updater
 * for the scanned device.
 */
package com.estimote.sdk.connection.internal.protocols;

import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.connection.internal.CloudSyncEngine;
import com.estimote.sdk.connection.scanner.ConfigurableDevice;

import java.util.List;

/**
 * Picks the protocol a connected device speaks from its discovered services.
 */
public class ProtocolSelector {

  private final Context context;

  public ProtocolSelector(Context context) {
    this.context = context;
  }

  /**
   * @return null when no known protocol's service is among the services
   */
  public ProtocolBundle detectProtocol(Device device, ConfigurableDevice configurableDevice,
      List<BluetoothGattService> services) {
    // Services are checked in the order given; the first service matching a known protocol
    // decides.
    for (BluetoothGattService service : services) {
      if (ConfigurationProtocol.SERVICE_UUID.equals(service.getUuid())) {
        // Each call builds new protocol, authenticator, sync engine and updater objects; only the
        // descriptor list is a shared static.
        return new ProtocolBundle(new ConfigurationProtocol(), ConfigurationProtocol.DESCRIPTORS,
            new ChallengeAuthenticator(device.authKey), new CloudSyncEngine(),
            new FirmwareUpdater(context, configurableDevice));
      }
    }
    // The caller must handle null, which means the device speaks no protocol this selector knows.
    return null;
  }

  /**
   * Everything a connection needs to work with one protocol.
   */
  public static class ProtocolBundle {
    public final Protocol protocol;
    public final List<PropertyDescriptor> propertyDescriptors;
    public final DeviceAuthenticator authenticator;
    public final CloudSyncEngine cloudSyncEngine;
    public final FirmwareUpdater firmwareUpdater;

    public ProtocolBundle(Protocol protocol, List<PropertyDescriptor> propertyDescriptors,
        DeviceAuthenticator authenticator, CloudSyncEngine cloudSyncEngine, FirmwareUpdater firmwareUpdater) {
      this.protocol = protocol;
      this.propertyDescriptors = propertyDescriptors;
      this.authenticator = authenticator;
      this.cloudSyncEngine = cloudSyncEngine;
      this.firmwareUpdater = firmwareUpdater;
    }
  }
}
