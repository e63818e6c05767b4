/*
 * Translates between typed device settings and the raw byte arrays that carry them, through a set
 * of stateless DeviceProperty.Converter constants and one factory for single-bit flags. Each
 * converter pairs fromBytes and toBytes with an isValid check and an expectFormatMessage text
 * describing that check. Multi-byte integers are read little-endian through the shared helpers
 * getUnsignedInt16 and getUnsignedInt32 at the end of the class, and several fixed-point values
 * scale by 256. Only bitFlipConverter reads prevBytes, because it edits one bit inside the
 * existing bytes; every other converter ignores prevBytes and returns the value itself, its own
 * serialized form or a newly built array.
 */
package com.estimote.sdk.connection.internal;

import android.bluetooth.BluetoothGattCharacteristic;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.estimote.sdk.MacAddress;
import com.estimote.sdk.connection.settings.Gpio;
import com.estimote.sdk.connection.settings.ScheduledPeriod;
import com.estimote.sdk.connection.settings.Version;
import com.estimote.sdk.eddystone.internal.EddystoneUtils;
import com.estimote.sdk.internal.utils.ByteUtils;
import com.estimote.sdk.nfc.EstimoteNdefMessage;
import com.estimote.sdk.nfc.EstimoteNdefRecord;
import com.estimote.sdk.repackaged.okio_v1_3_0.okio.ByteString;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Contains {@link com.estimote.sdk.connection.internal.DeviceProperty.Converter converters} for basic types, like Byte, Integer, String and Boolean.<br>
 * Other common converters (like Date, MAC address and Scheduled Period), which conversion is more complex also gathered here.
 */
public class BasicTypesConverters {

  // region Converters implementation

  // region BOOLEAN
  public static final DeviceProperty.Converter<Boolean> BOOLEAN_CONVERTER = new DeviceProperty.Converter<Boolean>() {
    @Override
    public Boolean fromBytes(byte[] bytes) {
      // Only the first byte is read, and Java bytes are signed, so 0x01 to 0x7F read as true while
      // 0x00 and 0x80 to 0xFF read as false.
      return bytes[0] > 0;
    }

    @Override
    public byte[] toBytes(byte[] prevBytes, Boolean value) {
      // Always writes a single byte of 1 or 0; unboxing a null value would throw
      // NullPointerException, which is the case isValid rejects.
      return new byte[] { ((byte) (value ? 1 : 0)) };
    }

    @Override
    public boolean isValid(Boolean value) {
      return value != null;
    }

    @Override
    public String expectFormatMessage() {
      return "Value is not null";
    }
  };
  // endregion

  // region STRING
  public static final DeviceProperty.Converter<String> STRING_CONVERTER = new DeviceProperty.Converter<String>() {
    @Override
    public String fromBytes(byte[] bytes) {
      // Decodes with the platform default charset, the same one toBytes encodes with, so text
      // round-trips on one platform.
      return new String(bytes);
    }

    @Override
    public byte[] toBytes(byte[] prevBytes, String value) {
      return value.getBytes();
    }

    @Override
    public boolean isValid(String value) {
      return value != null;
    }

    @Override
    public String expectFormatMessage() {
      return "Value is not null";
    }
  };
  //endregion

  // region BYTE
  public static final DeviceProperty.Converter<Byte> BYTE_CONVERTER = new DeviceProperty.Converter<Byte>() {
    @Override
    public Byte fromBytes(byte[] bytes) {
      // Only the first byte is returned; any further bytes are ignored.
      return bytes[0];
    }

    @Override
    public byte[] toBytes(byte[] prevBytes, Byte value) {
      return new byte[]{value};
    }

    @Override
    public boolean isValid(Byte value) {
      return value != null;
    }

    @Override
    public String expectFormatMessage() {
      return "Value is not null";
    }
  };
  // endregion

  // region BYTES_ARRAY
  public static final DeviceProperty.Converter<byte[]> DATA_CONVERTER = new DeviceProperty.Converter<byte[]>() {
    @Override
    public byte[] fromBytes(byte[] bytes) {
      // The array is passed through without a copy in both directions, so the caller and the
      // property share the same array instance.
      return bytes;
    }

    @Override
    public byte[] toBytes(byte[] prevBytes, byte[] value) {
      return value;
    }

    @Override
    public boolean isValid(byte[] value) {
      return value != null;
    }

    @Override
    public String expectFormatMessage() {
      return "Value is not null";
    }
  };
  // endregion

