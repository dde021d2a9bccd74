/*
 * Reader-mode callback that reads a discovered tag's NDEF content and sends the resulting strings
 * to the script callback named by sCallback. It walks the tag's technology list in order and
 * handles only the first entry that is Ndef or NdefFormatable, using the matching NfcUtils reader.
 * If the list holds neither technology, no callback of either kind is made.
 */
package com.pelvera.android.nfc.callbacks;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import com.pelvera.android.nfc.NfcUtils;

import java.io.IOException;
import java.util.ArrayList;

public class ReadNdefMessageCallback implements NfcAdapter.ReaderCallback{

    private final Context context;
    private final String sCallback;

    public ReadNdefMessageCallback(Context context,
                                   String sCallback){

        this.context = context;
        this.sCallback = sCallback;
    }

    @Override
    public void onTagDiscovered(Tag tag) {

        try {
            NfcUtils.DebugLog("Tag type NDEF");

            for (String sTech : tag.getTechList()) {
                if (Ndef.class.getName().equals(sTech)) {

                    Ndef ndef = Ndef.get(tag);
                    ArrayList<String> data = NfcUtils.readNdef(ndef);
                    // An empty list is turned into an exception so the script receives an error
                    // rather than a success with no data.
                    if (data.size() > 0)
                        NfcUtils.onNfcReadSuccess(context, tag, sCallback, data);
                    else
                        throw new IOException("No data found in NDEF message format");

                    break;
                }
                else if (NdefFormatable.class.getName().equals(sTech)) {

                    NdefFormatable ndef = NdefFormatable.get(tag);
                    ArrayList<String> data = NfcUtils.readNdefFormatable(ndef);
                    if (data.size() > 0)
                        NfcUtils.onNfcReadSuccess(context, tag, sCallback, data);
                    else
                        throw new Exception("No data found in NdefFormatable format");

                    break;
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
            NfcUtils.onNfcReadError(context, tag, sCallback, e);
        }
    }
}
