package xone.runtime.core;

import android.util.Base64;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import xone.utils.StringUtils;

/**
 * The script object "xone.encodingutils": Base64, URL and hex encoding of strings.
 */
public class XoneEncodingUtils extends XoneAppRuntimeObject {
    public XoneEncodingUtils(XoneApplication app) {
        super(app);
    }

    private static Charset GetCharset(Object[] oParams, int nIndex) {
        String strCharset = oParams != null && oParams.length > nIndex ? StringUtils.SafeToString(oParams[nIndex]) : null;
        return StringUtils.IsEmptyString(strCharset) ? Charset.forName("UTF-8") : Charset.forName(strCharset);
    }

    public String Base64Encode(String strValue, Charset charset) {
        return Base64.encodeToString(strValue.getBytes(charset), Base64.NO_WRAP);
    }

    public String Base64Decode(String strValue, Charset charset) {
        return new String(Base64.decode(strValue, Base64.DEFAULT), charset);
    }

    public String HexEncode(String strValue, Charset charset) {
        StringBuilder sb = new StringBuilder();
        for (byte b : strValue.getBytes(charset))
            sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    public String HexDecode(String strValue, Charset charset) {
        byte[] data = new byte[strValue.length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(strValue.substring(i * 2, i * 2 + 2), 16);
        return new String(data, charset);
    }

    @Override
    public String getName() {
        return "XoneEncodingUtils";
    }

    /**
     * Each method takes the text and, optionally, the charset name (default UTF-8).
     */
    @Override
    public Object Invoke(String sName, int nInvokeType, Object[] oParams) throws Exception {
        String strValue = oParams != null && oParams.length > 0 ? StringUtils.SafeToString(oParams[0]) : "";
        Charset charset = GetCharset(oParams, 1);
        switch (sName == null ? "" : sName.toLowerCase()) {
            case "base64encode":
                return Base64Encode(strValue, charset);
            case "base64decode":
                return Base64Decode(strValue, charset);
            case "urlencode":
                return URLEncoder.encode(strValue, charset.name());
            case "urldecode":
                return URLDecoder.decode(strValue, charset.name());
            case "hexencode":
                return HexEncode(strValue, charset);
            case "hexdecode":
                return HexDecode(strValue, charset);
            default:
                m_app.RegisterError(-1, "XoneEncodingUtils has no method " + sName);
                return null;
        }
    }
}
