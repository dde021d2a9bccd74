/*
 * Gives scripts a VBScript-style handle on a single file, with calls dispatched by lowercased name
 * from Invoke. Open resolves the path through the application's name and execution path, then
 * opens either an output stream or an input stream. The other operations read, write or query
 * whichever stream is open. State is shared across calls: at most one of fos and fis is set at a
 * time, br wraps fis lazily for line reads, and bEndOfFile is updated after each read. Open, Close
 * and Delete all release the streams first, so scripts must call Open before any read or write.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XoneFileObject implements IRuntimeObject {

    private final IScriptRuntime scriptRuntime;
    private final Context context;
    /**
     * Set only while a file is open in mode 2.
     */
    private FileOutputStream fos;
    /**
     * Set only while a file is open in a mode other than 2.
     */
    private FileInputStream fis;
    /**
     * Created on the first line read and closed together with fis. Once it exists it reads ahead,
     * so later byte reads from fis start after whatever br has already buffered.
     */
    private BufferedReader br;
    /**
     * The most recently opened file. It stays set after Close, so LOF and DateCreated still
     * describe that file.
     */
    private File file;

    public XoneFileObject(Context context, IScriptRuntime scriptRuntime) {
        super();
        this.context = context;
        this.scriptRuntime = scriptRuntime;
        bEndOfFile = false;
    }

    /**
     * Built once for all instances and keyed by lowercased name. Only Open, LinePrint,
     * LineInputString, Close, Delete, EOF, LOC and LOF are described, so GetTypeInfo returns null
     * for the other names that Invoke accepts.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();

    private boolean bEndOfFile;

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {

        Hashtable<String, IRuntimeTypeInfo> lstData = new Hashtable<>();

        XoneVBSTypeInfoHolder typeInfo = new XoneVBSTypeInfoHolder("Open", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("file", 1, false);
        typeInfo.AddParam("mode", 2, false);
        typeInfo.AddParam("access", 2, true);
        lstData.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        XoneVBSTypeInfoHolder typeInfo2 = new XoneVBSTypeInfoHolder("LinePrint", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo2.AddParam("data", 1, false);
        lstData.put(typeInfo2.getName().toLowerCase(Locale.US), typeInfo2);

        XoneVBSTypeInfoHolder typeInfo3 = new XoneVBSTypeInfoHolder("LineInputString", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(typeInfo3.getName().toLowerCase(Locale.US), typeInfo3);

        XoneVBSTypeInfoHolder typeInfo4 = new XoneVBSTypeInfoHolder("Close", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(typeInfo4.getName().toLowerCase(Locale.US), typeInfo4);

        XoneVBSTypeInfoHolder typeInfo5 = new XoneVBSTypeInfoHolder("Delete", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(typeInfo5.getName().toLowerCase(Locale.US), typeInfo5);

        XoneVBSTypeInfoHolder typeInfo6 = new XoneVBSTypeInfoHolder("EOF", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(typeInfo6.getName().toLowerCase(Locale.US), typeInfo6);

        XoneVBSTypeInfoHolder typeInfo7 = new XoneVBSTypeInfoHolder("LOC", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(typeInfo7.getName().toLowerCase(Locale.US), typeInfo7);

        XoneVBSTypeInfoHolder typeInfo8 = new XoneVBSTypeInfoHolder("LOF", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(typeInfo8.getName().toLowerCase(Locale.US), typeInfo8);

        return lstData;
    }


    @Override
    public String getName() {
        return "File";
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public Object Invoke(String name, int nFlags, Object[] Params)
            throws IOException, XoneScriptException {

        // Lowercasing makes dispatch case-insensitive, so "LinePrint" and "LINEPRINT" reach the
        // same branch. nFlags is never consulted.
        name = name.toLowerCase(Locale.US);

        switch (name) {
            case "datecreated":
                return dateCreated();
            case "datelastaccessed":
                return dateLastAccessed();
            case "eof":
                return endOfFile();
            case "open":
                return openFile(Params);
            case "lineinputstring":
                return lineInputString();
            case "delete":
                return deleteFile();
            case "lineprint":
                return linePrint(Params);
            case "loc":
                return loc();
            case "lof":
                return lof();
            case "input":
                return input(Params);
            case "inputb":
                return inputB(Params);
            case "inputfields":
                return inputFields(Params);
            case "put":
                return put(Params);
            case "close":
                return closeFile();
            case "writefields":
                return writeFields(Params);
        }

        // Names not matched above fail with an unchecked exception rather than returning null.
        throw new UnsupportedOperationException(name + "(): Not implemented");

    }

    private boolean writeFields(Object... params) throws XoneScriptException, IOException {

        Utils.CheckNullParameters("WriteFields", params);
        Utils.CheckIncorrectParamCount("WriteFields", params, 1);

        if (fos == null)
            throwFileNotOpenedException("WriteFields");

        // A string array is written as one comma-joined line that InputFields can split back, so
        // {"a","b"} becomes "a,b\n". Any other value is written without a trailing newline.
        if (params[0] instanceof String[]) {
            String sContent = TextUtils.join(",", (String[]) params[0]);
            // getBytes() and the readers here use the platform default charset, so reading and
            // writing agree only on the same platform.
            fos.write(sContent.getBytes());
            fos.write('\n');
        } else {
            String sContent = StringUtils.SafeToString(params[0]);
            fos.write(sContent.getBytes());
        }

        return true;
    }

    private boolean closeFile() throws IOException {
        closeStreams();
        return true;
    }

    private boolean put(Object... params) throws IOException, XoneScriptException {

        Utils.CheckNullParameters("Put", params);
        Utils.CheckIncorrectParamCount("Put", params, 1);

        if (fos == null)
            throwFileNotOpenedException("Put");

        String sContent = StringUtils.SafeToString(params[0]);
        fos.write(sContent.getBytes());

        return true;
    }


    /**
     * Returns the next line split on commas, or an empty string when no line is left. String.split
     * drops trailing empty fields, so "a,,b," yields ["a","","b"].
     */
    private Serializable inputFields(Object... params) throws XoneScriptException, IOException {

        Utils.CheckNullParameters("InputFields", params);
        Utils.CheckIncorrectParamCount("InputFields", params, 1);

        if (fis == null)
            throwFileNotOpenedException("InputFields");

        if (br == null)
            br = new BufferedReader(new InputStreamReader(fis));

        String sLine = br.readLine();

        // The flag turns true when readLine found no line or when the reader reports that nothing
        // more can be read right away.
        bEndOfFile = (sLine == null) || !br.ready();

        return (sLine == null) ? "" : sLine.split(",");
    }

    private byte[] inputB(Object... params) throws XoneScriptException, IOException {

        Utils.CheckNullParameters("InputB", params);
        Utils.CheckIncorrectParamCount("InputB", params, 1);

        if (fis == null)
            throwFileNotOpenedException("InputB");

        // Reads up to the requested count and trims the array to the bytes actually read. For
        // example, asking for 10 bytes with 4 left returns 4 bytes and sets end-of-file, because
        // available() is then 0.
        int nBytes = NumberUtils.SafeToInt(params[0]);
        byte[] data = new byte[nBytes];

        int nRead = fis.read(data, 0, nBytes);

        bEndOfFile = fis.available() == 0;

        // read returns -1 at the end, which gives an empty array rather than null.
        return (nRead > 0) ? Arrays.copyOf(data, nRead) : new byte[0];
    }


    private String input(Object... params) throws XoneScriptException, IOException {

        Utils.CheckNullParameters("Input", params);
        Utils.CheckIncorrectParamCount("Input", params, 1);

        if (fis == null)
            throwFileNotOpenedException("Input");

        int nBytesForRead = NumberUtils.SafeToInt(params[0]);
        byte[] data = new byte[nBytesForRead];

        int nBytesRead = fis.read(data, 0, nBytesForRead);

        bEndOfFile = fis.available() == 0;

        // Bytes are decoded with the default charset, so a multi-byte character split at the count
        // boundary decodes incorrectly.
        return (nBytesRead > 0) ? new String(data, 0, nBytesRead) : "";
    }

    /**
     * Length in bytes of the last opened file, or 0 if no file has been opened yet.
     */
    private long lof() {
        if (file != null)
            return file.length();
        return 0;
    }

    private long loc() throws XoneScriptException, IOException {

        if (fis == null)
            throwFileNotOpenedException("Loc");

        // Position is the file length minus the bytes still available. A 100-byte file with 30
        // bytes read gives 100 - 70 = 30.
        return file.length() - fis.available();
    }

    private boolean linePrint(Object... params)
            throws XoneScriptException, IOException {

        Utils.CheckNullParameters("LinePrint", params);
        Utils.CheckIncorrectParamCount("LinePrint", params, 1);

        String sContent = StringUtils.SafeToString(params[0]);
        // Conversion to text happens before the open check, but nothing is written when no output
        // stream is open.
        if (fos == null)
            throwFileNotOpenedException("LinePrint");

        fos.write(sContent.getBytes());
        fos.write('\n');
        return true;

    }

    /**
     * Streams are closed before deleting so that the file is not held open. The result is true
     * when no file has been opened at all.
     */
    private boolean deleteFile() throws IOException {
        closeStreams();
        return (file == null) || file.delete();
    }

    private Object dateCreated() {
        // java.io.File has no creation time, so the last-modified time in epoch milliseconds is
        // returned instead.
        if (file != null)
            return file.lastModified();
        return null;
    }

    private Object dateLastAccessed() {
        return null;
    }

    private String lineInputString() throws XoneScriptException, IOException {

        if (fis == null)
            throwFileNotOpenedException("LineInputString");

        if (br == null)
            br = new BufferedReader(new InputStreamReader(fis));

        String sLine = br.readLine();

        bEndOfFile = (sLine == null) || !br.ready();

        return (sLine == null) ? "" : sLine;
    }

    private boolean endOfFile() throws XoneScriptException {
        // EOF is only defined for a file opened for reading. In write mode fis is null and the
        // call throws.
        if (fis == null)
            throwFileNotOpenedException("EndOfFile");

        return bEndOfFile;
    }

    // Opens a file; mode 2 opens it for writing, any other mode for reading.
    private boolean openFile(Object[] Params) throws IOException {

        // Streams are released before the parameters are checked, so even an Open that fails
        // leaves nothing open.
        closeStreams();

        Utils.CheckNullParameters("Open", Params);
        Utils.CheckIncorrectParamCount("Open", Params, 2);

        boolean bEntire = false;

        String sPath = StringUtils.SafeToString(Params[0]);
        int nMode = NumberUtils.SafeToInt(Params[1]);

        IXoneAndroidApp xoneContext = (IXoneAndroidApp) context
                .getApplicationContext();

        // The script path is resolved against the application name and execution path instead of
        // being used as is.
        file = Utils.getFile(xoneContext.getAppName(), xoneContext.getExecutionPath(),
                sPath, bEntire, 1);

        int length = Params.length;

        switch (nMode) {
            case 2:
                // FileOutputStream truncates an existing file, or creates a missing one.
                fos = new FileOutputStream(file);
                break;
            default:
                // A missing file makes FileInputStream throw FileNotFoundException, which reaches
                // the script.
                fis = new FileInputStream(file);
        }

        // An empty file reports end-of-file at once, before any read.
        bEndOfFile = (file.length() == 0);

        return true;

    }

    private void closeStreams() throws IOException {
        if (br != null)
            br.close();

        if (fis != null)
            fis.close();

        if (fos != null)
            fos.close();

        // The fields are cleared after closing so that the open checks in every operation see no
        // file. The file field is left as it is.
        br = null;
        fis = null;
        fos = null;

        bEndOfFile = false;

    }


    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sName) {
        sName = sName.toLowerCase(Locale.US);

        if (lstTypeInfoList.containsKey(sName))
            return lstTypeInfoList.get(sName);

        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public Object GetPropertyManager(String sPropertyName, Object[] oArguments)
            throws XoneScriptException {
        return null;
    }

    /**
     * Always throws, with code -2 and the current script line. Callers depend on this because they
     * do not return after calling it.
     */
    private void throwFileNotOpenedException(String sFunction)
            throws XoneScriptException {
        throw new XoneScriptException(sFunction + "(): No file opened",
                -2, scriptRuntime.getCurrentCodeLine());

    }
}
