package xone.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Copies what a content:// or file:// uri points at into a local folder.
 */
public class UriUtils {

    /**
     * Copies the uri's data into sFolder and returns the new file. With bKeepName the file keeps
     * the name the provider reports (after sPrefix); otherwise it is named sPrefix plus the current
     * time, with the extension of its mime type. An existing file of that name is replaced.
     */
    public static File dumpContentUriToFile(Context context, Uri uri, File folder, boolean bKeepName, String sPrefix) throws IOException {
        if (context == null || uri == null || folder == null)
            throw new IllegalArgumentException("dumpContentUriToFile(): null argument");
        if (!folder.exists() && !folder.mkdirs())
            throw new IOException("Cannot create folder " + folder.getAbsolutePath());
        String sPrefixText = sPrefix == null ? "" : sPrefix;
        ContentResolver resolver = context.getContentResolver();
        String sName = null;
        if (bKeepName)
            sName = getDisplayName(context, uri);
        if (TextUtils.isEmpty(sName)) {
            String sExtension = null;
            String sMimeType = resolver.getType(uri);
            if (sMimeType != null)
                sExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(sMimeType);
            if (TextUtils.isEmpty(sExtension))
                sExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            sName = System.currentTimeMillis() + (TextUtils.isEmpty(sExtension) ? "" : "." + sExtension);
        }
        // Only the last path part is kept, so a reported name can not leave the folder.
        sName = new File(sName).getName();
        File target = new File(folder, sPrefixText + sName);
        InputStream in = resolver.openInputStream(uri);
        if (in == null)
            throw new IOException("Cannot open " + uri);
        OutputStream out = null;
        try {
            out = new FileOutputStream(target, false);
            byte[] buffer = new byte[8192];
            int nRead;
            while ((nRead = in.read(buffer)) > 0)
                out.write(buffer, 0, nRead);
        } finally {
            in.close();
            if (out != null)
                out.close();
        }
        return target;
    }

    /**
     * As dumpContentUriToFile, but any failure gives null.
     */
    public static File SafeDumpUriToFile(Context context, Uri uri, File folder, boolean bKeepName, String sPrefix) {
        try {
            return dumpContentUriToFile(context, uri, folder, bKeepName, sPrefix);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The path of the copy made by SafeDumpUriToFile, or "" when nothing could be copied.
     */
    public static String SafeDumpUriToFilePath(Context context, Uri uri, File folder, boolean bKeepName, String sPrefix) {
        File file = SafeDumpUriToFile(context, uri, folder, bKeepName, sPrefix);
        if (file == null)
            return "";
        return file.getAbsolutePath();
    }

    /**
     * Names of the query parameters, in order, each once. Uris without a query give an empty set.
     */
    public static Set<String> getQueryParameterNames(Uri uri) {
        if (uri == null || uri.isOpaque())
            return Collections.emptySet();
        String sQuery = uri.getEncodedQuery();
        if (sQuery == null)
            return Collections.emptySet();
        Set<String> names = new LinkedHashSet<>();
        for (String sPart : sQuery.split("&")) {
            if (sPart.length() == 0)
                continue;
            int nEquals = sPart.indexOf('=');
            String sName = nEquals >= 0 ? sPart.substring(0, nEquals) : sPart;
            names.add(Uri.decode(sName));
        }
        return Collections.unmodifiableSet(names);
    }

    private static String getDisplayName(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return uri.getLastPathSegment();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nIndex >= 0)
                    return cursor.getString(nIndex);
            }
        } catch (RuntimeException e) {
            // providers that do not know the column leave the name to be made up
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return uri.getLastPathSegment();
    }
}