  // region VERSION
  public static final DeviceProperty.Converter<Version> VERSION_CONVERTER = new DeviceProperty.Converter<Version>() {
    @Override
    public Version fromBytes(byte[] bytes) {
      // The bytes are read as version text in the default charset and parsed by
      // Version.fromString; toBytes writes Version.toString back the same way.
      return Version.fromString(new String(bytes));
    }

    @Override
    public byte[] toBytes(byte[] prevBytes, Version value) {
      return value.toString().getBytes();
    }

    @Override
    public boolean isValid(Version value) {
      return value != null;
    }

    @Override
    public String expectFormatMessage() {
      return "Value is not null";
    }
  };
  // endregion

  // region UINT16
  public static final DeviceProperty.Converter<Integer> UINT16_CONVERTER = new DeviceProperty.Converter<Integer>() {
    @Override
    public Integer fromBytes(byte[] bytes) {
      // Reads the first two bytes as an unsigned little-endian value, so {0x10, 0x27} gives 0x2710
      // = 10000; results span 0 to 65535.
      return getUnsignedInt16(bytes);
    }

    @Override
    public byte[] toBytes(byte[] prevBytes, Integer value) {
      return ByteUtils.toByteArray(value, BluetoothGattCharacteristic.FORMAT_UINT16);
    }

    @Override
    public boolean isValid(Integer value) {
      return value != null && value > 0;
    }

    @Override
    public String expectFormatMessage() {
      return "Value should be not null and positive";
    }
  };
  // endregion

  // region UINT8
  public static final DeviceProperty.Converter<Integer> UINT8_CONVERTER = new DeviceProperty.Converter<Integer>() {
    @Override
    public Integer fromBytes(byte[] bytes) {
      // The byte is sign-extended, so 0xFF reads as -1, which matches the signed range isValid
      // accepts and the FORMAT_SINT8 used when writing.
      return (int) bytes[0];
    }

    @Override
    public byte[] toBytes(byte[] prevBytes, Integer value) {
      return ByteUtils.toByteArray(value, BluetoothGattCharacteristic.FORMAT_SINT8);
    }

    @Override
    public boolean isValid(Integer value) {
      return value != null && value >= -128 && value < 128;
    }

    @Override
    public String expectFormatMessage() {
      return "Value should be not null and between -128 and 127";
    }
  };
  // endregion

  // region EVENTLOG COUNT
  public static final DeviceProperty.Converter<Integer> EVENTLOG_COUNT = new DeviceProperty.Converter<Integer>() {
    @Override
    public Integer fromBytes(byte[] bytes) {
      // Masked to unsigned, so 0xFF reads as 255 instead of -1.
      return unsignedByteToInt(bytes[0]);
    }

    @Override
    public byte[] toBytes(byte[] prevBytes, Integer value) {
      return ByteUtils.toByteArray(value, BluetoothGattCharacteristic.FORMAT_UINT8);
    }

    @Override
    public boolean isValid(Integer value) {
      return value != null && value >= 0;
    }

    @Override
    public String expectFormatMessage() {
      return "Value should be not null and positive";
    }
  };
  // endregion

  // region UTC TIME
  public static final DeviceProperty.Converter<Date> UTC_TIME_CONVERTER = new DeviceProperty.Converter<Date>() {
    @Override
    public Date fromBytes(byte[] bytes) {
      // The four bytes are an unsigned little-endian count of seconds since the Unix epoch, scaled
      // to milliseconds; a raw value of 1000 becomes Date(1000000).
      return new Date(TimeUnit.SECONDS.toMillis(getUnsignedInt32(bytes)));
    }

    @Override
    public byte[] toBytes(byte[] prevBytes, Date value) {
      // Milliseconds are truncated to whole seconds and narrowed to int before being written as
      // four bytes, so 1500 ms is stored as 1 second and the fraction is lost.
      return ByteUtils.toByteArray((int) TimeUnit.MILLISECONDS.toSeconds(value.getTime()), BluetoothGattCharacteristic.FORMAT_UINT32);
    }

    @Override
    public boolean isValid(Date value) {
      return value != null;
    }

    @Override
    public String expectFormatMessage() {
      return "Value should be not null and positive";
    }
  };
  // endregion

