package com.estimote.sdk.nfc.internal;

import android.nfc.NdefRecord;

import com.estimote.sdk.nfc.EstimoteNdefRecord;

import java.nio.charset.StandardCharsets;

/**
 * NDEF record naming the Android application that handles the tag.
 */
public class EstimoteNdefApplicationRecord extends EstimoteNdefRecord {

  public EstimoteNdefApplicationRecord(NdefRecord ndefRecord) {
    super(ndefRecord, RecordType.ANDROID_PACKAGE);
  }

  /**
   * The payload is the package name itself, decoded as UTF-8.
   */
  public String getPackageName() {
    return new String(getNdefRecord().getPayload(), StandardCharsets.UTF_8);
  }
}
