/*
 * Reader-mode callback that reads the MifareUltralight block starting at page nPage and delivers
 * it to the script callback named by sCallback as a one-element list holding a US-ASCII string.
 * readPages returns four pages, 16 bytes, so the string has 16 characters, zero bytes included. A
 * tag without the technology, or any I/O error, is reported through NfcUtils.onNfcReadError
 * instead.
 */
package com.pelvera.android.nfc.callbacks;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;

import com.pelvera.android.nfc.NfcUtils;
import com.pelvera.android.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class ReadMifareUltralightCallback implements NfcAdapter.ReaderCallback{

    private final Context context;
    private final String sCallback;
    private final int nPage;

    public ReadMifareUltralightCallback(Context context,
                                        String sCallback,
                                        int nPage){

        this.context = context;
        this.sCallback = sCallback;
        this.nPage = nPage;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        NfcUtils.DebugLog("Tag type MifareUltralight");

        MifareUltralight mfl = MifareUltralight.get(tag);
        try {
            if (mfl == null)
                throw new UnsupportedOperationException("MifareUltralight is not supported on this tag");

            mfl.connect();
            ArrayList<String> data = new ArrayList<>();

            byte[] payload = mfl.readPages(nPage);
            data.add(new String(payload, StandardCharsets.US_ASCII));

            NfcUtils.onNfcReadSuccess(context, tag, sCallback, data);
        } catch (Exception e) {
            e.printStackTrace();
            NfcUtils.onNfcReadError(context, tag, sCallback, e);
        } finally {
            Utils.closeSafely(mfl);
        }
    }
}
