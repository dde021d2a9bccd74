package com.pelvera.db.soa;

import android.text.TextUtils;
import android.util.Pair;

import com.jaltemex.ssl.SslTools;
import com.pelvera.android.utils.Utils;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Sends a SOAP call through the remote broker: the SOAP envelope goes as the "block" of a JSON
 * WrapperMessage, and the broker answers with the SOAP reply in the "block" of its JSON reply.
 */
public class BrokerThread extends BaseThread {
    private static final String TAG = "BrokerThread";

    private final SOAConnection connection;
    private final String sUrl;
    private final String sSoapNamespace;
    private final String sSoapAction;
    private final String sSoapMethod;
    private final List<Pair<String, Object>> lstRequestBody;
    private final SoapObject soapObject;
    private final String sUseContent;
    private final boolean bIsCertificatePinningEnabled;
    private final String sHttpMethod;
    private final Proxy proxy;
    private final File fLocalCertPath;

    private volatile boolean bFinish;
    private Object result;
    private Exception exception;

    public BrokerThread(SOAConnection connection, String sUrl, String sSoapNamespace, String sSoapAction, String sSoapMethod,
            List<Pair<String, Object>> lstRequestBody, boolean bIsCertificatePinningEnabled, String sHttpMethod,
            Proxy proxy, File fLocalCertPath) {
        super(TAG);
        this.connection = connection;
        this.sUrl = sUrl;
        this.sSoapNamespace = sSoapNamespace;
        this.sSoapAction = sSoapAction;
        this.sSoapMethod = sSoapMethod;
        this.lstRequestBody = lstRequestBody;
        this.soapObject = null;
        this.sUseContent = null;
        this.bIsCertificatePinningEnabled = bIsCertificatePinningEnabled;
        this.sHttpMethod = sHttpMethod;
        this.proxy = proxy;
        this.fLocalCertPath = fLocalCertPath;
    }

    public BrokerThread(SOAConnection connection, String sUrl, String sSoapAction, SoapObject soapObject, String sUseContent,
            boolean bIsCertificatePinningEnabled, String sHttpMethod, Proxy proxy, File fLocalCertPath) {
        super(TAG);
        this.connection = connection;
        this.sUrl = sUrl;
        this.sSoapNamespace = soapObject == null ? null : soapObject.getNamespace();
        this.sSoapAction = sSoapAction;
        this.sSoapMethod = soapObject == null ? null : soapObject.getName();
        this.lstRequestBody = null;
        this.soapObject = soapObject;
        this.sUseContent = sUseContent;
        this.bIsCertificatePinningEnabled = bIsCertificatePinningEnabled;
        this.sHttpMethod = sHttpMethod;
        this.proxy = proxy;
        this.fLocalCertPath = fLocalCertPath;
    }

    @Override
    public Object getBuffer() {
        return result;
    }

    @Override
    public boolean isFinish() {
        return bFinish;
    }

    @Override
    public Exception clearLastException() {
        Exception e = exception;
        exception = null;
        return e;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            SoapObject request = soapObject;
            if (request == null) {
                request = new SoapObject(sSoapNamespace, sSoapMethod);
                if (lstRequestBody != null) {
                    for (Pair<String, Object> param : lstRequestBody) {
                        request.addProperty(param.first, param.second);
                    }
                }
            }
            String sAction = sSoapAction;
            if (TextUtils.isEmpty(sAction)) {
                sAction = request.getNamespace();
            }
            if (sAction != null && sAction.endsWith("/")) {
                sAction += request.getName();
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
            envelope.bodyOut = request;
            envelope.headerOut = connection.getSecurityHeader();
            ByteArrayOutputStream osEnvelope = new ByteArrayOutputStream();
            KXmlSerializer serializer = new KXmlSerializer();
            serializer.setOutput(osEnvelope, "UTF-8");
            serializer.startDocument("UTF-8", null);
            envelope.write(serializer);
            serializer.endDocument();
            serializer.flush();

            WrapperMessage message = new WrapperMessage(connection.getSessionId(), connection.getRemoteMapped(),
                    connection.getRemoteDest(), new String(osEnvelope.toByteArray(), StandardCharsets.UTF_8), sAction, sUseContent);
            byte[] body = message.toJsonString().getBytes(StandardCharsets.UTF_8);

            if (bIsCertificatePinningEnabled && fLocalCertPath != null) {
                conn = SslTools.getSecureConnection(sUrl, fLocalCertPath);
            } else {
                URL url = new URL(sUrl);
                conn = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
            }
            int nTimeout = connection.getTimeout() * 1000;
            conn.setConnectTimeout(nTimeout);
            conn.setReadTimeout(nTimeout);
            conn.setRequestMethod(TextUtils.isEmpty(sHttpMethod) ? "POST" : sHttpMethod);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            try {
                os.write(body);
            } finally {
                os.close();
            }
            int nStatus = conn.getResponseCode();
            if (nStatus != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("Broker answered HTTP " + nStatus);
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream osReply = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int nRead;
                while ((nRead = is.read(buffer)) != -1) {
                    osReply.write(buffer, 0, nRead);
                }
            } finally {
                is.close();
            }
            String sReply = new String(osReply.toByteArray(), StandardCharsets.UTF_8).trim();
            Utils.DebugLog(TAG, sReply);
            result = parseReply(new JSONObject(sReply));
        } catch (InterruptedIOException e) {
            interrupt();
        } catch (Exception e) {
            exception = e;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            bFinish = true;
        }
    }

    /**
     * {"result":false,"err":...} is an error; otherwise the SOAP reply is the "block" of "data"
     * (or of the reply itself).
     */
    private static Object parseReply(JSONObject json) throws Exception {
        if (json.has("result") && !json.optBoolean("result", true)) {
            String sError = json.optString("err", "");
            throw new Exception(TextUtils.isEmpty(sError) ? "Remote broker error" : sError);
        }
        JSONObject data = json.optJSONObject("data");
        if (data == null) {
            data = json;
        }
        String sBlock = data.optString("block", null);
        if (TextUtils.isEmpty(sBlock)) {
            throw new Exception("Remote broker returned no data");
        }
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        XmlPullParser parser = new KXmlParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(sBlock));
        envelope.parse(parser);
        return envelope.getResponseSoaDB();
    }
}
