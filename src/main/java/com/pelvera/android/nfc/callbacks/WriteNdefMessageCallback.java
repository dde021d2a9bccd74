/*
 * Writes a text NDEF message built from sData to the next tag that reader mode finds. It writes
 * directly when the tag supports Ndef, and otherwise formats an NdefFormatable tag with the same
 * message. Success or failure is reported through NfcUtils under the callback name sCallback.
 * Reader mode is turned off on the activity only after a successful write, so after a failure the
 * next tag that is presented is tried again.
 */
package com.pelvera.android.nfc.callbacks;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import com.pelvera.android.nfc.NfcUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;

public class WriteNdefMessageCallback implements NfcAdapter.ReaderCallback{

    private final IXoneActivity activity;
    private final String sCallback;
    private final String sData;

    public WriteNdefMessageCallback(IXoneActivity activity,
                                String sCallback, String sData){
        this.activity = activity;
        this.sCallback = sCallback;
        this.sData = sData;
    }


    @Override
    public void onTagDiscovered(Tag tag) {

        // writeNdefData has already reported any failure, so returning here leaves reader mode on
        // for another attempt.
        if (!writeNdefData(tag)){
            return;
        }

        final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
        if (adapter == null){
            NfcUtils.DebugLog("Error, cannot disable NFC adapter after succesfully writing tag");
        }
        else{
            // The cast needs the IXoneActivity passed to the constructor to be an Activity
            // subclass; otherwise a ClassCastException is thrown after the tag is written.
            adapter.disableReaderMode((Activity) activity);
        }
    }

    private boolean writeNdefData(Tag tag) {

        // Ndef is checked first, so a tag that is already NDEF-formatted is written in place. Only
        // tags without Ndef support go down the formatting path.
        if (NfcUtils.isTechAvailable(tag, Ndef.class)){
            return writeNdefMessageData(tag);
        }

        if (NfcUtils.isTechAvailable(tag, NdefFormatable.class)){
            return writeNdefFormatableData(tag);
        }

        // The tag has neither tech, so the error lists the techs it does offer and no write is
        // attempted.
        final String sMessage = "Incompatible tag. Available tech on tag: "
                + NfcUtils.getAllTechsAvailable(tag);
        NfcUtils.DebugLog(sMessage);
        NfcUtils.onNfcWriteError(activity, tag, sCallback, new UnsupportedOperationException(sMessage));
        return false;
    }

    private boolean writeNdefMessageData(Tag tag) {

        Ndef ndef = null;
        boolean success;

        // Any exception is caught and reported, whether from a null tech object, a failed connect,
        // a lost tag or a message that is too large. The finally block closes the connection on
        // every path.
        try {
            ndef = Ndef.get(tag);
            ndef.connect();
            ndef.writeNdefMessage(NfcUtils.getTextNdefMessage(sData));
            NfcUtils.onNfcWriteSuccess(activity, tag, sCallback);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            NfcUtils.onNfcWriteError(activity, tag, sCallback, e);
            success = false;
        } finally {
            Utils.closeSafely(ndef);
        }
        return success;
    }

    private boolean writeNdefFormatableData(Tag tag) {

        NdefFormatable formatable = null;
        boolean success;

        try {
            formatable = NdefFormatable.get(tag);
            formatable.connect();
            // format writes the message as part of formatting, so a blank tag receives the data in
            // a single step.
            formatable.format(NfcUtils.getTextNdefMessage(sData));
            NfcUtils.onNfcWriteSuccess(activity, tag, sCallback);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            NfcUtils.onNfcWriteError(activity, tag, sCallback, e);
            success = false;
        } finally {
            Utils.closeSafely(formatable);
        }
        return success;
    }

    private Context getApplicationContext(){
        return activity.getApplicationContext();
    }
}
