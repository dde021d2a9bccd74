/*
 * Holds feed items as an in-memory table and fetches them over HTTP with an optional file cache.
 * setData builds the request URL and reads the cached copy if it is still fresh, otherwise the
 * network. Each parsed Message's map becomes a row, and the first message fixes the column list. A
 * successful network read starts a background thread that downloads the same URL into the cache
 * through saveCacheFile, and getCacheFileIfExist serves that copy later. Reading uses a forward
 * cursor over rows keyed from 0, with 1-based column indexes.
 */
package com.jaltemex.db.impl.rss;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import xone.utils.StringUtils;

public class CGSRSSResultSet implements ResultSet {

    /**
     * Column names in the order the first message's map yielded them, plus an appended "ID" column
     * when that map has none.
     */
    private final Vector<String> lstColumnNames = new Vector<String>();
    /**
     * Rows keyed by position starting at 0. Each cell is a String or null.
     */
    private final Hashtable<Integer, Object[]> tableRows = new Hashtable<Integer, Object[]>();
    /**
     * The cursor starts at -1, so the first next() lands on row 0. nLastPosition starts at -1000
     * so EOF stays false until a move fails and copies the cursor into it.
     */
    private int nCurrentPosition;
    private int nLastPosition;

    public CGSRSSResultSet() {
        nLastPosition = -1000;
        nCurrentPosition = -1;
    }

    public boolean EOF() {
        return nLastPosition == nCurrentPosition;
    }

