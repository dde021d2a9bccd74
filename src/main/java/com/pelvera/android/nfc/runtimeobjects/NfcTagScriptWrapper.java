package com.pelvera.android.nfc.runtimeobjects;

import android.content.Context;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.nfc.NfcUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

/**
 * Script-facing view of a discovered tag: its id, its technologies and the NDEF message it held
 * when discovered.
 */
@ScriptAllowed
public class NfcTagScriptWrapper {

    private final Context context;
    private final IXoneApp appData;
    private final Tag tag;

    public NfcTagScriptWrapper(Context context, IXoneApp appData, Tag tag) {
        if (tag == null)
            throw new IllegalArgumentException("Tag cannot be null");
        this.context = context;
        this.appData = appData;
        this.tag = tag;
    }

    /**
     * Tag id in uppercase hex, e.g. "04A1B2C3".
     */
    @ScriptAllowed
    public String getId() {
        return NfcUtils.getHexTagId(tag.getId());
    }

    @ScriptAllowed
    public NativeInt8Array getIdBytes() {
        final NativeInt8Array result = TypeConverter.toJavascript(tag.getId());
        return result == null ? new NativeInt8Array(0) : result;
    }

    /**
     * Full class names of the tag technologies, e.g. "android.nfc.tech.NfcA".
     */
    @ScriptAllowed
    public NativeArray getTechList() {
        final NativeArray result = TypeConverter.toJavascript(tag.getTechList());
        return result == null ? new NativeArray(0) : result;
    }

    @ScriptAllowed
    public boolean isTechAvailable(Object... params) {
        Utils.CheckIncorrectParamCount("IsTechAvailable", params, 1);
        final String sTech = String.valueOf(params[0]);
        for (String sTagTech : tag.getTechList()) {
            if (sTagTech.equals(sTech) || sTagTech.endsWith("." + sTech))
                return true;
        }
        return false;
    }

    /**
     * The NDEF message read when the tag was discovered. A tag without NDEF gives an empty message.
     */
    @ScriptAllowed
    public NdefMessageWrapper getNdefMessage() {
        final Ndef ndef = Ndef.get(tag);
        final NdefMessage message = ndef == null ? null : ndef.getCachedNdefMessage();
        return new NdefMessageWrapper(message);
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "NFC tag " + getId() + " (" + NfcUtils.getAllTechsAvailable(tag) + ")";
    }
}
