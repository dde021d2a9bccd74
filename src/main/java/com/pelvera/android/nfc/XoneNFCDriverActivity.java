/*
 * Handles tag-discovered intents by writing pending data to the tag or by reading configured
 * sectors, pages or NDEF records, then closes. readTag stores the tag ID and checks the
 * "ViewTag.check" runtime setting to choose write mode. Otherwise it dispatches on the configured
 * tag type to a reader. Readers and writers parse each ';' entry of the blocks setting with
 * getSector, getBlocks, getPage and getFormat. Results and errors are sent through sendMessage to
 * the app's current Handler. The tagId field is the only state kept between steps: readTag sets it
 * before any reader or writer runs, and sendMessage reports it.
 */
package com.pelvera.android.nfc;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.nfc.data.MifareKeyMap;
import com.pelvera.android.nfc.runtimeobjects.XoneNFCRuntime;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;

import xone.utils.NumberUtils;

/**
 * Reads or writes a tapped tag according to settings kept in XoneNFCRuntime, and reports results
 * to the app's current Handler. Entries in "com.pelvera.nfc.ViewTag.blocks" are separated by ';'.
 */
public class XoneNFCDriverActivity extends Activity {
    /**
     * Set by readTag before any read or write, and reported in hex under "id" by every sendMessage
     * call.
     */
    private byte[] tagId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainnfc);
        resolveIntent(getIntent());
    }

    private void resolveIntent(Intent intent) {

        if (intent == null) {
            finish();
            return;
        }

        String action = intent.getAction();

        if (TextUtils.isEmpty(action)) {
            finish();
            return;
        }

        // Only tech- and tag-discovered actions are handled. ACTION_NDEF_DISCOVERED and any other
        // action fall to default and are only logged.
        switch (action) {
            case NfcAdapter.ACTION_TECH_DISCOVERED:
            case NfcAdapter.ACTION_TAG_DISCOVERED:
                //this happens when either an NFC-A/B/F/V/ISODEP tag or NDEF formatable tag is tapped
                //get tag information via getParcelableExtra(NfcAdapter.EXTRA_TAG)
                readTag(intent);
                break;
            default:
                NfcUtils.DebugLog("Unhandled intent action: " + action);
                break;
        }
        // The activity closes after each intent, both from onCreate and from onNewIntent, so each
        // tap is handled by one short-lived pass.
        finish();
    }

    private void readTag(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if (null == tag) {
            //This should not happen
            return;
        }

        tagId = tag.getId();

        if(Utils.isDebuggable(getApplicationContext()))
            NfcUtils.DebugLog("TAG ID: Len(" + tagId.length + ") value in HEX=" + NfcUtils.getHexTagId(tagId));

        // The flag is reset to "0" only when the write succeeds. A failed write leaves it at "1",
        // so the next tap tries the write again instead of reading.
        String sViewTagCheck = XoneNFCRuntime.getValue(this, "com.pelvera.nfc.ViewTag.check");

        if ("1".equals(sViewTagCheck)) {
            if (writeDataFromPersist(tag))
                XoneNFCRuntime.setValue(this, "com.pelvera.nfc.ViewTag.check", "0");
            return;
        }

        String sType = XoneNFCRuntime.getValue(this, "com.pelvera.nfc.type");

        if(Utils.isDebuggable(getApplicationContext()))
            NfcUtils.DebugLog("NFC tag type: " + sType);

        // When the type matches no reader, a tag whose tech list includes MifareClassic is still
        // read that way. Any other tag is ignored and no message is sent.
        if (sType.equals(Ndef.class.getName()))
            readNdefRecords(tag);
        else if (sType.equals(MifareClassic.class.getName()))
            readMifareClassicDataFromTag(tag);
        else if(sType.equals(MifareUltralight.class.getName()))
            readMifareUltralightDataFromTag(tag);
        else if(XoneNFCDriverActivity.isMifareClassicCompatible(tag))
            readMifareClassicDataFromTag(tag);
    }

    @Override
    public void onNewIntent(Intent intent) {
        //remember to set the intent
        //so it is available in resolveIntent()
        setIntent(intent);
        resolveIntent(intent);
    }

    private static boolean isMifareClassicCompatible(Tag tag) {
        return Arrays.asList(tag.getTechList()).contains(MifareClassic.class.getName());
    }

    /**
     * @return Required Sector number for data read write. Returns -1 if the value is empty.
     */
    private int getSector(String value) {
        if (TextUtils.isEmpty(value))
            return -1;

        // For "1(0,2)|hex|" the text before '(' gives sector 1. With no '(' the whole entry is
        // parsed. A '(' at index 0 is not taken as a mark.
        int markPos = value.indexOf('(');

        if (markPos > 0)
            return NumberUtils.SafeToInt(value.substring(0, markPos));
        else
            return NumberUtils.SafeToInt(value);
    }

    /**
     * @return Blocks intended to read data from block number or data to be written to block number
     */
    private int[] getBlocks(String value) {
        if (TextUtils.isEmpty(value))
            return new int[0];

        // For "1(0,2)|hex|" the text between '(' and the next ')' is "0,2", which gives {0, 2}. A
        // missing ')' makes the range run to the end of the entry. No '(' after index 0, or
        // nothing inside the brackets, gives an empty array.
        int markLeft = value.indexOf('(');
        String blockValue;

        if (markLeft > 0) {
            int markRight = value.indexOf(")", markLeft);

            if (markRight < markLeft)
                markRight = value.length();

            if(Utils.isDebuggable(getApplicationContext()))
                NfcUtils.DebugLog("getBlocks(): String value " + value + " - Read block from position " + (markLeft + 1) + " to position " + markRight);

            blockValue = value.substring(markLeft + 1, markRight);

            if (TextUtils.isEmpty(blockValue))
                return new int[0];

            if(Utils.isDebuggable(getApplicationContext()))
                NfcUtils.DebugLog("getBlocks(): Block value " + blockValue);
        } else
            return new int[0];

        // Each comma-separated item is parsed on its own. In writeMifareClassicDataFromPersist
        // these numbers are offsets from the sector's first block.
        String[] blocks = blockValue.split(",");
        int[] iBlocks = new int[blocks.length];

        for (int i = 0; i < blocks.length; ++i)
            iBlocks[i] = NumberUtils.SafeToInt(blocks[i]);
        return iBlocks;
    }

    /**
     * @return Format of reading or writing data to or from tag. 1 for hex format, 2 for bytes format and 0 for string format.
     */
    private int getFormat(String value) {
        if (TextUtils.isEmpty(value))
            return 0;

        // For "1(0,2)|hex|" the text between the first '|' and the next one is "hex", which gives
        // 1. Without a closing '|' the rest of the entry is used. Matching ignores case, and any
        // other word gives 0.
        int markPos = value.indexOf('|');
        String formatValue;

        if (markPos > 0) {
            int markRight = value.indexOf('|', markPos + 1);

            if (markRight < markPos)
                markRight = value.length();

            if(Utils.isDebuggable(getApplicationContext()))
                NfcUtils.DebugLog("getFormat(): String value " + value + " - from position " + (markPos + 1) + " to position " + markRight);

            formatValue = value.substring(markPos + 1, markRight);

            if(Utils.isDebuggable(getApplicationContext()))
                NfcUtils.DebugLog("getFormat(): Format string is " + formatValue);

            if (TextUtils.isEmpty(formatValue))
                return 0;
        } else
            return 0;

        formatValue = formatValue.toLowerCase();

        if (formatValue.equals("hex"))
            return 1;

        if (formatValue.equals("byte"))
            return 2;

        return 0;
    }

    /**
     * @return page number intended to read/write the data.
     */
    private int getPage(String value) {
        if (TextUtils.isEmpty(value))
            return -1;

        // For "4|hex|" the page is 4. With no '|' after index 0, the whole entry is parsed.
        int markPos = value.indexOf('|');

        if (markPos > 0)
            return NumberUtils.SafeToInt(value.substring(0, markPos));
        else
            return NumberUtils.SafeToInt(value);
    }

    private MifareKeyMap getMifareKeys() throws JSONException {
        // Keys are read as JSON from the runtime settings. A null result makes the write path fall
        // back to default key-A authentication.
        String keysJson = XoneNFCRuntime.getValue(this, "com.pelvera.nfc.mifare.keys");
        if(TextUtils.isEmpty(keysJson))
            return null;
        return new MifareKeyMap(keysJson);
    }

    private void readMifareClassicDataFromTag(Tag tag) {
        NfcUtils.DebugLog("NFC tag type MifareClassic");

        try {
            MifareClassic mfc = MifareClassic.get(tag);
            mfc.connect();

            String sViewTagBlocks = XoneNFCRuntime.getValue(this, "com.pelvera.nfc.ViewTag.blocks");
            // With no block settings, nothing is read and no message is sent.
            if (TextUtils.isEmpty(sViewTagBlocks))
                return;

            MifareKeyMap keys = getMifareKeys();

            // Each ';' entry adds one string to arrData in the same order, so the receiver can
            // pair each result with its entry.
            String[] blockInfo = sViewTagBlocks.split(";");
            int nSector, format;
            int[] nBlocks;
            String sText;
            ArrayList<String> arrData = new ArrayList<String>();

            for (String value : blockInfo) {
                nSector = getSector(value);
                nBlocks = getBlocks(value);
                format = getFormat(value);
                sText = NfcUtils.readDataFromBlock(mfc, nSector, nBlocks, format, keys);
                arrData.add(sText);
            }

            // A successful read is reported under the "readerror" name with an empty error text,
            // plus the data list. A failure sends the exception message and a null list.
            sendMessage("readerror", "", "data", arrData);
        } catch (Exception e) {
            e.printStackTrace();
            sendMessage("readerror", e.getMessage(), "data", null);
        }
    }

    private void readMifareUltralightDataFromTag(Tag tag) {
        NfcUtils.DebugLog("NFC tag type MifareUltralight");
        try {
            MifareUltralight mfu = MifareUltralight.get(tag);
            mfu.connect();

            String sViewTagBlocks = XoneNFCRuntime.getValue(this, "com.pelvera.nfc.ViewTag.blocks");
            // As with MifareClassic, an empty block setting ends the read with no message.
            if (TextUtils.isEmpty(sViewTagBlocks))
                return;

            String[] blockInfo = sViewTagBlocks.split(";");
            int nPage, format;
            String sText;
            ArrayList<String> arrData = new ArrayList<String>();

            for (String value : blockInfo) {
                nPage = getPage(value);
                format = getFormat(value);
                sText = readDataFromUltralight(mfu, nPage, format);
                arrData.add(sText);
            }

            sendMessage("readerror", "", "data", arrData);
        } catch (Exception e) {
            e.printStackTrace();
            sendMessage("readerror", e.getMessage(), "data", null);
        }
    }

    private String readDataFromUltralight(MifareUltralight mifareUltralight, int nPage, int nFormat) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            if (!mifareUltralight.isConnected())
                throw new IllegalStateException("NFC disconnected");
            // readPages returns 16 bytes, which is four pages starting at nPage.
            os.write(mifareUltralight.readPages(nPage));
            // Format 1 gives hex. Any other format decodes the bytes with the platform default
            // charset and trims them, so format 2 reads the same as 0 here.
            return nFormat == 1 ? NfcUtils.getHexTagId(os.toByteArray()) : os.toString().trim();
        } finally {
            Utils.closeSafely(os);
        }
    }

    private boolean writeDataFromPersist(Tag tag) {
        String sType = XoneNFCRuntime.getValue(this, "com.pelvera.nfc.type");

        // Picks the writer by the configured type. Any other type reports a write error and returns
        // false, which leaves the pending flag set.
        if (sType.equals(MifareClassic.class.getName()))
            return writeMifareClassicDataFromPersist(tag);
        else if (sType.equals(NdefFormatable.class.getName()) || sType.equals(NdefMessage.class.getName()))
            return writeNdefDataFromPersist(tag);

        sendMessage("writeerror", "Unknown tag type set when writing data: " + sType, null, null);
        return false;
    }

    private boolean writeMifareClassicDataFromPersist(Tag tag) {
        try {
            if (!NfcUtils.isTechAvailable(tag, MifareClassic.class))
                throw new UnsupportedOperationException("MifareClassic is not supported on this tag");

            MifareClassic mfc = MifareClassic.get(tag);
            mfc.connect();

            String sViewTagBlocks = XoneNFCRuntime.getValue(this, "com.pelvera.nfc.ViewTag.blocks");
            // No block settings counts as success, so readTag clears the pending write flag.
            if (TextUtils.isEmpty(sViewTagBlocks))
                return true;

            String[] blockInfo = sViewTagBlocks.split(";");
            int nSector;
            int[] nBlocks;
            String sDataPersisted;
            byte[] bDataToWrite;
            int nBlockCount;
            MifareKeyMap keys;
            boolean bAuthResult;

            byte[] builder;

            for (int i = 0; i < blockInfo.length; ++i) {
                nSector = getSector(blockInfo[i]);
                nBlocks = getBlocks(blockInfo[i]);
                // Entry i is paired with the i-th stored data value. An empty value writes only
                // zero bytes.
                sDataPersisted = XoneNFCRuntime.getValue(this, "com.pelvera.nfc.ViewTag.data", i);
                if(TextUtils.isEmpty(sDataPersisted))
                    sDataPersisted = "";
                builder = sDataPersisted.getBytes();
                // The text is padded with zeros or cut to the listed blocks' size. For two blocks
                // that is 2 * 16 = 32 bytes, so a 5-byte text gets 27 zero bytes and a 40-byte
                // text loses its last 8.
                bDataToWrite = Arrays.copyOf(builder, nBlocks.length * MifareClassic.BLOCK_SIZE);

                keys = getMifareKeys();
                // Each sector is authenticated with key A before its blocks are written. A failure
                // stops the whole write with a SecurityException, and blocks from earlier entries
                // stay written.
                bAuthResult =
                        (keys != null ?
                                keys.authenticateWithKeyA(mfc, nSector)
                                : NfcUtils.doAuthenticationWithDefaultKeysTypeA(mfc, nSector));

                if (bAuthResult) {
                    // sectorToBlock gives the sector's first block, so listed blocks are offsets
                    // inside the sector. Sector 1 starts at block 4, so offset 2 writes block 6.
                    nBlockCount = mfc.sectorToBlock(nSector);
                    // block and iIndex always advance together. iIndex picks the 16-byte slice of
                    // bDataToWrite for each listed block.
                    for (int block = 0, iIndex = 0; block < nBlocks.length; ++block, ++iIndex) {
                        byte[] bBlockData = Arrays.copyOfRange(
                                bDataToWrite,
                                iIndex * MifareClassic.BLOCK_SIZE,
                                (iIndex + 1) * MifareClassic.BLOCK_SIZE);
                        if (!mfc.isConnected())
                            throw new IllegalStateException("NFC disconnected");
                        mfc.writeBlock(nBlocks[block] + nBlockCount, bBlockData);
                    }
                } else
                    throw new SecurityException("No tag access permission.");
            }

            // Success is reported under the "writeerror" name with an empty error text.
            sendMessage("writeerror", "", null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            sendMessage("writeerror", e.getMessage(), null, null);
            return false;
        }
    }

    private boolean writeNdefDataFromPersist(Tag tag) {
        // The first available tech in this order picks the writer. An NfcA tag is written through
        // the Ndef path.
        if(NfcUtils.isTechAvailable(tag, Ndef.class))
            return writeNdefMessageDataFromPersist(tag);
        else if(NfcUtils.isTechAvailable(tag, NdefFormatable.class))
            return writeNdefFormatableDataFromPersist(tag);
        else if(NfcUtils.isTechAvailable(tag, NfcA.class))
            return writeNdefMessageDataFromPersist(tag);

        String allTechTag = NfcUtils.getAllTechsAvailable(tag);
        String message = "Incompatible tag. Available tech on tag: " + allTechTag;
        NfcUtils.DebugLog(message);
        sendMessage("writeerror", message, null, null);
        return false;
    }

    private boolean writeNdefMessageDataFromPersist(Tag tag) {
        boolean bResult = true;
        Ndef ndef = Ndef.get(tag);

        try {
            ndef.connect();
            // Unlike the MifareClassic path, the data is read without an index. The whole stored
            // value becomes one NDEF message that replaces the tag's content.
            String sDataPersisted = XoneNFCRuntime.getValue(this, "com.pelvera.nfc.ViewTag.data");

            ndef.writeNdefMessage(NfcUtils.getTextNdefMessage(sDataPersisted));
            sendMessage("writeerror", "", null, null);
        } catch (Exception e) {
            bResult = false;
            e.printStackTrace();
            sendMessage("writeerror", e.getMessage(), null, null);
        } finally {
            Utils.closeSafely(ndef);
        }
        return bResult;
    }

    private boolean writeNdefFormatableDataFromPersist(Tag tag) {
        boolean bResult = true;
        NdefFormatable ndefFormat = NdefFormatable.get(tag);

        try {
            ndefFormat.connect();
            String sDataPersisted = XoneNFCRuntime.getValue(this, "com.pelvera.nfc.ViewTag.data");

            // format() turns the tag into an NDEF tag and writes the message in the same step.
            ndefFormat.format(NfcUtils.getTextNdefMessage(sDataPersisted));
            sendMessage("writeerror", "", null, null);
        } catch (Exception e) {
            bResult = false;
            e.printStackTrace();
            sendMessage("writeerror", e.getMessage(), null, null);
        } finally {
            Utils.closeSafely(ndefFormat);
        }
        return bResult;
    }

    private void sendMessage(String sMessageName, String sMessage, String sExtraParam, ArrayList<String> arrData) {
        // Nothing is sent when the app has no current Handler.
        Handler currentHandler = ((IXoneAndroidApp) getApplication()).getCurrentHandler();
        if (currentHandler != null) {
            String sCallbackNode = XoneNFCRuntime.getValue(this, "com.pelvera.nfc.ViewTag.CallBackNode");

            Message msg = currentHandler.obtainMessage();
            msg.what = 2022;
            Bundle mbundle = new Bundle();

            mbundle.putString("nodename", sCallbackNode);
            String[] parms;

            // A read sends params {"readerror", "id", "data"} with the list under "data", and the
            // list may be null after an error. A write sends {"writeerror", "id"} and no list.
            if (TextUtils.isEmpty(sExtraParam)) {
                parms = new String[2];
                parms[0] = sMessageName;
                parms[1] = "id";
            } else {
                parms = new String[3];
                parms[0] = sMessageName;
                parms[1] = "id";
                parms[2] = sExtraParam;
                mbundle.putStringArrayList("data", arrData);
            }

            mbundle.putStringArray("params", parms);
            // The message text is stored under its own name, so receivers look up the key named in
            // params[0].
            mbundle.putString(sMessageName, sMessage);
            mbundle.putString("id", NfcUtils.getHexTagId(tagId));

            msg.setData(mbundle);
            currentHandler.sendMessage(msg);
        }
    }

    private void readNdefRecords(Tag tag) {
        try {
            NfcUtils.DebugLog("NFC tag type NDEF");

            ArrayList<String> arrData = null;

            // Walks the tech list in order and stops at the first tech that produces a result. An
            // NfcA entry with no records does not stop the loop, so later techs are still tried.
            for (String sTechList : tag.getTechList()) {
                if (Ndef.class.getName().equals(sTechList)) {
                    // readNdef returns the empty-tag marker when there is no cached message. An
                    // empty list therefore only happens when no record is of the well-known type.
                    arrData = readNdef(tag);
                    if (arrData.size() > 0)
                        sendMessage("readerror", "", "data", arrData);
                    else
                        throw new Exception("No Data Found in NDEF Message Format.");
                    break;
                } else if (NdefFormatable.class.getName().equals(sTechList)) {
                    String sData = readNdefFormatable(tag);
                    if (TextUtils.isEmpty(sData))
                        throw new Exception("No Data Found in NDEF Message Format.");
                    else {
                        arrData = new ArrayList<String>();
                        arrData.add(sData);
                        sendMessage("readerror", "", "data", arrData);
                        break;
                    }
                } else if (NfcA.class.getName().equals(sTechList)) {
                    arrData = readNdef(tag);
                    if (arrData.size() > 0) {
                        sendMessage("readerror", "", "data", arrData);
                        break;
                    }
                } else if (MifareClassic.class.getName().equals(sTechList)) {
                    // These delegates send their own messages, so the loop only breaks afterwards.
                    readMifareClassicDataFromTag(tag);
                    break;
                } else if (MifareUltralight.class.getName().equals(sTechList)) {
                    readMifareUltralightDataFromTag(tag);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendMessage("readerror", e.getMessage(), "data", null);
        }
    }

    private ArrayList<String> readNdef(Tag tag) throws UnsupportedEncodingException {
        ArrayList<String> arrData = new ArrayList<String>();
        Ndef ndef = Ndef.get(tag);
        if (ndef == null)
            return arrData;

        // The cached message comes from discovery, so no connection is opened.
        NdefMessage ndefMessage = ndef.getCachedNdefMessage();
        if (ndefMessage == null) {
            arrData.add("##EMPTY_TAG##");
            return arrData;
        }

        NdefRecord[] records = ndefMessage.getRecords();
        for (NdefRecord ndefRecord : records) {
            // Only well-known-type records are read, and other records are skipped.
            if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN)
                arrData.add(NfcUtils.readText(ndefRecord));
        }

        return arrData;
    }

    private String readNdefFormatable(Tag tag) {
        NdefFormatable format = NdefFormatable.get(tag);
        if (format == null)
            return null;

        Tag ndefTag = format.getTag();
        // Returns the hex ID of the tag, not its contents, or null when no tag is available.
        return ndefTag != null ? NfcUtils.getHexTagId(ndefTag.getId()) : null;
    }
}