  // region MAC ADDRESS
  public static final DeviceProperty.Converter<MacAddress> MAC_ADDRESS_CONVERTER = new DeviceProperty.Converter<MacAddress>() {
    @Override
    public MacAddress fromBytes(byte[] bytes) {
      return MacAddress.fromBytes(bytes);
    }

    @Override
    public byte[] toBytes(byte[] prevBytes, MacAddress value) {
      return value.toBytes();
    }

    @Override
    public boolean isValid(MacAddress value) {
      return value != null;
    }

    @Override
    public String expectFormatMessage() {
      return "MAC address should be not null";
    }
  };
  // endregion

  // region ADVERTISING_INTERVAL
  public static final DeviceProperty.Converter<Integer> ADVERTISING_INTERVAL_CONVERTER = new DeviceProperty.Converter<Integer>() {
    @Override
    public Integer fromBytes(byte[] bytes) {
      // Same little-endian 16-bit read as UINT16_CONVERTER; only isValid differs, accepting 100 to
      // 10000 inclusive.
      return getUnsignedInt16(bytes);
    }

    @Override
    public byte[] toBytes(byte[] prevBytes, Integer value) {
      return ByteUtils.toByteArray(value, BluetoothGattCharacteristic.FORMAT_UINT16);
    }

    @Override
    public boolean isValid(Integer value) {
      return value != null && value >= 100 && value <= 10000;
    }

    @Override
    public String expectFormatMessage() {
      return "Value should be not null and positive between 100 and 10000";
    }
  };
  // endregion

  // region SCHEDULED ADVERTISING
  public static final DeviceProperty.Converter<ScheduledPeriod> SCHEDULED_ADVERTISING_CONVERTER = new DeviceProperty.Converter<ScheduledPeriod>() {
    @Override
    public ScheduledPeriod fromBytes(byte[] bytes) {
      // Bytes 0-3 and 4-7 are each read as unsigned little-endian 32-bit values and passed to
      // ScheduledPeriod in that order. copyOfRange pads a short array with zeros as long as it
      // holds at least four bytes; a shorter array throws.
      return new ScheduledPeriod(getUnsignedInt32(Arrays.copyOfRange(bytes, 0, 4)), getUnsignedInt32(Arrays.copyOfRange(bytes, 4, 8)));
    }

    @Override
    public byte[] toBytes(byte[] prevBytes, ScheduledPeriod value) {
      return value.toBytes();
    }

    @Override
    public boolean isValid(ScheduledPeriod value) {
      return value != null;
    }

    @Override
    public String expectFormatMessage() {
      return "Value should not be null";
    }
  };
  // endregion

  // region ROTATION PERIOD
  public static final DeviceProperty.Converter<Integer> ROTATION_PERIOD = new DeviceProperty.Converter<Integer>() {
    @Override
    public Integer fromBytes(byte[] bytes) {
      // The byte is sign-extended, while isValid only accepts 0 to 15.
      return (int) bytes[0];
    }

    @Override
    public byte[] toBytes(byte[] prevBytes, Integer value) {
      return ByteUtils.toByteArray(value, BluetoothGattCharacteristic.FORMAT_UINT8);
    }

    @Override
    public boolean isValid(Integer value) {
      return value != null && value >= 0 && value <= 15;
    }

    @Override
    public String expectFormatMessage() {
      return "Value should be not null and positive between 100 and 10000";
    }
  };
  // endregion

