/*
 * Reader-mode callback that writes a prepared NdefMessage to a discovered Ndef tag and, once
 * written, turns reader mode off for the activity. It reports to no script callback: each failure,
 * including a read-only tag, a message larger than the tag's capacity, or an unusable adapter, is
 * shown as a toast.
 */
package com.pelvera.android.nfc.callbacks;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.io.IOException;

public class WriteMdmTagCallback implements NfcAdapter.ReaderCallback {

    private final Activity activity;
    private final Context context;
    private final NdefMessage ndefMessage;

    public WriteMdmTagCallback(Activity activity,
                               NdefMessage ndefMessage){

        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.ndefMessage = ndefMessage;
    }

    @Override
    public void onTagDiscovered(Tag tag) {

        try {

            Ndef ndefTag = Ndef.get(tag);
            ndefTag.connect();

            if (!ndefTag.isWritable()){
                throw new IOException("NFC tag is not writable");
            }

            // Comparing the serialized message length with the tag's capacity fails before any
            // write is attempted.
            if( ndefMessage.getByteArrayLength() > ndefTag.getMaxSize() ) {
                throw new IOException("Not enough space available on NFC tag.");
            }

            ndefTag.writeNdefMessage(ndefMessage);

            // Reaching here means the write succeeded; an adapter problem now still lands in the
            // catch and shows a toast, leaving reader mode on.
            NfcAdapter adapter = getUnsafeNfcAdapter();
            adapter.disableReaderMode(activity);

        } catch (Exception e) {
            e.printStackTrace();
            // The toast reads like "IOException: NFC tag is not writable", or just the class name
            // when the message is empty.
            String sError = e.getClass().getSimpleName();
            if (!TextUtils.isEmpty(e.getMessage()))
                sError += ": " + e.getMessage();

            Utils.showToast(context, sError);
        }
    }

    /**
     * Checks the NFC feature, the default adapter and its enabled state in that order, throwing a
     * different exception for each instead of returning null.
     */
    private NfcAdapter getUnsafeNfcAdapter(){

        final Context context = this.context.getApplicationContext();

        final boolean hasNfcFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);

        if (!hasNfcFeature) {
            throw new UnsupportedOperationException(
                    "WriteMdmTagCallback(): Device does not have an NFC adapter");
        }

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter (context);
        if (adapter == null) {
            throw new NullPointerException("WriteMdmTagCallback(): Cannot obtain NFC adapter");
        }

        boolean nfcEnabled = adapter.isEnabled ();
        if (!nfcEnabled) {
            throw new IllegalStateException(
                    "WriteMdmTagCallback(): NFC adapter must be enabled to use this method");
        }

        return adapter;
    }

}