    public void close() {
        try {
            tableRows.clear();
            lstColumnNames.removeAllElements();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public byte[] getBytes(String s) {
        return null;
    }

    public int getColumnCount() {
        try {
            return lstColumnNames.size();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return 0;
    }

    public String getColumnName(int i) {
        try {
            return lstColumnNames.elementAt(i);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return "";
    }

    public int[] getColumnTypes() {
        return null;
    }

    public Date getDate(String s) {
        return null;
    }

    public int getInt(String s) throws SQLException {
        try {
            return Integer.parseInt(getString(s));
        } catch (Exception exception) {
            throw SQLException.createException(exception);
        }
    }

    /**
     * Columns are 1-based. A column of 0 or less, or no current row, gives "". A null cell gives
     * null, and an index past the row's end is wrapped into an SQLException.
     */
    public String getString(int nColumn) throws SQLException {
        try {
            if (nColumn > 0) {
                nColumn--;
                final Object[] rows = tableRows.get(nCurrentPosition);
                if (rows != null) {
                    if (rows[nColumn] == null) {
                        return null;
                    }
                    return String.valueOf(rows[nColumn]);
                }
            }
            return "";
        } catch (Exception exception) {
            throw SQLException.createException(exception);
        }
    }

    /**
     * An unknown name gives indexOf -1 plus 1, which is 0, so the result is "" rather than an
     * error.
     */
    public String getString(String sColumnName) throws SQLException {
        int nColumnName;
        try {
            nColumnName = lstColumnNames.indexOf(sColumnName) + 1;
        } catch (Exception exception) {
            throw SQLException.createException(exception);
        }
        try {
            return getString(nColumnName);
        } catch (Exception exception) {
            throw SQLException.createException(exception);
        }
    }

    /**
     * A nonzero second argument forces the String form, and zero returns the raw cell. Cells are
     * stored as Strings or null, so both forms carry the same content.
     */
    public Object getValue(String sColumnName, int nColumnName) throws SQLException {
        if (nColumnName != 0) {
            return getString(sColumnName);
        } else {
            return getValue(sColumnName);
        }
    }

    public Object getValue(int nColumnName, int nTypes) throws SQLException {
        if (nTypes != 0) {
            return getString(nColumnName);
        } else {
            return getValue(nColumnName);
        }
    }

    public Object getValue(String sColumnName) throws SQLException {
        try {
            return getValue(lstColumnNames.indexOf(sColumnName) + 1);
        } catch (Exception exception) {
            throw SQLException.createException(exception);
        }
    }

    /**
     * Same 1-based rule as getString(int), but an out-of-range row yields null and the stored
     * object comes back unconverted.
     */
    public Object getValue(int nColumnName) throws SQLException {
        if (nColumnName > 0) {
            nColumnName--;
            try {
                final Object[] rows = tableRows.get(nCurrentPosition);
                if (rows != null) {
                    return rows[nColumnName];
                }
            } catch (Exception exception) {
                throw SQLException.createException(exception);
            }

        }
        return null;
    }

    /**
     * A failed move leaves the cursor where it was and records that position, which makes EOF()
     * true.
     */
    public boolean moveTo(int nPos) throws SQLException {
        try {
            if (tableRows.containsKey(nPos)) {
                nCurrentPosition = nPos;
                return true;
            } else {
                nLastPosition = nCurrentPosition;
                return false;
            }
        } catch (Exception exception) {
            throw SQLException.createException(exception);
        }
    }

    /**
     * Rows are contiguous from 0, so stepping by one visits each row once. The first miss marks
     * EOF.
     */
    public boolean next() throws SQLException {
        try {
            int nNextPosition = nCurrentPosition + 1;
            if (tableRows.containsKey(nNextPosition)) {
                nCurrentPosition = nNextPosition;
                return true;
            } else {
                nLastPosition = nCurrentPosition;
                return false;
            }
        } catch (Exception exception) {
            throw SQLException.createException(exception);
        }
    }

    /**
     * Downloads the URL to the cache path that getCacheFileIfExist computes the same way. Both
     * methods must keep the same path rule or cached copies will never be found. Any failure is
     * printed and swallowed, because this runs on a background thread.
     */
    static void saveCacheFile(final String sAppName, final String sExecutionPath, final String sUrl) {
        URL urlFile;
        try {
            urlFile = new URL(sUrl);
            // The cache path is "/cache/" plus the host with dots turned into underscores, plus
            // the URL's file part, which includes its query string. As a result, different query
            // strings cache separately. The leading "/" is trimmed before it is resolved against
            // the app's execution path.
            final String sFileName = "/cache/" + urlFile.getAuthority().replace(".", "_") + Utils.getWellFormedFilePath(urlFile.getFile());
            final String sTmpFeedPath = Utils.getAbsolutePath(sAppName, sExecutionPath, StringUtils.TrimFirstString(sFileName, "/"), false);
            if (TextUtils.isEmpty(sTmpFeedPath)) {
                throw new IllegalArgumentException("Empty feed path");
            }

            final File tmpLocalFileObject = new File(sTmpFeedPath);
            // The download goes to a ".part" file first, so the final name only appears once the
            // whole body is written. A reader therefore never sees a half-written file under the
            // cache name.
            final File tmpPartFile = new File(sTmpFeedPath + ".part");
            final File tmpParentFolder = tmpLocalFileObject.getParentFile();
            if (tmpParentFolder != null && !tmpParentFolder.exists()) {
                if (!tmpParentFolder.mkdirs()) {
                    throw new IOException("Cannot create parent folder " + tmpParentFolder.getAbsolutePath());
                }
            }

            InputStream is = null;
            FileOutputStream fOutputStream = null;
            BufferedOutputStream bufferedOutputStream = null;
            try {
                is = urlFile.openConnection().getInputStream();
                fOutputStream = new FileOutputStream(tmpPartFile);
                bufferedOutputStream = new BufferedOutputStream(fOutputStream);
                int nBuffer = 16384;
                byte[] buffer = new byte[nBuffer];
                int n;
                // Copies in 16 KB chunks. sleep is static, so each call pauses the downloading
                // thread itself for 50 ms between chunks.
                while ((n = is.read(buffer)) > 0) {
                    bufferedOutputStream.write(buffer, 0, n);
                    final Thread daemonThread = new Thread();
                    daemonThread.sleep(50);
                }
            } finally {
                Utils.closeSafely(bufferedOutputStream, fOutputStream, is);
            }
            // If the rename fails, the partial file is deleted so the next download starts clean,
            // and the error goes to the outer catch.
            if (!tmpPartFile.renameTo(tmpLocalFileObject)) {
                Utils.deleteFileSafely(tmpPartFile);
                throw new IOException("Cannot move cache file to " + tmpLocalFileObject.getAbsolutePath());
            }
            new Thread().sleep(100);
            Thread.yield();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returns the cached file's path only when it exists, is not empty, and was modified within
     * nExpire minutes. Otherwise it returns null. Stale or empty files are deleted so a later
     * download can replace them.
     */
    private static String getCacheFileIfExist(final String sAppName, final String sExecutionPath, final String sUrl, final int nExpire) {
        URL urlFile;
        File tmpLocalFileObject = null;
        try {
            urlFile = new URL(sUrl);
            final String sFileName = "/cache/" + urlFile.getAuthority().replace(".", "_") + Utils.getWellFormedFilePath(urlFile.getFile());
            final String sTmpFeedPath = Utils.getAbsolutePath(sAppName, sExecutionPath, StringUtils.TrimFirstString(sFileName, "/"), false);
            if (TextUtils.isEmpty(sTmpFeedPath)) {
                throw new IllegalArgumentException("Empty feed path");
            }

            tmpLocalFileObject = new File(sTmpFeedPath);
            if (tmpLocalFileObject.exists()) {
                if (tmpLocalFileObject.length() > 0) {
                    // Expiry is in minutes. With nExpire 30 the cutoff is now minus 1,800,000 ms,
                    // and any older file counts as stale.
                    if (tmpLocalFileObject.lastModified() < (Calendar.getInstance().getTimeInMillis() - (nExpire * 60 * 1000))) {
                        Utils.deleteFileSafely(tmpLocalFileObject);
                        return null;
                    }
                    return sTmpFeedPath;
                } else {
                    Utils.deleteFileSafely(tmpLocalFileObject);
                }
            }
            return null;
        } catch (Exception exception) {
            exception.printStackTrace();
            Utils.deleteFileSafely(tmpLocalFileObject);
        }
        return null;
    }

    /**
     * Replaces the column list, then loads rows from the cache or the network. Rows are written by
     * position, so reloading overwrites earlier rows with the same index.
     */
    public void setData(final String sAppName, final String sExecutionPath, final String sUrlAddress, String sWhere,
                        final boolean bCache, final int nCacheTimeout)
            throws ParserConfigurationException, SAXException, IOException {
        lstColumnNames.clear();
        // The request URL is the base address, plus "?" and the encoded parameters when sWhere is
        // not empty, for example "host/feed?NAME=a+b". This full string is also the key for the
        // cache path.
        final StringBuilder sbUrl = new StringBuilder(sUrlAddress);
        if (!TextUtils.isEmpty(sWhere)) {
            sbUrl.append("?");
            sbUrl.append(sWhere);
        }

        String sTmpFeedPath = null;
        if (bCache) {
            sTmpFeedPath = getCacheFileIfExist(sAppName, sExecutionPath, sbUrl.toString(), nCacheTimeout);
        }

        List<Message> messages;
        // No fresh cache file means a network read. The cache is refilled in the background only
        // when that read returned at least one item, so an empty reply never overwrites the cache.
        if (TextUtils.isEmpty(sTmpFeedPath)) {
            final String sUrl = sbUrl.toString();
            messages = SaxFeedParser.parse(sUrl);
            if (messages.size() > 0) {
                final Thread daemonThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            saveCacheFile(sAppName, sExecutionPath, sUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                daemonThread.start();
            }
        } else {
            // A cached file that parses to no items is not trusted, and the same URL is fetched
            // again from the network.
            messages = SaxFeedParser.parse(sTmpFeedPath);
            if (messages.size() == 0) {
                final String sUrl = sbUrl.toString();
                messages = SaxFeedParser.parse(sUrl);
                if (messages.size() > 0) {
                    final Thread daemonThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                saveCacheFile(sAppName, sExecutionPath, sUrl);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    daemonThread.start();
                }
            }
        }

        boolean bId = false;
        int nCurrentRowId = 0;
        final int messagesSize = messages.size();
        for (int i = 0; i < messagesSize; i++) {
            final Vector<String> vData = new Vector<String>();
            final HashMap<String, String> values = messages.get(i).getHashMap();
            final Set<String> keys = values.keySet();
            String sValue = null;

            // The first message defines the columns in its map's key order. Later rows look those
            // names up, so keys missing from a later message become null, and keys that appear
            // only in later messages are dropped. Newlines are removed and values trimmed.
            if (i == 0) {
                for (String sColumnName : keys) {
                    lstColumnNames.addElement(sColumnName);
                    sValue = values.get(sColumnName);
                    if (!TextUtils.isEmpty(sValue)) {
                        sValue = sValue.replaceAll("\n", "").trim();
                    }
                    vData.add(sValue);
                }
            } else {
                // The generated ID column is filled separately below
                final int nTotalElems = lstColumnNames.size() - (bId ? 1 : 0);
                for (int z = 0; z < nTotalElems; z++) {
                    sValue = values.get(lstColumnNames.get(z));
                    if (!TextUtils.isEmpty(sValue)) {
                        sValue = sValue.replaceAll("\n", "").trim();
                    }
                    vData.add(sValue);
                }
            }

            // When the feed has no "ID" key of its own, an "ID" column is appended and filled with
            // the 1-based row number, so the third row (key 2) gets "3".
            if (i == 0 && !lstColumnNames.contains("ID")) {
                lstColumnNames.addElement("ID");
                bId = true;
            }

            if (bId)
                vData.addElement(String.valueOf(nCurrentRowId + 1));

            final Object[] data = new Object[vData.size()];
            vData.copyInto(data);
            // Keys start at 0 and grow by one per message, matching the cursor's start at -1 in
            // next().
            tableRows.put(nCurrentRowId, data);
            nCurrentRowId++;
        }
    }

}