  // region TRANSMIT POWER
  public static final DeviceProperty.Converter<Integer> TRANSMIT_POWER = new DeviceProperty.Converter<Integer>() {
    // Must stay sorted ascending, since toBytes finds the nearest level with Arrays.binarySearch;
    // fromBytes does not check values against this list.
    private final int[] VALID_POWER_VALUES = new int[]{-30, -20, -16, -12, -8, -4, 0, 4};

    @Override
    public Integer fromBytes(byte[] bytes) {
      return (int) bytes[0];
    }

    @Override
    public byte[] toBytes(byte[] prevBytes, Integer value) {
      // binarySearch returns the index on an exact match, otherwise -(insertionPoint) - 1, where
      // insertionPoint is the index of the first larger element.
      int nearestIndex = Arrays.binarySearch(VALID_POWER_VALUES, value);
      if (nearestIndex < 0) {
        // Not an exact match: pick the closest supported power level
        int insertionPoint = -nearestIndex - 1;
        // Values below -30 clamp to the first level, and values above 4 clamp to the last.
        if (insertionPoint == 0) {
          nearestIndex = 0;
        } else if (insertionPoint >= VALID_POWER_VALUES.length) {
          nearestIndex = VALID_POWER_VALUES.length - 1;
        } else {
          // Between two neighbours the closer level wins and a tie goes to the lower one. For -10
          // the insertion point is 4, the neighbours are -12 and -8, both 2 away, so -12 is
          // chosen; -9 is 3 from -12 and 1 from -8, so -8 is chosen.
          nearestIndex = (value - VALID_POWER_VALUES[insertionPoint - 1] <= VALID_POWER_VALUES[insertionPoint] - value)
              ? insertionPoint - 1 : insertionPoint;
        }
      }
      // The chosen level is stored as one signed byte, so -12 is written as 0xF4.
      return new byte[]{
          (byte) VALID_POWER_VALUES[nearestIndex]
      };
    }

    @Override
    public boolean isValid(Integer value) {
      return value != null && value >= -30 && value <= 4;
    }

    @Override
    public String expectFormatMessage() {
      return "Value should be not null and positive between 100 and 10000";
    }
  };
  // endregion

  // region AMBIENT LIGHT
  public static final DeviceProperty.Converter<Float> AMBIENT_LIGHT = new DeviceProperty.Converter<Float>() {
    @Override
    public Float fromBytes(byte[] bytes) {
      // The unsigned little-endian 32-bit value is fixed-point with eight fractional bits, so a
      // raw 384 (0x180) reads as 1.5.
      return getUnsignedInt32(bytes) / 256.0f;
    }

    @Override
    public byte[] toBytes(byte[] prevBytes, Float value) {
      // Always throws, so this property cannot be written through this converter.
      throw new UnsupportedOperationException("Light value is read-only");
    }

    @Override
    public boolean isValid(Float value) {
      return value != null && 0 <= value && value <= 10000;
    }

    @Override
    public String expectFormatMessage() {
      return "Ambient light value should be non-negative";
    }
  };
  // endregion

  // region AMBIENT LIGHT THRESHOLD
  public static final DeviceProperty.Converter<Float> AMBIENT_LIGHT_THRESHOLD = new DeviceProperty.Converter<Float>() {
    @Override
    public Float fromBytes(byte[] bytes) {
      return getUnsignedInt32(bytes) / 256.0f;
    }

    @Override
    public byte[] toBytes(byte[] prevBytes, Float value) {
      // Inverse of fromBytes: multiplies by 256 and truncates toward zero, so 1.5 becomes 384, and
      // 1.003 becomes 256.768, stored as 256, losing anything finer than 1/256.
      return ByteUtils.toByteArray((int) (value * 256.0), BluetoothGattCharacteristic.FORMAT_UINT32);
    }

    @Override
    public boolean isValid(Float value) {
      return value != null && 0 <= value && value <= 10000;
    }

    @Override
    public String expectFormatMessage() {
      return "Ambient light value should be non-negative";
    }
  };
  // endregion

  // region TEMPERATURE_OFFSET
  public static final DeviceProperty.Converter<Float> TEMPERATURE_OFFSET = new DeviceProperty.Converter<Float>() {
    // Offsets are rounded to quarter-degree steps before encoding.
    private static final float STEP = 0.25f;

    @Override
    public Float fromBytes(byte[] bytes) {
      // The 16-bit little-endian raw value is passed through ByteUtils.unsignedToSigned with a
      // width of 16, then divided by 256, so a signed result of 64 reads as 0.25.
      return ByteUtils.unsignedToSigned(getUnsignedInt16(bytes), 16) / 256.0f;
    }

    @Override
    public byte[] toBytes(byte[] prevBytes, Float value) {
      // Rounds to the nearest multiple of 0.25: 1.3 / 0.25 = 5.2 rounds to 5, giving 1.25.
      float roundedTemp = Math.round(value / (double) STEP) * STEP;
      // Scales by 256 (1.25 becomes 320 = 0x0140) and narrows to short before the 0xFFC0 mask
      // clears the low six bits; a quarter-degree multiple times 256 is a multiple of 64, so those
      // bits are already zero. For -0.5 the short is -128 (0xFF80), which the mask leaves
      // unchanged.
      return ByteUtils.toByteArray((short) (((short) (roundedTemp * 256.0)) & 0xFFC0), BluetoothGattCharacteristic.FORMAT_UINT16);
    }

    @Override
    public boolean isValid(Float value) {
      return value != null && -32 <= value && value <= 32;
    }

    @Override
    public String expectFormatMessage() {
      return "Temperature offset value should be between -32 and 32 deg C";
    }
  };
  // endregion

