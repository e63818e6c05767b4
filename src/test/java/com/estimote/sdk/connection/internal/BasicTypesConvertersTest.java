/*
 * Robolectric tests for the BasicTypesConverters byte converters: numbers stay within bounds and
 * round-trip, and transmit power and temperature offset snap to levels. They also cover byte order
 * of UUIDs, sticker URL encoding, hex keys, bit flags, version strings, MAC addresses, periods and
 * NFC messages. Most cases go through roundTrip, which validates a value, encodes it and decodes
 * it again.
 */
package com.estimote.sdk.connection.internal;

import static com.estimote.sdk.connection.internal.BasicTypesConverters.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.estimote.sdk.MacAddress;
import com.estimote.sdk.connection.settings.Gpio;
import com.estimote.sdk.connection.settings.ScheduledPeriod;
import com.estimote.sdk.connection.settings.Version;
import com.estimote.sdk.nfc.EstimoteNdefMessage;
import com.estimote.sdk.nfc.EstimoteNdefRecord;
import com.estimote.sdk.nfc.internal.EstimoteNdefApplicationRecord;
import com.estimote.sdk.nfc.internal.EstimoteNdefUriRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BasicTypesConvertersTest {

  /**
   * Asserts the value is valid first, then encodes with null as the previous bytes, so it suits
   * only converters that ignore them.
   */
  private static <T> T roundTrip(DeviceProperty.Converter<T> converter, T value) {
    assertTrue(converter.isValid(value));
    return converter.fromBytes(converter.toBytes(null, value));
  }

  @Test public void numbersRoundTripWithinTheirBounds() {
    assertEquals(Integer.valueOf(65535), roundTrip(UINT16_CONVERTER, 65535));
    // Little-endian: 0x1234 is stored low byte first.
    assertArrayEquals(new byte[]{0x34, 0x12}, UINT16_CONVERTER.toBytes(null, 0x1234));
    // Zero is outside the range this converter accepts.
    assertFalse(UINT16_CONVERTER.isValid(0));
    // The test expects this converter to accept -128 to 127 and reject 128.
    assertEquals(Integer.valueOf(-128), roundTrip(UINT8_CONVERTER, -128));
    assertEquals(Integer.valueOf(127), roundTrip(UINT8_CONVERTER, 127));
    assertFalse(UINT8_CONVERTER.isValid(128));
    assertEquals(Integer.valueOf(0), roundTrip(EVENTLOG_COUNT, 0));
    assertEquals(Integer.valueOf(100), roundTrip(ADVERTISING_INTERVAL_CONVERTER, 100));
    assertEquals(Integer.valueOf(10000), roundTrip(ADVERTISING_INTERVAL_CONVERTER, 10000));
    // The advertising interval is accepted from 100 to 10000; values just outside fail.
    assertFalse(ADVERTISING_INTERVAL_CONVERTER.isValid(99));
    assertFalse(ADVERTISING_INTERVAL_CONVERTER.isValid(10001));
    assertEquals(Integer.valueOf(15), roundTrip(ROTATION_PERIOD, 15));
    assertFalse(ROTATION_PERIOD.isValid(16));
    assertEquals(2.5f, roundTrip(AMBIENT_LIGHT_THRESHOLD, 2.5f), 0);
    // The four bytes read little-endian give 640, which the test expects as 2.5.
    assertEquals(2.5f, AMBIENT_LIGHT.fromBytes(new byte[]{(byte) 0x80, 0x02, 0, 0}), 0);
    assertEquals(new Date(4000000000000L), roundTrip(UTC_TIME_CONVERTER, new Date(4000000000000L)));
  }

  @Test public void transmitPowerSnapsToTheNearestLevel() {
    // Values snap to the nearest level: 2 becomes 0, 3 becomes 4, and -26 becomes -30.
    assertEquals(Integer.valueOf(0), roundTrip(TRANSMIT_POWER, 2));
    assertEquals(Integer.valueOf(4), roundTrip(TRANSMIT_POWER, 3));
    assertEquals(Integer.valueOf(-30), roundTrip(TRANSMIT_POWER, -26));
    // A value below the lowest level is written as -30 even though isValid would not accept it.
    assertEquals(-30, TRANSMIT_POWER.toBytes(null, -40)[0]);
    assertFalse(TRANSMIT_POWER.isValid(5));
  }

  @Test public void temperatureOffsetRoundsToQuarterDegrees() {
    // 1.3 rounds to 1.25 and is stored as 0x0140, which is 320, little-endian.
    assertArrayEquals(new byte[]{0x40, 0x01}, TEMPERATURE_OFFSET.toBytes(null, 1.3f));
    // 0xFEC0 read as signed 16 bits is -320, which the test expects as -1.25.
    assertEquals(-1.25f, TEMPERATURE_OFFSET.fromBytes(new byte[]{(byte) 0xC0, (byte) 0xFE}), 0);
    // -31.8 rounds to the nearest quarter, -31.75, which is still within range.
    assertEquals(-31.75f, roundTrip(TEMPERATURE_OFFSET, -31.8f), 0);
    assertFalse(TEMPERATURE_OFFSET.isValid(32.5f));
  }

  @Test public void uuidIsStoredLeastSignificantHalfFirst() {
    UUID uuid = UUID.fromString("b9407f30-f5f8-466e-aff9-25556b57fe6d");
    byte[] bytes = UUID_CONVERTER.toBytes(null, uuid);
    // The UUID's last byte, 0x6d, is stored first and its first byte, 0xb9, is stored last.
    assertEquals(0x6d, bytes[0]);
    assertEquals((byte) 0xb9, bytes[15]);
    assertEquals(uuid, UUID_CONVERTER.fromBytes(bytes));
  }

  @Test public void stickerUrlUsesSchemeAndExpansionCodes() {
    byte[] bytes = STICKER_EDDYSTONE_URL_CONVERTER.toBytes(null, "https://www.estimote.com/");
    assertArrayEquals(new byte[]{10, 1, 'e', 's', 't', 'i', 'm', 'o', 't', 'e', 0}, bytes);
    assertEquals("https://www.estimote.com/", STICKER_EDDYSTONE_URL_CONVERTER.fromBytes(bytes));
    assertEquals("http://go.gl/x", roundTrip(STICKER_EDDYSTONE_URL_CONVERTER, "http://go.gl/x"));
    // Too long for a sticker once encoded, so it fails validation.
    assertFalse(STICKER_EDDYSTONE_URL_CONVERTER.isValid("https://a-very-long-address.com/"));
    assertFalse(STICKER_EDDYSTONE_URL_CONVERTER.isValid("ftp://x.com"));
    assertFalse(STICKER_EDDYSTONE_URL_CONVERTER.isValid(null));
    // A length byte larger than the data present decodes to an empty string instead of throwing.
    assertEquals("", STICKER_EDDYSTONE_URL_CONVERTER.fromBytes(new byte[]{20, 1, 'x'}));
  }

  @Test public void hexKeysMustBe32HexCharacters() {
    String key = "0123456789abcdef0123456789ABCDEF";
    // Mixed-case input comes back lower case.
    assertEquals(key.toLowerCase(), roundTrip(IDENTITY_KEY_CONVERTER, key));
    // 32 hex characters encode to 16 bytes.
    assertEquals(16, ECS_LOCK_CODE_CONVERTER.toBytes(null, key).length);
    assertFalse(IDENTITY_KEY_CONVERTER.isValid(key.substring(1)));
    assertFalse(ECS_LOCK_CODE_CONVERTER.isValid(key.replace('0', 'g')));
  }

  @Test public void bitFlagKeepsTheOtherBits() {
    DeviceProperty.Converter<Boolean> bit10 = bitFlipConverter(10);
    // Bit 10 is bit 2 of the second byte: 0x01 becomes 0x05, and all other bits of the previous
    // value are kept.
    assertArrayEquals(new byte[]{(byte) 0xFF, 0x05}, bit10.toBytes(new byte[]{(byte) 0xFF, 0x01}, true));
    assertArrayEquals(new byte[]{0x00, 0x01}, bit10.toBytes(new byte[]{0x00, 0x05}, false));
    // Bit 7 is the top bit of the first byte.
    assertTrue(bitFlipConverter(7).fromBytes(new byte[]{(byte) 0x80}));
  }

  @Test public void versionStringsStopAtTheTerminator() {
    // Decoding stops at the first zero byte; text after it is dropped.
    assertEquals("D3.4", VERSION_STRING_CONVERTER.fromBytes(new byte[]{'D', '3', '.', '4', 0, 'x'}));
    assertEquals("D3.4", VERSION_STRING_CONVERTER.fromBytes(new byte[]{'D', '3', '.', '4'}));
    // A leading zero byte gives an empty string.
    assertEquals("", VERSION_STRING_CONVERTER.fromBytes(new byte[]{0, 'x'}));
    assertEquals("4.1.0", roundTrip(VERSION_CONVERTER, Version.fromString("4.1.0")).toString());
    // Numeric comparison: 10 beats 9 in the second place.
    assertTrue(Version.fromString("4.10.0").compareTo(Version.fromString("4.9")) > 0);
  }

  @Test public void otherValuesRoundTrip() {
    assertEquals(Boolean.TRUE, roundTrip(BOOLEAN_CONVERTER, true));
    assertEquals("abc", roundTrip(STRING_CONVERTER, "abc"));
    assertEquals(Byte.valueOf((byte) 7), roundTrip(BYTE_CONVERTER, (byte) 7));
    assertArrayEquals(new byte[]{1, 2}, roundTrip(DATA_CONVERTER, new byte[]{1, 2}));
    assertEquals(Gpio.PinConfig.OUTPUT, roundTrip(GPIO_CONFIG, Gpio.PinConfig.OUTPUT));
    MacAddress mac = MacAddress.fromBytes(new byte[]{(byte) 0xD0, 0x0D, 1, 2, 3, 4});
    assertEquals("D0:0D:01:02:03:04", roundTrip(MAC_ADDRESS_CONVERTER, mac).toString());
    // Both values exceed Integer.MAX_VALUE and still round-trip, so the period is stored as
    // unsigned 32-bit.
    ScheduledPeriod period = roundTrip(SCHEDULED_ADVERTISING_CONVERTER, new ScheduledPeriod(3000000000L, 3000003600L));
    assertEquals(3000000000L, period.start);
    assertEquals(3000003600L, period.end);
  }

  @Test public void nfcMessageWithUriAndApplicationRecords() {
    EstimoteNdefMessage message = new EstimoteNdefMessage(new EstimoteNdefRecord[]{
        EstimoteNdefRecord.createUriRecord("https://example.com/beacon"),
        EstimoteNdefRecord.createApplicationRecord("com.example.app")});
    EstimoteNdefRecord[] records = roundTrip(NFC_DATA_CONVERTER, message).getRecords();
    assertEquals("https://example.com/beacon", ((EstimoteNdefUriRecord) records[0]).getUriString());
    assertEquals("com.example.app", ((EstimoteNdefApplicationRecord) records[1]).getPackageName());
    // getSize must equal the encoded length, or the converter and the message disagree on size.
    assertEquals(NFC_DATA_CONVERTER.toBytes(null, message).length, message.getSize());
    // A message with no records is rejected.
    assertFalse(NFC_DATA_CONVERTER.isValid(new EstimoteNdefMessage(new EstimoteNdefRecord[0])));
  }
}
