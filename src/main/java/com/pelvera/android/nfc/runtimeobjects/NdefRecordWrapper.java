/*
 * Presents one NdefRecord to scripts. Its id, type and payload are converted to Int8Arrays, and
 * text records are decoded using the status byte, language code and UTF-8 or UTF-16 body. A URI is
 * resolved from URI, absolute-URI and external-type records, and from smart posters one level
 * deep, then split into a JavaScript object of its parts. The constructor rejects null, so every
 * method can use record directly.
 */
package com.pelvera.android.nfc.runtimeobjects;

import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.nfc.NfcUtils;
import com.pelvera.annotations.ScriptAllowed;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

@ScriptAllowed
public class NdefRecordWrapper {

    private final NdefRecord record;

    public NdefRecordWrapper(NdefRecord record){
        this.record = record;
        if (record == null){
            throw new IllegalArgumentException("NDEF record cannot be null");
        }
    }

    @Override
    @ScriptAllowed
    public String toString(){
        return record.toString();
    }

    @ScriptAllowed
    public NativeInt8Array getId(){
        return TypeConverter.toJavascript(record.getId());
    }

    @ScriptAllowed
    public NativeInt8Array getPayload(){
        return TypeConverter.toJavascript(record.getPayload());
    }

    @ScriptAllowed
    public int getTnf(){
        return record.getTnf();
    }

    @ScriptAllowed
    public NativeInt8Array getType(){
        return TypeConverter.toJavascript(record.getType());
    }

    @ScriptAllowed
    public String getMimeType(){
        return record.toMimeType();
    }

    @ScriptAllowed
    public String getLanguageCode() throws UnsupportedEncodingException {
        final byte[] payload = record.getPayload();
        // In a text record's payload, the low six bits of the first (status) byte give the length
        // of the language code, which starts at byte 1. For status 0x02 followed by "en", the code
        // is read from bytes 1 to 2.
        return NfcUtils.getAsciiString(payload,1, payload[0] & 0x3f);
    }

    @ScriptAllowed
    public String getText() throws UnsupportedEncodingException {

        final byte[] payload = record.getPayload();
        if (payload == null || payload.length <= 0){
            return "";
        }

        // Bit 7 of the status byte picks UTF-16 when it is set and UTF-8 when it is clear. The
        // text starts after the status byte and the language code.
        final int languageCodeLength = payload[0] & 0x3f;
        if ((payload[0] & (1 << 7)) == 0){
            // For the payload 0x02 'e' 'n' 'H' 'i', the length is 5, the offset is 3 and the count
            // is 5-2-1=2, which gives "Hi".
            return NfcUtils.getUtf8String(payload, (languageCodeLength + 1), payload.length - languageCodeLength - 1);
        }
        else{
            return NfcUtils.getUtf16String(payload, (languageCodeLength + 1), payload.length - languageCodeLength - 1);
        }
    }

    @ScriptAllowed
    public NativeObject getUri() throws UnsupportedEncodingException {

        final String sPrefix = "GetUri";
        final Uri uri = toUri(record);
        if (uri == null){
            // When no URI can be resolved, this throws instead of returning an empty object.
            throw new IllegalArgumentException(sPrefix + "(): No URI found");
        }

        final NativeObject bundle = new NativeObject();

        RhinoUtils.SafePutString(bundle, "uri", uri.toString(), "");
        RhinoUtils.SafePutString(bundle, "scheme", uri.getScheme(), "");
        RhinoUtils.SafePutString(bundle, "authority", uri.getAuthority(), "");
        RhinoUtils.SafePutString(bundle, "host", uri.getHost(), "");
        RhinoUtils.SafePutString(bundle, "fragment", uri.getFragment(), "");
        RhinoUtils.SafePutString(bundle, "path", uri.getPath());
        RhinoUtils.SafePutObject(bundle, "paths", TypeConverter.toJavascript(uri.getPathSegments()));
        RhinoUtils.SafePutString(bundle, "userInfo", uri.getUserInfo(), "");
        // Android's Uri gives -1 for the port when the URI has none.
        RhinoUtils.SafePutInteger(bundle, "port", uri.getPort());

        final NativeObject queryBundle = new NativeObject();
        // Each name appears once and maps to the value getQueryParameter returns for it. Opaque
        // URIs such as mailto: have no query parameters and leave this bundle empty.
        for(String sParamName : uri.isOpaque() ? Collections.<String>emptySet() : getQueryParameterNames(uri)){
            final String sParamValue = uri.getQueryParameter(sParamName);
            RhinoUtils.SafePutString(queryBundle, sParamName, sParamValue);
        }

        RhinoUtils.SafePutObject(bundle, "query", queryBundle);

        return bundle;
    }