  // region IDENTITY KEY
  public static final DeviceProperty.Converter<String> IDENTITY_KEY_CONVERTER = new DeviceProperty.Converter<String>() {
    @Override
    public String fromBytes(byte[] bytes) {
      // ByteString.hex writes two lowercase hex digits per byte, so 16 stored bytes become the
      // 32-character string isValid expects.
      return ByteString.of(bytes).hex();
    }

    @Override
    public byte[] toBytes(byte[] prevBytes, String value) {
      // decodeHex turns the 32 hex digits into 16 bytes; it throws IllegalArgumentException for an
      // odd length or a non-hex character.
      return ByteString.decodeHex(value).toByteArray();
    }

    @Override
    public boolean isValid(String value) {
      // Requires exactly 32 hex digits of either case, which decodes to 16 bytes.
      return value != null && isHexadecimal(value) && value.length() == 32;
    }

    @Override
    public String expectFormatMessage() {
      return "Identity key value must be a 32 character string.";
    }
  };
  // endregion

  // region ECS LOCK CODE
  public static final DeviceProperty.Converter<String> ECS_LOCK_CODE_CONVERTER = new DeviceProperty.Converter<String>() {
    @Override
    public String fromBytes(byte[] bytes) {
      return ByteString.of(bytes).hex();
    }

    @Override
    public byte[] toBytes(byte[] prevBytes, String value) {
      return ByteString.decodeHex(value).toByteArray();
    }

    @Override
    public boolean isValid(String value) {
      // Same 32-hex-digit rule as IDENTITY_KEY_CONVERTER.
      return value != null && isHexadecimal(value) && value.length() == 32;
    }

    @Override
    public String expectFormatMessage() {
      return "Lock code value must be a 32 character string.";
    }
  };
  // endregion

  // region GPIO CONFIG
  public static final DeviceProperty.Converter<Gpio.PinConfig> GPIO_CONFIG = new DeviceProperty.Converter<Gpio.PinConfig>() {
    @Override
    public Gpio.PinConfig fromBytes(byte[] bytes) {
      // Only the low two bits index PinConfig.values(), so 0x06 selects index 2. The mapping
      // follows enum declaration order, so reordering the constants changes what each stored value
      // means.
      return Gpio.PinConfig.values()[bytes[0] & 0x03];
    }

    @Override
    public byte[] toBytes(byte[] prevBytes, Gpio.PinConfig value) {
      // Writes the ordinal, the inverse of fromBytes for ordinals 0 to 3.
      return new byte[]{(byte) value.ordinal()};
    }

    @Override
    public boolean isValid(Gpio.PinConfig value) {
      return value != null;
    }

    @Override
    public String expectFormatMessage() {
      return "Value is not null";
    }
  };
  // endregion

  // region VERSION STRING
  public static final DeviceProperty.Converter<String> VERSION_STRING_CONVERTER = new DeviceProperty.Converter<String>() {
    @Override
    public String fromBytes(byte[] bytes) {
      int indexOfFirstZeroByte = 0;
      // Scans for the first zero byte, treating it as a terminator; with no zero byte the index
      // ends at bytes.length and the whole array is kept.
      while (indexOfFirstZeroByte < bytes.length && bytes[indexOfFirstZeroByte] != 0) {
        indexOfFirstZeroByte++;
      }
      if (indexOfFirstZeroByte == bytes.length - 1 && bytes[indexOfFirstZeroByte] != 0) {
        return "Unknown";
      }
      // Keeps only the bytes before the terminator, so {'1', '.', '2', 0, 0} decodes to "1.2".
      byte[] strBytes = new byte[indexOfFirstZeroByte];
      for (int i = 0; i != indexOfFirstZeroByte; i++) {
        strBytes[i] = bytes[i];
      }
      return new String(strBytes);
    }

    @Override
    public byte[] toBytes(byte[] prevBytes, String value) {
      return value.getBytes();
    }

    @Override
    public boolean isValid(String value) {
      return value != null && value.length() > 20;
    }

    @Override
    public String expectFormatMessage() {
      return "Version should not be null and longer than 20 characters";
    }
  };
  // endregion

