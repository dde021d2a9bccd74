/*
 * Reader-mode callback that writes a list of strings to MifareClassic blocks and reports the
 * outcome to the script callback named by sCallback. lstBlocks and lstData are parallel lists:
 * item i of lstData goes to the blocks described by item i of lstBlocks, parsed as
 * "sector(offset,offset,...)" by getSector and getBlocks. Each sector is authenticated with key A,
 * from the key map when one is given or from NfcUtils' default keys otherwise. Success is reported
 * only after every entry is written, then reader mode is disabled; the first failure stops the
 * loop and reports an error.
 */
package com.pelvera.android.nfc.callbacks;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.text.TextUtils;

import com.pelvera.android.nfc.NfcUtils;
import com.pelvera.android.nfc.data.MifareKeyMap;
import com.pelvera.interfaces.IXoneActivity;

import java.util.ArrayList;
import java.util.Arrays;

import xone.utils.NumberUtils;

public class WriteMifareClassicCallback implements NfcAdapter.ReaderCallback{

    private final IXoneActivity activity;
    private final String sCallback;
    private final ArrayList<?> lstBlocks;
    private final ArrayList<?> lstData;
    private final MifareKeyMap mifareKeyMap;

    public WriteMifareClassicCallback(IXoneActivity activity,
                                      String sCallback,
                                      ArrayList<?> lstBlocks,
                                      ArrayList<?> lstData,
                                      MifareKeyMap mifareKeyMap){

        this.activity = activity;
        this.sCallback = sCallback;
        this.lstBlocks = lstBlocks;
        this.lstData = lstData;
        this.mifareKeyMap = mifareKeyMap;

        if (activity == null)
            throw new IllegalArgumentException("No activity object set");

        if (TextUtils.isEmpty(sCallback))
            throw new IllegalArgumentException("No callback set");

        if (lstBlocks == null)
            throw new IllegalArgumentException("No block list to write set");

        if (lstData == null)
            throw new IllegalArgumentException("No data list to write set");

        // Checking the sizes up front keeps lstData.get(idx) in range for every index of
        // lstBlocks.
        if (lstBlocks.size() != lstData.size())
            throw new IllegalArgumentException("Cannot write MifareClassic tag, the blocks array size and data to write array size do not match.\n" +
                    "Blocks array length: " + String.valueOf(lstBlocks.size()) + "\n" +
                    "Data array length: " + String.valueOf(lstData.size()));
    }

    @Override
    public void onTagDiscovered(Tag tag) {

        try {
            if (!NfcUtils.isTechAvailable(tag, MifareClassic.class))
                throw new UnsupportedOperationException("MifareClassic is not supported on this tag");

            MifareClassic mfc = MifareClassic.get(tag);
            mfc.connect();
            for (int idx = 0; idx < lstBlocks.size(); idx++) {
                String sBlock = lstBlocks.get(idx).toString();
                String sData = lstData.get(idx).toString();

                int nSector = getSector(sBlock);
                int[] arrBlocks = getBlocks(sBlock);
                byte[] wordWrite = sData.getBytes();
                // The data is cut or zero-padded to exactly one 16-byte block per offset: "HELLO"
                // with offsets (0,1) becomes 5 text bytes followed by 27 zero bytes, and text
                // longer than the blocks is truncated.
                byte[] wordToWrite = Arrays.copyOf(wordWrite, arrBlocks.length * MifareClassic.BLOCK_SIZE);

                // A failed authentication aborts the whole write; entries already written stay on
                // the tag.
                boolean bAuth = mifareKeyMap != null ? mifareKeyMap.authenticateWithKeyA(mfc, nSector) :
                        NfcUtils.doAuthenticationWithDefaultKeysTypeA(mfc, nSector);

                if (!bAuth)
                    throw new SecurityException("No valid keys found for Mifare Classic tag sector " + String.valueOf(nSector));

                // Offsets are relative to the sector's first block: on a card with four-block
                // sectors, sector 1 starts at block 4, so "1(0,2)" writes blocks 4 and 6.
                int nFirstBlock = mfc.sectorToBlock(nSector);

                for (int x = 0; x < arrBlocks.length; x++) {

                    int nIni = x * MifareClassic.BLOCK_SIZE;
                    int nEnd = (x + 1) * MifareClassic.BLOCK_SIZE;
                    // Slice x of the padded buffer, bytes x*16 up to (x+1)*16, goes to the x-th
                    // listed offset.
                    byte[] block = Arrays.copyOfRange(wordToWrite, nIni, nEnd);

                    if (!mfc.isConnected())
                        throw new IllegalStateException("NFC disconnected");

                    mfc.writeBlock(nFirstBlock + arrBlocks[x], block);
                }
            }
            mfc.close();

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
        }
    }

    private Context getApplicationContext(){
        return activity.getApplicationContext();
    }

    /**
     * The number before the first '(' is the sector, e.g. "2(0,1)" gives 2; an empty string gives
     * -1.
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
     * Returns the comma-separated offsets inside the parentheses, e.g. "2(0,1)" gives {0, 1}; with
     * no '(' or empty parentheses the block loop runs zero times, so nothing is written for that
     * entry though its sector is still authenticated.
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
}
