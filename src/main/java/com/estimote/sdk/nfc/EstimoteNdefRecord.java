/*
 * Wraps an Android NdefRecord together with its kind. The factories build URI and application
 * records, and fromNdefRecord classifies a record read from a tag by its TNF and type bytes. Known
 * kinds become the URI or application subclass; anything else stays a plain record of type OTHER.
 */
package com.estimote.sdk.nfc;

import android.nfc.NdefRecord;

import com.estimote.sdk.nfc.internal.EstimoteNdefApplicationRecord;
import com.estimote.sdk.nfc.internal.EstimoteNdefUriRecord;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One record of the NDEF message the device's NFC tag holds.
 */
public class EstimoteNdefRecord {

  public enum RecordType {
    URI,
    ANDROID_PACKAGE,
    OTHER
  }

  /**
   * Type bytes of an external-type Android application record, compared in fromNdefRecord.
   */
  private static final byte[] ANDROID_PACKAGE_TYPE = "android.com:pkg".getBytes(StandardCharsets.US_ASCII);

  private final NdefRecord ndefRecord;
  private final RecordType recordType;

  protected EstimoteNdefRecord(NdefRecord ndefRecord, RecordType recordType) {
    this.ndefRecord = ndefRecord;
    this.recordType = recordType;
  }

  public static EstimoteNdefRecord createUriRecord(String uri) {
    // Wrapping in the subclass lets callers cast by getRecordType and read the URI back.
    return new EstimoteNdefUriRecord(NdefRecord.createUri(uri));
  }

  public static EstimoteNdefRecord createApplicationRecord(String packageName) {
    return new EstimoteNdefApplicationRecord(NdefRecord.createApplicationRecord(packageName));
  }

  /**
   * Wraps a record read from the device in the class of its type.
   */
  public static EstimoteNdefRecord fromNdefRecord(NdefRecord record) {
    // Both the TNF and the type bytes must match; a URI type under another TNF falls through to
    // OTHER.
    if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_URI)) {
      return new EstimoteNdefUriRecord(record);
    } else if (record.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE && Arrays.equals(record.getType(), ANDROID_PACKAGE_TYPE)) {
      return new EstimoteNdefApplicationRecord(record);
    }
    // Unknown records are kept unchanged, so they survive a read and write cycle.
    return new EstimoteNdefRecord(record, RecordType.OTHER);
  }

  public RecordType getRecordType() {
    return recordType;
  }

  public NdefRecord getNdefRecord() {
    return ndefRecord;
  }
}