  // region STICKER EDDYSTONE URL

  /**
   * StickerEddystoneUrl is stored in the device as a byte array with following format:<br>
   * {length with scheme prefix(1byte)}{scheme(1byte)}{url(rest of bytes)}
   */
  public static final DeviceProperty.Converter<String> STICKER_EDDYSTONE_URL_CONVERTER = new DeviceProperty.Converter<String>() {
    @Override
    public String fromBytes(byte[] bytes) {
      if (bytes.length == 0) {
        return "";
      }
      // The first byte counts the scheme byte plus the URL, so one is subtracted: {0x04, scheme,
      // a, b, c} gives a URL length of 3. Because bytes are signed, a count of 0x80 or more turns
      // negative and fails the check below.
      int urlLength = bytes[0] - 1;
      // Rejects lengths that do not fit after the two header bytes; any extra trailing bytes are
      // ignored.
      if (urlLength < 0 || urlLength > bytes.length - 2) {
        return "";
      }
      byte[] urlBytes = new byte[urlLength];
      System.arraycopy(bytes, 2, urlBytes, 0, urlLength);
      String eddystoneUrl = "";
      // Any exception while decoding the scheme or the body leaves the empty string, so callers
      // get "" both for an empty array and for an undecodable URL.
      try {
        eddystoneUrl = EddystoneUtils.urlScheme(bytes[1]) + EddystoneUtils.encodedUrl(urlBytes, 0);
      } catch (Exception ignored) {
      }

      return eddystoneUrl;
    }

    @Override
    public byte[] toBytes(byte[] prevBytes, String value) {
      return EddystoneUtils.urlToBytesForSticker(value);
    }

    @Override
    public boolean isValid(String value) {
      try {
        // Valid only when EddystoneUtils can encode the URL and the encoded form is at most 16
        // bytes.
        byte[] data = EddystoneUtils.urlToBytesForSticker(value);
        return data.length <= 16;
      } catch (IllegalArgumentException exc) {
        // the URL could not be encoded
        return false;
      }
    }

    @Override
    public String expectFormatMessage() {
      return "URL cannot be bigger than 15 bytes and cannot be empty.";
    }
  };
  //endregion

  // region UUID
  public static final DeviceProperty.Converter<UUID> UUID_CONVERTER = new DeviceProperty.Converter<UUID>() {
    @Override
    public UUID fromBytes(byte[] bytes) {
      // The low 64 bits are stored first and each half is little-endian, so the byte order is the
      // reverse of the UUID's printed form. At least 16 bytes are needed, or getLong throws
      // BufferUnderflowException.
      ByteBuffer buffer = ByteBuffer.wrap(bytes);
      buffer.order(ByteOrder.LITTLE_ENDIAN);

      long lsb = buffer.getLong();
      long msb = buffer.getLong();

      return new UUID(msb, lsb);
    }

    @Override
    public byte[] toBytes(byte[] prevBytes, UUID value) {
      // Mirrors fromBytes, writing 16 bytes with the least significant half first and both halves
      // little-endian, so a round trip yields an equal UUID.
      ByteBuffer buffer = ByteBuffer.allocate(16);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.putLong(value.getLeastSignificantBits());
      buffer.putLong(value.getMostSignificantBits());
      return buffer.array();
    }

    @Override
    public boolean isValid(UUID value) {
      return value != null;
    }

    @Override
    public String expectFormatMessage() {
      return "UUID must be 32 characters without dashes";
    }
  };
  // endregion

