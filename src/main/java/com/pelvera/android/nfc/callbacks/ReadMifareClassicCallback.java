/*
 * Reader-mode callback that reads a list of MifareClassic block specifications from a discovered
 * tag and passes one string per specification, in list order, to the script callback named by
 * sCallback. Each item's toString() is parsed by getSector, getBlocks and getFormat into a sector
 * number, block offsets and a format code, which NfcUtils.readDataFromBlock uses together with the
 * optional key map. Any exception on the way reports a read error instead, and no partial result
 * is delivered.
 */
package com.pelvera.android.nfc.callbacks;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.text.TextUtils;

import com.pelvera.android.nfc.NfcUtils;
import com.pelvera.android.nfc.data.MifareKeyMap;

import java.util.ArrayList;

import xone.utils.NumberUtils;

public class ReadMifareClassicCallback implements NfcAdapter.ReaderCallback{

    private final Context context;
    private final String sCallback;
    private final ArrayList<?> lstBlocks;
    private final MifareKeyMap mifareKeyMap;

    public ReadMifareClassicCallback(Context context,
                                     String sCallback,
                                     ArrayList<?> lstBlocks,
                                     MifareKeyMap mifareKeyMap){

        this.context = context;
        this.sCallback = sCallback;
        this.lstBlocks = lstBlocks;
        this.mifareKeyMap = mifareKeyMap;

        if (context == null)
            throw new IllegalArgumentException("No context object set");

        if (TextUtils.isEmpty(sCallback))
             throw new IllegalArgumentException("No callback set");

        if (lstBlocks == null)
            throw new IllegalArgumentException("No block list to read set");
    }

    @Override
    public void onTagDiscovered(Tag tag) {

        NfcUtils.DebugLog("Tag type MifareClassic");

        try {
            MifareClassic mfc = MifareClassic.get(tag);
            mfc.connect();
            ArrayList<String> data = new ArrayList<>();
            // One output string per specification, so data.size() equals lstBlocks.size() when
            // success is reported.
            for (Object item : lstBlocks){

                String sBlock = item.toString();
                String sDatablock = NfcUtils.readDataFromBlock(mfc,
                        getSector(sBlock),
                        getBlocks(sBlock),
                        getFormat(sBlock),
                        mifareKeyMap);

                data.add(sDatablock);
            }

            NfcUtils.onNfcReadSuccess(context, tag, sCallback, data);

        } catch (Exception e) {
            e.printStackTrace();
            NfcUtils.onNfcReadError(context, tag, sCallback, e);
        }
    }

    /**
     * Takes the digits before the first '(' as the sector, e.g. "3(0,1)" gives 3; when '(' is
     * absent or first, the whole string is converted, and an empty string gives -1.
     */
    private int getSector(String sBlock) {

        if (TextUtils.isEmpty(sBlock))
            return -1;

        int nIndex = sBlock.indexOf('(');
        if (nIndex > 0)
            return NumberUtils.SafeToInt(sBlock.substring(0, nIndex));
        else
            return NumberUtils.SafeToInt(sBlock);
    }

    /**
     * Parses the comma-separated offsets between '(' and the next ')', e.g. "3(0,1,2)" gives {0,
     * 1, 2}; a missing ')' takes the rest of the string, so "3(0,1" gives {0, 1}, while no '(' or
     * empty parentheses give an empty array.
     */
    private int[] getBlocks(String sBlock) {

        if (TextUtils.isEmpty(sBlock))
            return new int[0];

        int nIniParam = sBlock.indexOf('(');
        if (nIniParam > 0){
            int nEndParam = sBlock.indexOf(')', nIniParam);
            if (nEndParam < nIniParam)
                nEndParam =  sBlock.length();

            String sContent = sBlock.substring(nIniParam + 1, nEndParam);
            if (TextUtils.isEmpty(sContent))
                return new int [0];

            String[] arrContent = sContent.split(",");
            int[] nNumBlocks = new int[arrContent.length];

            for (int nIndex = 0; nIndex < arrContent.length; nIndex++)
                nNumBlocks[nIndex] = NumberUtils.SafeToInt(arrContent[nIndex]);

            return nNumBlocks;
        }
        else
            return new int[0];
    }

    // Format codes: 0 default, 1 "hex", 2 "byte"
    private int getFormat(String sBlock) {

        if (TextUtils.isEmpty(sBlock))
            return 0;

        // Reads the text between the first '|' and the next one, case-insensitively: "3(0,1)|HEX|"
        // gives 1, and "3(0,1)|byte" gives 2 because a missing closing '|' makes indexOf return
        // -1, which is below nIndex and extends the range to the end; anything else, or a '|' at
        // index 0, gives 0.
        int nIndex = sBlock.indexOf('|');
        if (nIndex > 0){
            int nIniFormat = nIndex + 1;

            int nEndFormat = sBlock.indexOf('|', nIniFormat);
            if (nEndFormat < nIndex)
                nEndFormat = sBlock.length();

            String sContent = sBlock.substring(nIniFormat, nEndFormat);
            if (TextUtils.isEmpty(sContent))
                return 0;

            String sFormat = sContent.toLowerCase();

            if (sFormat.equals("hex"))
                return 1;

            if (sFormat.equals("byte"))
                return 2;
        }

        return 0;
   }
}
