/*
 * Push callback that returns the same NdefMessage, given at construction, for every request,
 * ignoring the NfcEvent details.
 */
package com.pelvera.android.nfc.callbacks;

import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;

public class SimpleNdefCallback implements NfcAdapter.CreateNdefMessageCallback {

    private final NdefMessage ndefMessage;

    public SimpleNdefCallback(NdefMessage ndefMessage){

        this.ndefMessage = ndefMessage;
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        return ndefMessage;
    }
}
