/*
 * Gives scripts VBScript-style file-system functions such as Dir, FileLen, CopyFile, Kill, MkDir,
 * RmDir and MoveFile, which act on paths taken as given through java.io.File. Calls arrive through
 * Invoke by lowercased name, or through the @ScriptAllowed wrappers, and both routes use the same
 * Internal methods. Dir is the only function with state: a call with a path saves a directory
 * listing in sFileList, and calls without a path step through it with nCurrentFile. GetTypeInfo
 * describes only a subset of the names that Invoke accepts.
 */
package com.pelvera.android.script.runtimeobjects;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;

import java.io.File;
import java.util.Locale;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneFileSystemObject implements IRuntimeObject {

    /**
     * Entries from the last Dir(path) call; null after Dir was given a plain file.
     */
    private String[] sFileList;
    /**
     * Index of the entry Dir returned most recently.
     */
    private int nCurrentFile;

    private final IScriptRuntime scriptRuntime;

    public XoneFileSystemObject(IScriptRuntime scriptRuntime) {
        this.scriptRuntime = scriptRuntime;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public String getName() {
        return "FileSystemObject";
    }

    @Override
    public Object Invoke(String name, int nFlags, Object[] Params)
            throws Exception {
        // Matching is case-insensitive, and "filecopy"/"copyfile" and "deletefile"/"kill" are
        // aliases.
        name = name.toLowerCase(Locale.US);

        switch (name) {
            case "filedatetime":
                return InternalFileDateTime(Params);
            case "dir":
                return InternalDir(Params);
            case "filelen":
                return InternalFileLen(Params);
            case "filecopy":
            case "copyfile":
                return InternalCopyFile(Params);
            case "deletefile":
            case "kill":
                return InternalDeleteFile(Params);
            case "mkdir":
                return InternalMakeDirectory(Params);
            case "rmdir":
                return InternalRemoveDirectory(Params);
            case "movefile":
                return InternalMoveFile(Params);
        }

        // An unknown name returns null instead of raising an error.
        return null;
    }

    /**
     * Only the first argument is used. mkdirs also creates missing parent directories, and its
     * result is ignored, so a failure goes unreported.
     */
    private static Object InternalMakeDirectory(Object[] params) {

        Utils.CheckNullParameters("MkDir", params);

        String sParam0 = StringUtils.SafeToString(params[0]);

        File dir = new File(sParam0);

        if (!dir.exists())
            dir.mkdirs();

        return null;
    }

    private static Object InternalRemoveDirectory(Object[] params) {


        Utils.CheckNullParameters("RmDir", params);

        String sParam0 = StringUtils.SafeToString(params[0]);

        File dir = new File(sParam0);

        // File.delete removes a plain file as well as an empty directory. A directory that still
        // has entries is left in place, and nothing is reported.
        if (dir.exists())
            dir.delete();

        return null;
    }

    private static Object InternalFileDateTime(Object[] params) {

        Utils.CheckNullParameters("FileDateTime", params);

        String sParam0 = StringUtils.SafeToString(params[0]);

        File file = new File(sParam0);

        // The result is the last-modified time in epoch milliseconds, or null when the path does
        // not exist.
        if (file.exists())
            return file.lastModified();

        return null;
    }

    private static Object InternalMoveFile(Object[] params) throws Exception {

        Utils.CheckNullParameters("CopyFile", params);

        // Nothing happens unless exactly two arguments are given and the source exists. The file
        // is moved by copying it and then deleting the source, so the source stays if the copy
        // throws.
        if (params.length == 2) {

            String SrcFile = StringUtils.SafeToString(params[0]);
            String DstFile = StringUtils.SafeToString(params[1]);

            File src = new File(SrcFile);

            if (src.exists()) {
                Utils.copyFile(src, new File(DstFile));
                src.delete();
            }
        }

        return null;
    }

    private long InternalFileLen(Object[] params) throws Exception {

        Utils.CheckNullParameters("FileLen", params);
        Utils.CheckIncorrectParamCount("FileLen", params, 1);

        String sParam0 = StringUtils.SafeToString(params[0]);

        File file = new File(sParam0);

        // Unlike the copy and move functions, a missing file raises a script error here, with code
        // -1.
        if (!file.exists())
            throw new XoneScriptException("File not found.", -1, scriptRuntime.getCurrentCodeLine());

        return file.length();

    }

    private static Object InternalCopyFile(Object[] params) throws Exception {

        Utils.CheckNullParameters("CopyFile", params);

        // An optional third argument is accepted but never read. A missing source is skipped
        // without an error.
        if (params.length == 2 || params.length == 3) {

            String SrcFile = StringUtils.SafeToString(params[0]);
            String DstFile = StringUtils.SafeToString(params[1]);

            File src = new File(SrcFile);

            if (src.exists()) {
                Utils.copyFile(src, new File(DstFile));
            }

        }

        return null;
    }

    private Object InternalDeleteFile(Object[] params) throws Exception {

        Utils.CheckNullParameters("DeleteFile", params);

        // Any argument count other than 1 or 2 does nothing. A missing file raises error -2, and
        // the result of delete is ignored.
        if (params.length == 1 || params.length == 2) {
            String sParam0 = StringUtils.SafeToString(params[0]);

            File file = new File(sParam0);
            if (!file.exists())
                throw new XoneScriptException("File Not Found", -2, scriptRuntime.getCurrentCodeLine());
            file.delete();
        }

        return null;
    }

    // Dir(path) starts a listing and returns its first entry; Dir() without a path returns the next one.
    private String InternalDir(Object[] params) throws Exception {

        // Continuation: from a list ["a","b","c"] started with Dir("/x"), which returned "a", the
        // following calls return "b", then "c", then "". An empty or finished list keeps returning
        // "".
        if (params == null || params.length == 0) {
            if ((sFileList == null) || (sFileList.length == 0))
                return "";
            if (nCurrentFile >= (sFileList.length - 1))
                return "";
            nCurrentFile++;

            return sFileList[nCurrentFile];
        }

        // More than one argument returns "" and leaves the listing state unchanged.
        if (params.length != 1)
            return "";

        // The cast fails for a non-string argument.
        String sFolder = (String) params[0];

        // An empty path behaves exactly like a call with no arguments.
        if (TextUtils.isEmpty(sFolder)) {
            if ((sFileList == null) || (sFileList.length == 0))
                return "";
            if (nCurrentFile >= (sFileList.length - 1))
                return "";
            nCurrentFile++;

            return sFileList[nCurrentFile];
        }

        File folder = new File(sFolder);
        if (!folder.exists())
            throw new XoneScriptException("Directory Not Found",
                    -2, scriptRuntime.getCurrentCodeLine());

        // A plain file returns its absolute path and clears the list, so the next Dir() returns
        // "".
        if (!folder.isDirectory()) {
            sFileList = null;
            return folder.getAbsolutePath();
        }

        nCurrentFile = 0;
        // File.list gives names only, not full paths, in no guaranteed order.
        sFileList = folder.list();

        if (sFileList.length > 0)
            return sFileList[nCurrentFile];

        return "";
    }

    /**
     * A new descriptor is built on every call, and names are compared case-insensitively. Dir's
     * filespec is the only optional first parameter, which allows the no-argument continuation
     * call.
     */
    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sName) {

        if ("copyfile".compareToIgnoreCase(sName) == 0) {
            XoneVBSTypeInfoHolder typeInfo = new XoneVBSTypeInfoHolder(
                    "CopyFile",
                    RuntimeTypeInfoType.RTTI_FUNCTION);
            typeInfo.AddParam("source",
                    1, false);
            typeInfo.AddParam("destination",
                    1, false);
            typeInfo.AddParam("overwrite",
                    6, true);
            return typeInfo;
        }

        if ("deletefile".compareToIgnoreCase(sName) == 0) {
            XoneVBSTypeInfoHolder typeInfo = new XoneVBSTypeInfoHolder(
                    "DeleteFile",
                    RuntimeTypeInfoType.RTTI_FUNCTION);
            typeInfo.AddParam("filespec",
                    1, false);
            typeInfo.AddParam("force",
                    6, true);
            return typeInfo;
        }


        if ("kill".compareToIgnoreCase(sName) == 0) {
            XoneVBSTypeInfoHolder typeInfo = new XoneVBSTypeInfoHolder(
                    "Kill",
                    RuntimeTypeInfoType.RTTI_FUNCTION);
            typeInfo.AddParam("filespec",
                    1, false);
            return typeInfo;
        }

        if ("dir".compareToIgnoreCase(sName) == 0) {
            XoneVBSTypeInfoHolder typeInfo = new XoneVBSTypeInfoHolder(
                    "Dir",
                    RuntimeTypeInfoType.RTTI_FUNCTION);
            typeInfo.AddParam("filespec",
                    1, true);
            return typeInfo;
        }

        if ("filelen".compareToIgnoreCase(sName) == 0) {
            XoneVBSTypeInfoHolder typeInfo = new XoneVBSTypeInfoHolder(
                    "FileLen",
                    RuntimeTypeInfoType.RTTI_FUNCTION);
            typeInfo.AddParam("filespec",
                    1, false);
            return typeInfo;
        }

        return null;
    }

    /**
     * Delegates to the same method as Invoke("copyfile").
     */
    @ScriptAllowed
    public Object copyFile(Object... parameters) throws Exception {
        // Sintaxis
        // CopyFile(source, destination, overwrite)
        // Los argumentos sorce y destination son obligatorios.

        return InternalCopyFile(parameters);
    }

    /**
     * Shares Invoke's delete path, so a missing file raises error -2.
     */
    @ScriptAllowed
    public Object deleteFile(Object... parameters) throws Exception {
        // Elimina el archivo indicado.
        // Sintaxis
        // DeleteFile(filespec, force)
        // filespec -> Obligatorio.

        return InternalDeleteFile(parameters);
    }

    @ScriptAllowed
    public Object kill(Object... parameters) throws Exception {
        // Elimina el archivo indicado.
        // Sintaxis
        // Kill(filespec)

        return InternalDeleteFile(parameters);
    }

    /**
     * Shares the listing cursor with Invoke("dir"), so both routes can step through one listing.
     */
    @ScriptAllowed
    public Object dir(Object... parameters) throws Exception {
        return InternalDir(parameters);
    }

    /**
     * Raises error -1 when the file is missing, just as Invoke("filelen") does.
     */
    @ScriptAllowed
    public Object fileLen(Object... parameters) throws Exception {
        return InternalFileLen(parameters);
    }

    /**
     * No property managers are offered, so scripts reach this object only through calls.
     */
    @Override
    public Object GetPropertyManager(String sPropertyName, Object[] oArguments)
            throws XoneScriptException {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }
}
