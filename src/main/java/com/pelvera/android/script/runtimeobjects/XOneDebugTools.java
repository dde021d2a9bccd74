/*
 * Exposes debugging helpers to scripts, both as a Rhino function object whose members are callable
 * and through a name-based Invoke dispatch: device id lookup, logcat capture, a bug-report upload
 * and uploads of three database files. Each send method takes its URL from a single argument, or
 * from a string resource when params is null. The database senders check the file, zip it together
 * with any journal, shm or wal files beside it, POST the zip as one multipart/form-data part, and
 * delete the zip in finally. They return 0 on success and -1 on failure, and an interrupt surfaces
 * as InterruptedException with the thread's flag still set.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.pelvera.android.bugreporter.SendBugReportTask;
import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.ByteArrayBuffer;
import xone.utils.StringUtils;

/**
 * Extending BaseFunction makes the object callable from script as well as a holder of properties.
 */
@ScriptAllowed
public class XOneDebugTools extends BaseFunction implements IRuntimeObject
{
    /**
     * Calling the object from script ignores args and builds a fresh instance over the same
     * context and app.
     */
    @Override
    public Object call (org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        // The new instance gets its own wrapped method properties from its constructor.
        return new XOneDebugTools (context, appData);
    }

    private final Context context;
    private final IXoneApp appData;

    /**
     * Milliseconds (60 s), used as connect and read timeout for every database upload and as the
     * default sendLog timeout.
     */
    private static final int DEFAULT_TIMEOUT = 60000;

    public XOneDebugTools (Context activityContext, IXoneApp app)
    {
        // Only the application context is kept, so the instance holds no reference to the passed
        // activity; getApp later casts this same object.
        context = activityContext.getApplicationContext();
        appData = app;
        // Relies on the static method list below, which is already filled because static
        // initializers finish before any constructor runs.
        addJavascriptFunctions();
    }

