/*
 * An NDEF URI record whose URI comes back as text, decoded by the Android record itself.
 */
package com.estimote.sdk.nfc.internal;

import android.nfc.NdefRecord;

import com.estimote.sdk.nfc.EstimoteNdefRecord;

/**
 * NDEF record holding a URI.
 */
public class EstimoteNdefUriRecord extends EstimoteNdefRecord {

  public EstimoteNdefUriRecord(NdefRecord ndefRecord) {
    super(ndefRecord, RecordType.URI);
  }

  public String getUriString() {
    // toUri decodes the URI record format.
    return getNdefRecord().toUri().toString();
  }
}
