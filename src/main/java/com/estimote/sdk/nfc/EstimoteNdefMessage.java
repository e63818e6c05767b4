package com.estimote.sdk.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

/**
 * The NDEF message the device's NFC tag holds.
 */
public class EstimoteNdefMessage {

  private final EstimoteNdefRecord[] records;

  public EstimoteNdefMessage(EstimoteNdefRecord[] records) {
    this.records = records;
  }

  /**
   * Returns the array itself, so changes to it change this message.
   */
  public EstimoteNdefRecord[] getRecords() {
    return records;
  }

  /**
   * Bytes of the encoded message; a message without records encodes to nothing.
   */
  public int getSize() {
    // Android's NdefMessage rejects an empty record array, so toNdefMessage throws for a message
    // without records. getSize avoids that.
    return records.length == 0 ? 0 : toNdefMessage().getByteArrayLength();
  }

  public NdefMessage toNdefMessage() {
    NdefRecord[] ndefRecords = new NdefRecord[records.length];
    for (int i = 0; i < records.length; i++) {
      ndefRecords[i] = records[i].getNdefRecord();
    }
    return new NdefMessage(ndefRecords);
  }
}
