/*
 * Reader-mode callback that wipes a discovered tag's NDEF content and reports the outcome to the
 * script callback named by sCallback. onTagDiscovered delegates to formatNdef, which picks a
 * strategy from the tag's technologies: a tag exposing NdefFormatable is formatted with no initial
 * message, otherwise an Ndef tag is overwritten with a message holding one empty record. Each
 * strategy reports success or error itself through NfcUtils, so onTagDiscovered only decides
 * whether to leave reader mode, which happens only after a successful write.
 */
package com.pelvera.android.nfc.callbacks;

import android.app.Activity;
import android.content.Context;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import com.pelvera.android.nfc.NfcUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;

public class FormatNdefTagCallback implements NfcAdapter.ReaderCallback {

    private final IXoneActivity activity;
    private final String sCallback;

    public FormatNdefTagCallback(IXoneActivity activity,
                                 String sCallback){

        this.activity = activity;
        this.sCallback = sCallback;
    }

    @Override
    public void onTagDiscovered(Tag tag) {

        // On failure reader mode stays enabled, so another tag can be presented; the error was
        // already reported inside formatNdef.
        if (!formatNdef(tag))
            return;

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
        if (adapter==null){
            NfcUtils.DebugLog("Error, cannot disable NFC adapter after succesfully writing tag");
        }
        else {
            // The cast requires the IXoneActivity passed to the constructor to be an Activity at
            // runtime, and no exception handler surrounds it here.
            adapter.disableReaderMode((Activity) activity);
        }
    }

    private boolean formatNdef(Tag tag) {

        // NdefFormatable is checked first, so a tag listing both technologies takes the format
        // path rather than the overwrite path.
        if (NfcUtils.isTechAvailable(tag, NdefFormatable.class)){
            return formatNdefFormatableTag(tag);
        }
        else if (NfcUtils.isTechAvailable(tag, Ndef.class)){
            return formatNdefTag(tag);
        }
        else {
            String message = "Incompatible tag. Available tech on tag: " + NfcUtils.getAllTechsAvailable(tag);
            NfcUtils.DebugLog(message);
            NfcUtils.onNfcWriteError(activity, tag, sCallback, new UnsupportedOperationException(message));
            return false;
        }
    }

    private boolean formatNdefTag(Tag tag) {

        Ndef ndefTag = Ndef.get(tag);
        try {
            ndefTag.connect();
            ndefTag.writeNdefMessage(getEmptyNdefMessage());
            NfcUtils.onNfcWriteSuccess(activity, tag, sCallback);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            NfcUtils.onNfcWriteError(activity, tag, sCallback, e);
            return false;
        } finally {
            Utils.closeSafely(ndefTag);
        }
    }

    private boolean formatNdefFormatableTag(Tag tag){

        NdefFormatable ndefTag = NdefFormatable.get(tag);
        try {
            ndefTag.connect();
            // A null message formats the tag without writing any initial NDEF message.
            ndefTag.format(null);
            NfcUtils.onNfcWriteSuccess(activity, tag, sCallback);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            NfcUtils.onNfcWriteError(activity, tag, sCallback, e);
            return false;
        } finally {
            Utils.closeSafely(ndefTag);
        }
    }

    private NdefMessage getEmptyNdefMessage() {

        // TNF_EMPTY with null type, id and payload gives a record carrying no data, so the written
        // message replaces whatever the tag held.
        NdefRecord record = new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null);
        return new NdefMessage(record);
    }

    private Context getApplicationContext(){
        return activity.getApplicationContext();
    }
}