  // region NFCDATA
  public static final DeviceProperty.Converter<EstimoteNdefMessage> NFC_DATA_CONVERTER = new DeviceProperty.Converter<EstimoteNdefMessage>() {

    @Override
    public EstimoteNdefMessage fromBytes(byte[] bytes) {
      try {
        // Parses the raw bytes as an NDEF message, then wraps each record; a FormatException is
        // rethrown as the unchecked IllegalArgumentException.
        NdefRecord[] ndefRecords = new NdefMessage(bytes).getRecords();
        EstimoteNdefRecord[] records = new EstimoteNdefRecord[ndefRecords.length];
        for (int i = 0; i < ndefRecords.length; i++) {
          records[i] = EstimoteNdefRecord.fromNdefRecord(ndefRecords[i]);
        }
        return new EstimoteNdefMessage(records);
      } catch (FormatException e) {
        throw new IllegalArgumentException("Device holds no valid NDEF message", e);
      }
    }

    @Override
    public byte[] toBytes(byte[] prevBytes, EstimoteNdefMessage value) {
      return value.toNdefMessage().toByteArray();
    }

    @Override
    public boolean isValid(EstimoteNdefMessage value) {
      // Requires at least one record and a size of at most 256; exactly 256 is accepted.
      return value != null && value.getRecords().length != 0 && value.getSize() <= 256;
    }

    @Override
    public String expectFormatMessage() {
      return "NDEF message size should be less then 256 bytes and should contain at least one record.";
    }
  };
  // endregion

  //region UTILS
  private static int getUnsignedInt16(byte[] bytes) {
    // Little-endian: byte 0 is the low byte, so {0x34, 0x12} gives 0x1234 = 4660. Only the first
    // two bytes are read.
    return unsignedByteToInt(bytes[0]) +
        ((unsignedByteToInt(bytes[1])) << 8);
  }

  private static long getUnsignedInt32(byte[] bytes) {
    // Returns long because values reach 0xFFFFFFFF. The top byte is widened to long before the
    // 24-bit shift so that 0x80 or more stays positive: {0, 0, 0, 0x80} gives 2147483648.
    return unsignedByteToInt(bytes[0]) +
        ((unsignedByteToInt(bytes[1])) << 8) +
        ((unsignedByteToInt(bytes[2])) << 16) +
        ((long) unsignedByteToInt(bytes[3]) << 24);
  }

  private static int unsignedByteToInt(byte value) {
    // Undoes sign extension, so (byte) -1 becomes 255.
    return value & 0xFF;
  }

  /**
   * Builds a converter for one flag inside a multi-byte bitfield. Bits count from the lowest bit
   * of byte 0, so bit 10 lands in byte 1 with mask 0x04.
   */
  public static DeviceProperty.Converter<Boolean> bitFlipConverter(final int bit) {
    return new DeviceProperty.Converter<Boolean>() {
      @Override
      public Boolean fromBytes(byte[] bytes) {
        int bytePos = bit / 8;
        int bitPos = bit % 8;

        // The masked result is either 0 or the positive mask, since the mask is at most 0x80, so
        // the > 0 test is exact.
        return (bytes[bytePos] & (1 << bitPos)) > 0;
      }

      @Override
      public byte[] toBytes(byte[] prevBytes, Boolean value) {
        int bytePos = bit / 8;
        int bitPos = bit % 8;

        // Changes only the target bit of prevBytes in place and returns that same array, so the
        // other flags keep their current values. prevBytes must hold the current bitfield and
        // reach at least byte bit / 8.
        if (value) {
          prevBytes[bytePos] |= (1 << bitPos);
        } else {
          prevBytes[bytePos] &= ~(1 << bitPos);
        }

        return prevBytes;
      }

      @Override
      public boolean isValid(Boolean value) {
        return value != null;
      }

      @Override
      public String expectFormatMessage() {
        return "Value should be not null";
      }
    };
  }

  /**
   * Formats the first 16 bytes as 8-4-4-4-12 hex groups, in stored byte order.
   */
  private static String uuidStringFromBytes(byte[] bytes) {
    return String.format("%s-%s-%s-%s-%s",
        ByteString.of(Arrays.copyOfRange(bytes, 0, 4)).hex(),
        ByteString.of(Arrays.copyOfRange(bytes, 4, 6)).hex(),
        ByteString.of(Arrays.copyOfRange(bytes, 6, 8)).hex(),
        ByteString.of(Arrays.copyOfRange(bytes, 8, 10)).hex(),
        ByteString.of(Arrays.copyOfRange(bytes, 10, 16)).hex()
    );
  }

  /**
   * Needs at least one hex digit of either case, so the empty string does not match.
   */
  private static final Pattern HEXADECIMAL_PATTERN = Pattern.compile("^[0-9a-fA-F]+$");
  private static boolean isHexadecimal(String value) {
    return HEXADECIMAL_PATTERN.matcher(value).matches();
  }

  //endregion
  // endregion
}
