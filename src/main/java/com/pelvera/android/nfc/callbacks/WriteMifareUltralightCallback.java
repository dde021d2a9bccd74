/*
 * Reader-mode callback that writes each item of lstData to consecutive MifareUltralight pages
 * starting at page 0, then reports success to the script callback named by sCallback and disables
 * reader mode. Item i is encoded as US-ASCII and written to page i, so the list order fixes the
 * page layout. A missing technology or any write error goes to NfcUtils.onNfcWriteError, and items
 * written before the failure remain on the tag.
 */
package com.pelvera.android.nfc.callbacks;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.text.TextUtils;

import com.pelvera.android.nfc.NfcUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class WriteMifareUltralightCallback implements NfcAdapter.ReaderCallback{

    private final IXoneActivity activity;
    private final String sCallback;
    private final ArrayList<?> lstData;

    public WriteMifareUltralightCallback(IXoneActivity activity,
                                         String sCallback,
                                         ArrayList<?> lstData){

        this.activity = activity;
        this.sCallback = sCallback;
        this.lstData = lstData;

        if (activity == null)
            throw new IllegalArgumentException("No activity object set");

        if (TextUtils.isEmpty(sCallback))
            throw new IllegalArgumentException("No callback set");

        if (lstData == null)
            throw new IllegalArgumentException("No data list to read set");
    }

    @Override
    public void onTagDiscovered(Tag tag) {

        NfcUtils.DebugLog("Tag type MifareUltralight");

        MifareUltralight mfl = MifareUltralight.get(tag);
        try {
            if (mfl == null)
                throw new UnsupportedOperationException("MifareUltralight is not supported on this tag");

            mfl.connect();

            int nIndex = 0;
            for(Object data : lstData){
                String sData = data.toString();
                // writePage expects exactly one four-byte page, so each item should encode to four
                // ASCII characters, e.g. "ABCD".
                mfl.writePage(nIndex++, sData.getBytes(StandardCharsets.US_ASCII));
            }

            NfcUtils.onNfcWriteSuccess(activity, tag, sCallback);

            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
            if (adapter==null){
                NfcUtils.DebugLog("Error, cannot disable NFC adapter after succesfully writing tag");
            }
            else {
                // The cast requires the IXoneActivity to be an Activity at runtime.
                adapter.disableReaderMode((Activity) activity);
            }

        } catch (Exception e) {
            e.printStackTrace();
            NfcUtils.onNfcWriteError(activity, tag, sCallback, e);
        } finally {
            Utils.closeSafely(mfl);
        }
    }

    private Context getApplicationContext(){
        return activity.getApplicationContext();
    }
}