    /**
     * Resolves the URI held by the record, looking inside smart posters too.
     */
    private static Uri toUri(NdefRecord record) throws UnsupportedEncodingException {
        return toUri(record, false);
    }

    /**
     * The inSmartPoster flag limits nesting to one level. Inside a smart poster, another smart
     * poster or an external-type record resolves to null.
     */
    private static Uri toUri(NdefRecord record, boolean inSmartPoster) throws UnsupportedEncodingException {
        short tnf = record.getTnf();
        byte[] type = record.getType();
        byte[] payload = record.getPayload();
        if (tnf == NdefRecord.TNF_WELL_KNOWN) {
            if (Arrays.equals(type, NdefRecord.RTD_SMART_POSTER) && !inSmartPoster) {
                try {
                    // The smart poster payload is parsed as a nested NDEF message, and the first
                    // record that yields a URI is used. A malformed payload yields null instead of
                    // throwing.
                    final NdefRecord[] records = new NdefMessage(payload).getRecords();
                    for (NdefRecord recordTmp : records) {
                        Uri uri = toUri(recordTmp, true);
                        if (uri != null) {
                            return uri;
                        }
                    }
                    return null;
                } catch (FormatException e) {
                    return null;
                }
            } else {
                if (Arrays.equals(type, NdefRecord.RTD_URI)) {
                    // check for null in case this is not a valid URI
                    Uri uri = parseWktUri(record);
                    return uri == null ? null : NfcUtils.normalizeScheme(uri);
                }
            }
        } else if (tnf == NdefRecord.TNF_ABSOLUTE_URI) {
            // An absolute-URI record keeps its URI in the type field, not in the payload.
            return NfcUtils.normalizeScheme(Uri.parse(NfcUtils.getUtf8String(type)));
        } else if ((tnf == NdefRecord.TNF_EXTERNAL_TYPE) && (!inSmartPoster)) {
            return Uri.parse("vnd.android.nfc://ext/" + NfcUtils.getAsciiString(type));
        }

        return null;
    }


    private static Uri parseWktUri(NdefRecord record) throws UnsupportedEncodingException {

        final byte[] payload = record.getPayload();

        // The payload needs at least the prefix byte and one character after it.
        if (payload.length < 2) {
            return null;
        }

        final byte prefix = payload[0];
        // The prefix byte is read as an unsigned value from 0 to 255 and used as an index into
        // URI_PREFIX_MAP. A code beyond the table gives null.
        final int idx = (prefix & 0xFF);
        if (idx < 0 || idx >= NfcUtils.URI_PREFIX_MAP.length) {
            return null;
        }
        final String sTmp = NfcUtils.URI_PREFIX_MAP[idx] +
                NfcUtils.getUtf8String(Arrays.copyOfRange(payload, 1, payload.length));
        return Uri.parse(sTmp);
    }

    private static Set<String> getQueryParameterNames(Uri uri) {
        // getUri skips opaque URIs before calling this method, so it never throws from that path.
        if (uri.isOpaque()) {
            throw new UnsupportedOperationException("This isn\'t a hierarchical URI.");
        }

        String query = uri.getEncodedQuery();
        if (query == null) {
            return Collections.emptySet();
        }

        // LinkedHashSet keeps names in the order they first appear and drops repeats.
        Set names = new LinkedHashSet();
        int start = 0;
        do {
            // 38 and 61 are the character codes for '&' and '='. For "a=1&b&a=2", the segments
            // give the names a, b and a, and the result is {a, b}.
            int next = query.indexOf(38, start);
            int end = next == -1 ? query.length() : next;

            int separator = query.indexOf(61, start);
            // A segment with no '=' of its own, including one where the next '=' belongs to a
            // later segment, uses the whole segment as its name.
            if ((separator > end) || (separator == -1)) {
                separator = end;
            }

            String name = query.substring(start, separator);
            String decodedName = Uri.decode(name);
            names.add(decodedName);
            start = end + 1;
        }
        while (start < query.length());

        return Collections.unmodifiableSet(names);
    }
}