    /**
     * Built once when the class loads; keys are lower-cased so GetTypeInfo can match names in any
     * case.
     */
    private final static Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList = createTypeInfoData();
    /**
     * Reflection result shared by all instances; addJavascriptFunctions turns each method into a
     * script property.
     */
    private final static ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XOneDebugTools.class, ScriptAllowed.class);

    /**
     * Registers six functions: GetDeviceID and GetLog with no parameters, and the four send
     * functions, each with one urlServer parameter.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData()
    {
        final Hashtable<String, IRuntimeTypeInfo> lst = new Hashtable<>();
        XoneVBSTypeInfoHolder ti;

        ti = new XoneVBSTypeInfoHolder ("GetDeviceID", RuntimeTypeInfoType.RTTI_FUNCTION);
        lst.put(ti.getName().toLowerCase(), ti);
        ti = new XoneVBSTypeInfoHolder ("SendLog", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam ("urlServer", 1, true);
        lst.put(ti.getName().toLowerCase(), ti);
        ti = new XoneVBSTypeInfoHolder ("SendDatabase", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam ("urlServer", 1, true);
        lst.put(ti.getName().toLowerCase(), ti);
        ti = new XoneVBSTypeInfoHolder ("SendReplicaDebugDatabase", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam ("urlServer", 1, true);
        lst.put(ti.getName().toLowerCase(), ti);
        ti = new XoneVBSTypeInfoHolder ("SendReplicaFilesDatabase", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam ("urlServer", 1, true);
        lst.put(ti.getName().toLowerCase(), ti);
        ti = new XoneVBSTypeInfoHolder ("GetLog", RuntimeTypeInfoType.RTTI_FUNCTION);
        lst.put(ti.getName().toLowerCase(), ti);

        return lst;
    }

    private void addJavascriptFunctions ()
    {
        // With no annotated methods found there is nothing to install, so the instance exposes no
        // script properties.
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        // Each wrapper is bound to this instance and stored under the Java method name, so script
        // calls such as sendLog(url) reach the method below.
        for (Method m : lstScriptAllowedMethods)
            ScriptableObject.putProperty (this, m.getName(), new BaseFunctionJavaMethodWrapper(this, m));
    }

    @Override
    public String getName()
    {
        // Also used as the prefix of the error thrown by Invoke for unknown names.
        return "DebugTools";
    }

    @Override
    public String getDefaultMethod()
    {
        return null;
    }

    @Override
    public IRuntimeScope getScope()
    {
        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name)
    {
        // Lower-cases with Locale.US so lookup ignores case, e.g. "SendLog" becomes "sendlog";
        // names not in the table give null.
        name = name.toLowerCase(Locale.US);

        if (m_lstTypeInfoList.containsKey (name))
            return m_lstTypeInfoList.get (name);
        else
            return null;
    }

    @Override
    public Object Invoke(String name, int flags, Object[] params) throws IOException, InterruptedException
    {
        // Matching is case-insensitive and params are passed unchanged to the chosen method; flags
        // play no part in the choice.
        final String lowerName = name.toLowerCase(Locale.US);

        switch (lowerName)
        {
            case "getdeviceid":
                return getDeviceId();
            case "sendlog":
                return sendLog (params);
            case "senddatabase":
                return sendDatabase(params);
            case "sendreplicadebugdatabase":
                return sendReplicaDebugDatabase(params);
            case "sendreplicafilesdatabase":
                return sendReplicaFilesDatabase(params);
            case "getlog":
                return getLog();
            default:
                // The message quotes the name as the caller gave it, not the lower-cased form.
                throw new IllegalArgumentException(getName() + ": Function/method/property " + name + " not implemented");
        }
    }

    @Override
    public Object GetPropertyManager(String name, Object[] params) throws XoneScriptException
    {
        return null;
    }

    /**
     * Kept as an alias that delegates to getDeviceId, so both spellings reach script.
     */
    @ScriptAllowed
    @Deprecated
    public String getDeviceID ()
    {
        return getDeviceId ();
    }

    @ScriptAllowed
    public String getDeviceId()
    {
        return Utils.getDeviceId(context);
    }

    /**
     * With params null the default server and the 60 s timeout apply. Otherwise exactly one
     * argument is expected: either an object with optional url and timeout keys, or a URL string
     * that must pass URLUtil.isValidUrl. Returns 0 when the synchronous bug report succeeds and -1
     * otherwise.
     */
    @ScriptAllowed
    public int sendLog (Object... params)
    {
        String url;
        // The timeout changes only on the object path; a plain string URL always uses the default.
        int timeout = DEFAULT_TIMEOUT;

        if (params != null)
        {
            Utils.CheckIncorrectParamCount("SendLog", params, 1);

            final Object param1 = params[0];

            if (param1 instanceof NativeObject)
            {
                final NativeObject jsUrl = (NativeObject) param1;
                url = RhinoUtils.SafeGetString (jsUrl, "url", context.getString(R.string.default_log_server_url));
                timeout = RhinoUtils.SafeGetInt (jsUrl, "timeout", DEFAULT_TIMEOUT);
            }
            else
            {
                url = StringUtils.SafeToString (params[0]);
                if (!URLUtil.isValidUrl (url))
                    throw new IllegalArgumentException ("SendLog(): Invalid server URL " + url);
            }
        }
        else
            url = context.getString(R.string.default_log_server_url);

        // No exception is at hand here, so fixed placeholder texts stand in for the exception
        // message and trace.
        final SendBugReportTask task = new SendBugReportTask(getApp(), "[Bug report triggered by DebugTools.sendLog(). No exception is available]", "[Not available]", url);
        return task.sendBugReportSync(timeout) ? 0 : -1;
    }

    /**
     * Uploads bd/gestion.db from the application path. Every failure after the URL check, whether
     * missing file, I/O error or non-200 reply, ends as -1; only an invalid URL, a wrong argument
     * count or an interrupt escapes as an exception.
     */
    @ScriptAllowed
    public int sendDatabase(Object... params) throws IOException, InterruptedException
    {
        String url;
        if (params != null)
        {
            Utils.CheckIncorrectParamCount("SendDatabase", params, 1);
            url = StringUtils.SafeToString(params[0]);
            if (!URLUtil.isValidUrl(url))
                throw new IllegalArgumentException ("SendDatabase(): Invalid server URL " + url);
        }
        else
            url = context.getString(R.string.default_log_server_url);

        // Declared outside try so the finally block can release whatever was opened before a
        // failure.
        DataOutputStream dos = null;
        BufferedInputStream bis = null;
        FileInputStream fis = null;
        InputStream in = null;
        HttpURLConnection conn = null;
        File f_gestion = null;

        try
        {
            // The app path must exist and be a directory; either failure logs and returns -1
            // before anything is opened.
            final File f_dir = new File(appData.getAppPath());
            if (!f_dir.exists())
            {
                Utils.DebugLog("XOneAndroidFramework", "SendDatabase(): Error, directory " + f_dir.getAbsolutePath() + " does not exist");

                return -1;
            }
            else
            {
                if (!f_dir.isDirectory())
                {
                    Utils.DebugLog("XOneAndroidFramework", "SendDatabase(): Error, " + f_dir.getAbsolutePath() + " is not a directory");

                    return -1;
                }
            }

            // The database lives in the bd subfolder of the app path; a missing or non-regular
            // file returns -1.
            f_gestion = new File(f_dir, "bd/gestion.db");
            if (!f_gestion.exists())
            {
                Utils.DebugLog("XOneAndroidFramework", "SendDatabase(): Error, directory " + f_gestion.getAbsolutePath() + " does not exist");

                return -1;
            }
            else
            {
                if (!f_gestion.isFile())
                {
                    Utils.DebugLog("XOneAndroidFramework", "SendDatabase(): Error, " + f_gestion.getAbsolutePath() + " is not a file");

                    return -1;
                }
            }

            // Sidecar files sit beside the database; the upload includes them so the server
            // receives pending changes as well.
            final File f_journal = new File(f_dir, "bd/gestion.db-journal");
            final File f_shm     = new File(f_dir, "bd/gestion.db-shm");
            final File f_wal     = new File(f_dir, "bd/gestion.db-wal");

            Utils.DebugLog("XOneAndroidFramework","Tamaño de la BD a sin comprimir: " + f_gestion.length() + " bytes, " + f_gestion.length()/1024/1024 + " megabytes.");

            // Checked before compressing, the slowest step, so a cancelled call stops early.
            doInterruptedCheck();

            // && binds tighter than ||, so the archive takes sidecars when shm and wal both exist
            // or a journal exists. With only a wal present it falls to zipFile and the wal is left
            // out. Both branches produce "<path>.zip".
            if (f_shm.exists() && f_wal.exists() || f_journal.exists())
                f_gestion = zipFiles(f_gestion.getAbsolutePath(), f_gestion, f_shm, f_wal, f_journal);
            else
                f_gestion = zipFile(f_gestion);

            // A null result or a file that does not exist becomes FileNotFoundException, which the
            // generic catch turns into -1.
            if ( (f_gestion != null) && (f_gestion.exists()))
            {
                Utils.DebugLog("XOneAndroidFramework","Tamaño de la BD comprimida: " + f_gestion.length() + " bytes, " + f_gestion.length()/1024/1024 + " megabytes.");

                // Multipart framing: every part starts with "--" plus the boundary and CRLF, and
                // the body ends with "--*****--".
                final String sourceFileUri = f_gestion.getAbsolutePath();
                final String lineEnd = "\r\n";
                final String twoHyphens = "--";
                final String boundary = "*****";

                final StringBuilder sUploadFileName;
                String sDeviceId;

                int bytesRead, bufferSize;
                byte[] buffer;
                // Upload chunk size, 128 KiB per read.
                final int maxBufferSize = 128*1024;
                final URL connectURL = new URL(url);

                // Server-side name, e.g. "/bd_demo_<deviceId>_<millis>.db.zip" for an app named
                // demo; the millisecond stamp keeps repeated uploads from the same device
                // distinct.
                sUploadFileName = new StringBuilder();
                sUploadFileName.append("/");

                sUploadFileName.append("bd_");
                sUploadFileName.append(appData.getApplicationName());
                sUploadFileName.append("_");
                sDeviceId = Utils.getDeviceIdForPath (context);
                sUploadFileName.append(sDeviceId);
                sUploadFileName.append("_");
                sUploadFileName.append(System.currentTimeMillis());

                // The extension tells the server whether the payload is zipped.
                if (f_gestion.getAbsolutePath().endsWith(".zip"))
                    sUploadFileName.append(".db.zip");
                else
                    sUploadFileName.append(".db");

                conn = (HttpURLConnection) connectURL.openConnection();
                conn.setConnectTimeout(DEFAULT_TIMEOUT);
                conn.setReadTimeout(DEFAULT_TIMEOUT);

                // Output is enabled so the multipart body can be written; caching is off so each
                // upload reaches the server.
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

                // Getting the output stream starts the request, so every header property must be
                // set above this line.
                dos = new DataOutputStream( conn.getOutputStream() );

                dos.writeBytes(twoHyphens + boundary + lineEnd);
                // The form field is named uploadedfile and carries the built file name.
                dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""
                        + sUploadFileName.toString() + "\"" + lineEnd);

                // The part's Content-Type is sent only when the extension maps to a known MIME
                // type.
                final String mimeType = getMimeType(new File(sourceFileUri));
                if (!TextUtils.isEmpty(mimeType))
                    dos.writeBytes("Content-Type: " + mimeType + lineEnd);

                // A blank line ends the part headers; the file bytes follow.
                dos.writeBytes(lineEnd);

                fis = new FileInputStream(f_gestion);

                bis = new BufferedInputStream(fis);
                // Reads chunks until read returns zero or less, writing each with offset
                // bufferSize (0) and length bytesRead, so only the bytes actually read are sent.
                // The interrupt check per chunk lets a long upload be cancelled between writes.
                while (true)
                {
                    final ByteArrayBuffer baf  = new ByteArrayBuffer(maxBufferSize);
                    bytesRead = bis.read(baf.buffer());

                    if (bytesRead <= 0) break;

                    buffer = baf.buffer();
                    bufferSize = 0;

                    doInterruptedCheck();

                    dos.write(buffer, bufferSize, bytesRead);
                }

                // send multipart form data necesssary after file data...
                dos.writeBytes(lineEnd);
                // Closing delimiter: the boundary followed by "--".
                dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                // Responses from the server (code and message)
                final int serverResponseCode = conn.getResponseCode();
                final String serverResponseMessage = conn.getResponseMessage();

                // Any code other than 200 counts as failure; the finally block still disconnects
                // and deletes the zip.
                if (serverResponseCode != HttpURLConnection.HTTP_OK)
                {
                    Utils.DebugLog("XOneAndroidFramework", "SendDatabase: Error, response code " + serverResponseCode + " " + serverResponseMessage);

                    return -1;
                }

                in = conn.getInputStream();

                // The reply body is read to its end, with an interrupt check on each 255-byte
                // read.
                final ByteArrayBuffer data = new ByteArrayBuffer(0);

                {
                    final byte[] buf = new byte[255];
                    int read = 0;
                    while (-1 != (read = in.read(buf)))
                    {
                        doInterruptedCheck();
                        data.append(buf, 0, read);
                    }
                }

                dos.flush();

                // finally runs after this return, so the temporary zip is deleted on success as
                // well.
                return 0;
            }
            else
                throw new FileNotFoundException();
        }
        catch (InterruptedException e)
        {
            // Keeps the interrupt flag set for the caller before passing the exception on.
            Thread.currentThread().interrupt();
            throw e;
        }
        catch (Exception e)
        {
            // Every other exception is printed and the method falls through to return -1.
            e.printStackTrace();
        }
        finally
        {
            Utils.disconnectSafely (conn);
            Utils.closeSafely(bis, fis, in, dos);
            // f_gestion may still be the raw database if the method left before zipping;
            // deleteZippedDatabase removes only paths ending in .zip, so the database itself
            // stays.
            deleteZippedDatabase(f_gestion);
        }

        return -1;
    }

    /**
     * Uploads debug.db from the databases folder of the app's data directory, with the same zip,
     * multipart and return rules as sendDatabase; the upload name carries a "replicadebug" tag.
     */
    @ScriptAllowed
    public int sendReplicaDebugDatabase (Object... params) throws IOException, InterruptedException
    {
        String url;
        if (params != null)
        {
            Utils.CheckIncorrectParamCount ("SendReplicaDebugDatabase", params, 1);
            url = StringUtils.SafeToString (params[0]);
            if (!URLUtil.isValidUrl (url))
                throw new IllegalArgumentException ("SendReplicaDebugDatabase(): Invalid server URL " + url);
        }
        else
            url = context.getString(R.string.default_log_server_url);

        DataOutputStream dos = null;
        BufferedInputStream bis = null;
        FileInputStream fis = null;
        InputStream in = null;
        HttpURLConnection conn = null;

        File f_debug = null;

        try
        {
            final String sXOneFrameworkDataDir = getXOneFrameworkDataDir (context);
            final File f_dir = new File(sXOneFrameworkDataDir, "/databases");
            f_debug = new File(f_dir, "debug.db");

            if (!f_debug.exists())
            {
                Utils.DebugLog ("XOneAndroidFramework", "SendReplicaDebugDatabase(): Error, file " + f_debug.getAbsolutePath() + " does not exist");

                return -1;
            }
            else
            {
                if (!f_debug.isFile())
                {
                    Utils.DebugLog ("XOneAndroidFramework", "SendReplicaDebugDatabase(): Error, " + f_debug.getAbsolutePath() + " is not a file");

                    return -1;
                }
            }

            final File f_journal = new File (f_dir, "debug.db-journal");
            final File f_shm = new File (f_dir, "debug.db-shm");
            final File f_wal = new File (f_dir, "debug.db-wal");

            Utils.DebugLog ("XOneAndroidFramework", "Tamaño de la BD a sin comprimir: " + f_debug.length () + " bytes, " + f_debug.length () / 1024 / 1024 + " megabytes.");

            doInterruptedCheck();

            // Unlike sendDatabase, any single sidecar (journal, shm or wal) is enough to build a
            // multi-file archive.
            if (f_shm.exists () || f_wal.exists () || f_journal.exists ())
                f_debug = (zipFiles(f_debug.getAbsolutePath(), f_debug, f_journal, f_shm, f_wal));
            else
                f_debug = zipFile (f_debug);

            // The zip is checked before any connection is set up; a missing result becomes
            // FileNotFoundException and then -1.
            if ((f_debug != null) && (f_debug.exists()))
            {
                Utils.DebugLog ("XOneAndroidFramework", "Tamaño de la BD comprimida: " + f_debug.length () + " bytes, " + f_debug.length () / 1024 / 1024 + " megabytes.");
            }
            else
                throw new FileNotFoundException();

            final String sFile = f_debug.getAbsolutePath();
            final String lineEnd = "\r\n";
            final String twoHyphens = "--";
            final String boundary = "*****";

            final StringBuilder sUploadFileName;
            String sDeviceId;

            int bytesRead, bufferSize;
            byte[] buffer;
            final int maxBufferSize = 128 * 1024;
            final URL connectURL = new URL (url);

            sUploadFileName = new StringBuilder ();
            sUploadFileName.append ("/");

            sUploadFileName.append ("bd_");
            sUploadFileName.append ("replicadebug");
            sUploadFileName.append ("_");
            sUploadFileName.append (appData.getApplicationName());
            sUploadFileName.append ("_");
            sDeviceId = Utils.getDeviceIdForPath (context);
            sUploadFileName.append (sDeviceId);
            sUploadFileName.append ("_");
            // E.g. "/bd_replicadebug_demo_<deviceId>_<millis>.db.zip".
            sUploadFileName.append (System.currentTimeMillis());
            if (f_debug.getAbsolutePath ().endsWith (".zip"))
                sUploadFileName.append (".db.zip");
            else
                sUploadFileName.append (".db");

            conn = (HttpURLConnection) connectURL.openConnection ();
            conn.setConnectTimeout (DEFAULT_TIMEOUT);
            conn.setReadTimeout (DEFAULT_TIMEOUT);
            conn.setDoInput (true);
            conn.setDoOutput (true);
            conn.setUseCaches (false);
            conn.setRequestMethod ("POST");
            conn.setRequestProperty ("Connection", "Keep-Alive");
            conn.setRequestProperty ("Content-Type", "multipart/form-data;boundary=" + boundary);
            dos = new DataOutputStream (conn.getOutputStream ());
            dos.writeBytes (twoHyphens + boundary + lineEnd);
            dos.writeBytes ("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + sUploadFileName.toString () + "\"" + lineEnd);

            final String mimeType = getMimeType (new File (sFile));
            if (!TextUtils.isEmpty (mimeType))
                dos.writeBytes ("Content-Type: " + mimeType + lineEnd);

            dos.writeBytes (lineEnd);
            fis = new FileInputStream (f_debug);
            bis = new BufferedInputStream (fis);
            while (true)
            {
                final ByteArrayBuffer baf = new ByteArrayBuffer (maxBufferSize);
                bytesRead = bis.read (baf.buffer ());
                if (bytesRead <= 0)
                    break;

                buffer = baf.buffer ();
                bufferSize = 0;
                doInterruptedCheck();

                dos.write (buffer, bufferSize, bytesRead);
            }

            dos.writeBytes (lineEnd);
            dos.writeBytes (twoHyphens + boundary + twoHyphens + lineEnd);

            // Responses from the server (code and message)
            final int serverResponseCode = conn.getResponseCode();
            final String serverResponseMessage = conn.getResponseMessage();

            // Non-200 returns -1 before the reply body is read.
            if (serverResponseCode != HttpURLConnection.HTTP_OK)
            {
                Utils.DebugLog("XOneAndroidFramework", "SendReplicaDebugDatabase: Error, response code " + serverResponseCode + " " + serverResponseMessage);

                return -1;
            }

            in = conn.getInputStream ();

            final ByteArrayBuffer data = new ByteArrayBuffer (0);

            final byte[] readBuf = new byte[255];
            int read = 0;
            // Drains the reply in 255-byte reads, checking for interruption between reads.
            while (-1 != (read = in.read(readBuf)))
            {
                doInterruptedCheck();
                data.append(readBuf, 0, read);
            }

            dos.flush ();

            return 0;
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw e;
        }
        catch (Exception ex)
        {
            ex.printStackTrace ();
        }
        finally
        {
            Utils.disconnectSafely (conn);
            Utils.closeSafely (bis, fis, in, dos);
            // Only a .zip path is removed, so the source debug.db is never deleted here.
            deleteZippedDatabase (f_debug);
        }

        return -1;
    }

    /**
     * Uploads files.db from the same databases folder as debug.db, tagged "replicafiles"; the 200
     * check guards the body read instead of an early return, but the results are the same 0 or -1.
     */
    @ScriptAllowed
    public int sendReplicaFilesDatabase (Object... params) throws IOException, InterruptedException
    {
        String url;
        if (params != null)
        {
            Utils.CheckIncorrectParamCount("SendReplicaFilesDatabase", params, 1);
            url = StringUtils.SafeToString(params[0]);
            if (!URLUtil.isValidUrl(url))
                throw new IllegalArgumentException ("SendReplicaFilesDatabase(): Invalid server URL " + url);
        }
        else
            url = context.getString(R.string.default_log_server_url);

        DataOutputStream dos = null;
        BufferedInputStream bis = null;
        FileInputStream fis = null;
        HttpURLConnection conn = null;

        File f_files = null;

        try
        {
            final String sXOneFrameworkDataDir = getXOneFrameworkDataDir (context);
            final File f_dir = new File(sXOneFrameworkDataDir, "/databases");
            f_files = new File(f_dir, "files.db");

            if (!f_files.exists())
            {
                Utils.DebugLog("XOneAndroidFramework", "SendReplicaFilesDatabase(): Error, file " + f_files.getAbsolutePath() + " does not exist");

                return -1;
            }
            else
            {
                if (!f_files.isFile())
                {
                    Utils.DebugLog ("XOneAndroidFramework", "SendReplicaFilesDatabase(): Error, " + f_files.getAbsolutePath() + " is not a file");

                    return -1;
                }
            }

            final File f_journal = new File (f_dir, "files.db-journal");
            final File f_shm     = new File (f_dir, "files.db-shm");
            final File f_wal     = new File (f_dir, "files.db-wal");

            Utils.DebugLog ("XOneAndroidFramework", "Tamaño de la BD a sin comprimir: " + f_files.length () + " bytes, " + f_files.length () / 1024 / 1024 + " megabytes.");

            doInterruptedCheck();

            // Same sidecar rule as sendReplicaDebugDatabase: any one present file leads to a
            // multi-file archive.
            if (f_shm.exists () || f_wal.exists () || f_journal.exists ())
                f_files = (zipFiles(f_files.getAbsolutePath(), f_files, f_journal, f_shm, f_wal));
            else
                f_files = zipFile(f_files);

            if ((f_files != null) && (f_files.exists()))
            {
                Utils.DebugLog("XOneAndroidFramework", "Tamaño de la BD comprimida: " + f_files.length() + " bytes, " + f_files.length() / 1024 / 1024 + " megabytes.");
            }
            else
                throw new FileNotFoundException();

            final String sFile = f_files.getAbsolutePath();
            final String lineEnd = "\r\n";
            final String twoHyphens = "--";
            final String boundary = "*****";

            final StringBuilder sUploadFileName;
            String sDeviceId;

            int bytesRead, bufferSize;
            byte[] buffer;
            final int maxBufferSize = 128 * 1024;
            final URL connectURL = new URL (url);

            sUploadFileName = new StringBuilder ();
            sUploadFileName.append ("/");

            sUploadFileName.append ("bd_");
            sUploadFileName.append ("replicafiles");
            sUploadFileName.append ("_");
            sUploadFileName.append (appData.getApplicationName());
            sUploadFileName.append ("_");
            sDeviceId = Utils.getDeviceIdForPath (context);
            sUploadFileName.append (sDeviceId);
            sUploadFileName.append ("_");
            sUploadFileName.append (System.currentTimeMillis());

            if (f_files.getAbsolutePath ().endsWith (".zip"))
                sUploadFileName.append (".db.zip");
            else
                sUploadFileName.append (".db");

            conn = (HttpURLConnection) connectURL.openConnection ();
            conn.setConnectTimeout (DEFAULT_TIMEOUT);
            conn.setReadTimeout (DEFAULT_TIMEOUT);
            conn.setDoInput (true);
            conn.setDoOutput (true);
            conn.setUseCaches (false);
            conn.setRequestMethod ("POST");
            conn.setRequestProperty ("Connection", "Keep-Alive");
            conn.setRequestProperty ("Content-Type", "multipart/form-data;boundary="+boundary);
            dos = new DataOutputStream (conn.getOutputStream ());
            dos.writeBytes (twoHyphens + boundary + lineEnd);
            dos.writeBytes ("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + sUploadFileName.toString () + "\"" + lineEnd);

            final String mimeType = getMimeType (new File (sFile));
            if (!TextUtils.isEmpty (mimeType))
                dos.writeBytes ("Content-Type: " + mimeType + lineEnd);

            dos.writeBytes (lineEnd);
            fis = new FileInputStream (f_files);
            bis = new BufferedInputStream (fis);
            while (true)
            {
                final ByteArrayBuffer baf = new ByteArrayBuffer (maxBufferSize);
                bytesRead = bis.read (baf.buffer ());
                if (bytesRead <= 0)
                    break;

                buffer = baf.buffer ();
                bufferSize = 0;
                doInterruptedCheck();

                dos.write (buffer, bufferSize, bytesRead);
            }

            dos.writeBytes (lineEnd);
            dos.writeBytes (twoHyphens + boundary + twoHyphens + lineEnd);

            // Responses from the server (code and message)
            final int serverResponseCode = conn.getResponseCode();
            final String serverResponseMessage = conn.getResponseMessage();

            // The reply stream is opened and drained only on 200.
            if (serverResponseCode == HttpURLConnection.HTTP_OK)
            {
                final InputStream in = conn.getInputStream ();
                final ByteArrayBuffer data = new ByteArrayBuffer (0);

                final byte[] readBuf = new byte[255];
                int read = 0;
                while (-1 != (read = in.read(readBuf)))
                {
                    doInterruptedCheck();
                    data.append(readBuf, 0, read);
                }

                dos.flush ();
            }
            else
            {
                Utils.DebugLog ("XOneAndroidFramework", "SendReplicaFilesDatabase: Error, response code " + serverResponseCode + " " + serverResponseMessage);

                return -1;
            }

            return 0;

        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw e;
        }
        catch (Exception ex)
        {
            ex.printStackTrace ();
        }
        finally
        {
            Utils.disconnectSafely(conn);
            Utils.closeSafely(bis, fis, dos);
            // Removes the temporary zip but never the source files.db.
            deleteZippedDatabase (f_files);
        }

        return -1;
    }

    /**
     * Returns the detailed logcat text gathered by SendBugReportTask, with the same placeholder
     * texts as sendLog; I/O errors propagate to the script.
     */
    @ScriptAllowed
    public String getLog() throws IOException
    {
        final SendBugReportTask task = new SendBugReportTask(getApp(), "[Bug report triggered by DebugTools.getLog(). No exception is available]", "[Not available]");
        return task.getDetailedLogcat().toString();
    }

    private static String getXOneFrameworkDataDir (Context context)
    {
        // The app's private data directory, parent of the databases folder read by the replica
        // senders.
        return context.getApplicationInfo().dataDir;
    }

    /**
     * Returns null for null input and the source unchanged when it is not an existing regular
     * file. Otherwise it writes "<path>.zip" beside the source, truncating any older zip, with one
     * entry named by the file name. E.g. /d/databases/debug.db becomes /d/databases/debug.db.zip
     * holding "debug.db".
     */
    private File zipFile (File fileSrc) throws IOException, InterruptedException
    {
        if (null == fileSrc)
            return null;

        if (fileSrc.exists() && fileSrc.isFile())
        {
            FileOutputStream fos = null;
            ZipOutputStream zos = null;
            FileInputStream zin = null;

            // A 3 MiB read buffer, reused for each chunk.
            final byte[] b = new byte[3 * 1024 * 1024];
            int length = 0;

            try
            {
                fos = new FileOutputStream(fileSrc.getAbsolutePath() + ".zip");
                zos = new ZipOutputStream(fos);
                final ZipEntry entry = new ZipEntry(fileSrc.getName());;
                // Level 9 is the strongest Deflater compression, favouring size over speed for the
                // upload.
                zos.setLevel(9);
                zos.putNextEntry(entry);
                zin = new FileInputStream(fileSrc.getAbsolutePath());

                // Stops at end of file; an interrupt leaves by InterruptedException through the
                // finally that closes the streams.
                while ((length = zin.read(b)) > 0)
                {
                    doInterruptedCheck();
                    zos.write(b, 0, length);
                }

                // Ends the only entry; the archive's central directory is written when zos is
                // closed.
                zos.closeEntry();

                return new File (fileSrc.getAbsolutePath() + ".zip");
            }
            finally
            {
                // zos is closed before fos so the archive trailer is flushed into the file first.
                Utils.closeSafely(zos, zin, fos);
            }
        }
        else
            return fileSrc;
    }

    /**
     * Writes "<d_file>.zip" with one entry per given file that exists and is a regular file, named
     * by its base name, so missing sidecars are skipped silently. E.g. gestion.db plus
     * gestion.db-shm and gestion.db-wal yields three entries in argument order. A null or empty
     * array returns null without creating anything.
     */
    private File zipFiles(String d_file, File... aFiles) throws IOException, InterruptedException
    {
        if (null == aFiles)
            return null;

        if (aFiles.length == 0)
            return null;

        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        FileInputStream zin = null;

        final byte[] b = new byte[3*1024*1024];
        int length = 0;

        try
        {
            fos = new FileOutputStream(d_file + ".zip");
            zos =  new ZipOutputStream(fos);

            for (File fFile : aFiles)
            {
                if ( (fFile != null) && (fFile.exists()) && ( fFile.isFile() ) )
                {
                    final ZipEntry entry = new ZipEntry( fFile.getName() );
                    // The level is set per entry and always 9, as in zipFile.
                    zos.setLevel(9);
                    zos.putNextEntry(entry);

                    zin = new FileInputStream(fFile.getAbsolutePath());

                    try
                    {
                        while ((length = zin.read(b)) > 0)
                        {
                            doInterruptedCheck();
                            zos.write(b, 0, length);
                        }
                    }
                    finally
                    {
                        // Each input is closed as soon as its entry is copied, so only one source
                        // file is open at a time.
                        Utils.closeSafely(zin);
                    }

                    zos.closeEntry();
                }
            }

            // The path is returned even when no argument passed the checks, giving an archive with
            // no entries.
            return new File (d_file + ".zip");
        }
        finally
        {
            // zin here is the last input, already closed; closing a FileInputStream a second time
            // has no effect.
            Utils.closeSafely(zos, zin, fos);
        }
    }

    /**
     * Deletes only an existing regular file whose path ends in .zip; any other path, such as the
     * original database, is ignored. A failed delete throws IOException.
     */
    public static void deleteZippedDatabase (File fileZip) throws IOException
    {
        if ((fileZip != null) && (fileZip.exists()) && (fileZip.isFile ()))
            if (fileZip.getAbsolutePath ().endsWith (".zip"))
                if (!fileZip.delete())
                    throw new IOException ("Cannot delete zipped database " + fileZip.getAbsolutePath());
    }

    /**
     * Thread.interrupted clears the flag, so it is set again before throwing so that callers
     * further up still see the interrupt.
     */
    private void doInterruptedCheck () throws InterruptedException
    {
        if (Thread.interrupted())
        {
            Thread.currentThread().interrupt();
            throw new InterruptedException();
        }
    }

    /**
     * Derives the extension from the absolute path, e.g. "zip" for ".../gestion.db.zip", and maps
     * it to a MIME type; null when there is no extension or no mapping.
     */
    private static String getMimeType (File file)
    {
        if (file == null)
            return null;

        final String type;
        final String filename = file.getAbsolutePath();

        final String extension = MimeTypeMap.getFileExtensionFromUrl(filename);
        if (TextUtils.isEmpty (extension))
            type = null;
        else
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        return type;
    }

    /**
     * Casts the application object; this throws ClassCastException if the application does not
     * implement IXoneAndroidApp.
     */
    private IXoneAndroidApp getApp()
    {
        return (IXoneAndroidApp) context.getApplicationContext ();
    }
}
