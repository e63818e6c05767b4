/*
 * Checks CloudSettingsMapping's per-setting accessors, which move values between SettingId keys
 * and the cloud model Device.Settings. Each test writes through an accessor into one shared
 * settings object and reads the value back through the same accessor. It then inspects the
 * object's fields to see where the value landed and in what form it is stored.
 */
package com.estimote.sdk.connection.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.nfc.EstimoteNdefMessage;
import com.estimote.sdk.nfc.EstimoteNdefRecord;
import com.estimote.sdk.nfc.internal.EstimoteNdefApplicationRecord;
import com.estimote.sdk.nfc.internal.EstimoteNdefUriRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudSettingsMappingTest {

  /**
   * JUnit builds a new test object for each test, so this starts empty every time. The accessors
   * must therefore create the advertiser lists and entries they write into.
   */
  private final Device.Settings settings = new Device.Settings();

  /**
   * Looks up the accessor in settingsMap. A SettingId without an entry gives a null accessor, and
   * the next line then throws NullPointerException.
   */
  private Object writeThenRead(SettingId id, Object value) {
    CloudSettingsMapping.Accessor accessor = CloudSettingsMapping.settingsMap.get(id);
    accessor.write(settings, value);
    return accessor.read(settings);
  }

  @Test public void accessorsReadBackWhatTheyWriteOnEmptySettings() {
    assertEquals(4242, writeThenRead(SettingId.IBEACON_MAJOR, 4242));
    assertEquals(-12, writeThenRead(SettingId.IBEACON_TX_POWER, -12));
    // Major and tx power go into the same iBeacon entry, so after two writes the list still holds
    // a single element.
    assertEquals(4242, settings.advertisers.iBeacon.get(0).major.intValue());
    assertEquals(1, settings.advertisers.iBeacon.size());
    assertEquals(true, writeThenRead(SettingId.IBEACON_SECURE_UUID_ENABLE, true));
    assertEquals(3, writeThenRead(SettingId.IBEACON_SECURE_UUID_ROTATION_PERIOD_SCALER, 3));
    assertEquals(true, settings.advertisers.iBeacon.get(0).security.enabled);
    // The byte array is kept as lowercase hex text: {0x0a, 0x1b} becomes "0a1b". Generic
    // advertiser instance 1 is recorded with index 2.
    assertArrayEquals(new byte[]{0x0a, 0x1b},
        (byte[]) writeThenRead(SettingId.GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_DATA, new byte[]{0x0a, 0x1b}));
    assertEquals("0a1b", settings.advertisers.generic.get(0).payload);
    assertEquals(2, settings.advertisers.generic.get(0).index.intValue());
    assertEquals(true, writeThenRead(SettingId.MOTION_DETECTION_ENABLE, true));
    assertEquals(1.5f, writeThenRead(SettingId.TEMPERATURE_OFFSET, 1.5f));
  }

  @Test public void nfcRecordsRoundTripThroughTheCloudRecord() {
    EstimoteNdefMessage message = new EstimoteNdefMessage(new EstimoteNdefRecord[]{
        EstimoteNdefRecord.createUriRecord("https://example.com/"),
        EstimoteNdefRecord.createApplicationRecord("com.example.app")});
    // The message is stored as cloud NFC records and rebuilt from them. Each record keeps its kind
    // and content, and a URI record is stored with type URI.
    EstimoteNdefRecord[] records = ((EstimoteNdefMessage) writeThenRead(SettingId.NFC_DATA, message)).getRecords();
    assertEquals("https://example.com/", ((EstimoteNdefUriRecord) records[0]).getUriString());
    assertEquals("com.example.app", ((EstimoteNdefApplicationRecord) records[1]).getPackageName());
    assertEquals(EstimoteNdefRecord.RecordType.URI, settings.generalSettings.nfcRecords.get(0).type);
    // Writing the same message a second time replaces the stored records rather than appending to
    // them, so there are still two.
    assertEquals(2, ((EstimoteNdefMessage) writeThenRead(SettingId.NFC_DATA, message)).getRecords().length);
  }
}
