/*
 * Reads INI-style text into named sections, lets callers query and change key values, and writes
 * the result back out. Loading clears mapSections and then feeds each line to parseLine. parseLine
 * tracks the current section name in a shared StringBuilder that starts at GLOBAL_SECTION, so keys
 * before any [header] land in the global section. Each section is an IniSection that stores values
 * and comments, and lookups with an empty or null section name fall back to the global section.
 * Saving writes the global section first without a header, then every other section under a [name]
 * line, in HashMap order rather than file order.
 */
package xone.utils;

import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

public class IniFileHandler {

    /**
     * Delimiter for the Scanner in parseLine; every '=' splits a token, so parseLine rebuilds
     * values that contain '='.
     */
    private final static Pattern keyValuePattern = Pattern.compile("=");
    /**
     * Key of the section that holds entries appearing before any header; save writes it without a
     * [ ] line.
     */
    private final static String GLOBAL_SECTION = "global_section";
    /**
     * A HashMap, so iteration in toString and save does not follow the order in which sections
     * appeared in the file.
     */
    private final HashMap<String, IniSection> mapSections = new HashMap<>();
    /**
     * Set only by the File-based load paths and read by save() and toString; it stays null after
     * the empty constructor or after loading from a stream or reader.
     */
    private File fSource;

    /**
     * Starts with no sections and no source file, so content comes from a LoadFile call or
     * setValue.
     */
    public IniFileHandler() {

    }

    /**
     * Checks null, existence, regular file and readability in that order and throws on the first
     * failure, then parses through LoadFileUnsafe so read errors reach the caller instead of being
     * swallowed.
     */
    public IniFileHandler(File fSource) throws IOException {

        if (null == fSource) {
            throw new IllegalArgumentException("Null file parameter");

        }
        if (!fSource.exists()) {
            throw new FileNotFoundException("File " + fSource.getAbsolutePath() + " not found");

        }
        if (!fSource.isFile()) {
            throw new IOException("Path " + fSource.getAbsolutePath() + " is not a file");

        }
        if (!fSource.canRead()) {
            throw new IOException("Cannot read file " + fSource.getAbsolutePath() + ", insufficient file system permissions");

        }

        FileReader fileReader = new FileReader(fSource);
        try {
            this.fSource = fSource;
            LoadFileUnsafe(fileReader);
        } finally {
            Utils.closeSafely(fileReader);
        }
    }

    @Override
    public String toString() {
        StringBuilder strReturn = new StringBuilder();

        if (null != fSource) {
            strReturn.append(fSource.getAbsolutePath());
        }

        for (Map.Entry<String, IniSection> pairSection : mapSections.entrySet()) {
            String sectionName = pairSection.getKey();
            IniSection section = pairSection.getValue();

            strReturn.append("\n[").append(sectionName).append("]").append("\n");
            strReturn.append(section.toString());
        }

        return strReturn.toString();
    }

    /**
     * Non-throwing variant: returns false for a missing, non-file or unreadable path and for any
     * exception while opening or parsing, printing the stack trace in that case.
     */
    public boolean LoadFile(File fSource) {

        if (!fSource.exists()) {
            return false;
        }
        if (!fSource.isFile()) {
            return false;
        }
        if (!fSource.canRead()) {
            return false;
        }

        try {
            FileReader fileReader = new FileReader(fSource);
            try {
                // Set before parsing, so a later save() targets this file even when parsing fails
                // and false is returned.
                this.fSource = fSource;
                return LoadFile(fileReader);
            } finally {
                Utils.closeSafely(fileReader);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Same checks as the constructor apart from null, but an unreadable file raises
     * FileNotFoundException here rather than a plain IOException.
     */
    public void LoadFileUnsafe(File fSource) throws IOException {

        if (!fSource.exists()) {
            throw new FileNotFoundException("File " + fSource.getAbsolutePath() + " does not exist");

        }
        if (!fSource.isFile()) {
            throw new IOException("Path " + fSource.getAbsolutePath() + " is not a file");

        }
        if (!fSource.canRead()) {
            throw new FileNotFoundException("Cannot read file " + fSource.getAbsolutePath());

        }

        FileReader fileReader = new FileReader(fSource);
        try {
            this.fSource = fSource;
            LoadFileUnsafe(fileReader);
        } finally {
            Utils.closeSafely(fileReader);
        }
    }

    /**
     * Decodes with the platform default charset, and closing the reader also closes the given
     * stream; fSource is left unchanged.
     */
    public boolean LoadFile(InputStream fileStream)
    {
        InputStreamReader inputStreamReader = new InputStreamReader(fileStream);
        try {
            return LoadFile(inputStreamReader);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utils.closeSafely(inputStreamReader);
        }
        return false;
    }

    /**
     * Because mapSections is cleared first, a read error leaves only the sections parsed before
     * it, not the earlier content, and false is returned.
     */
    public boolean LoadFile(Reader fileStream) {

        BufferedReader bufferedStream = null;

        try {
            // Clear current sections
            mapSections.clear();

            bufferedStream = new BufferedReader(fileStream);

            // Read file from top to bottom
            String strCurrentLine;
            // Passed to parseLine, which rewrites it on each [header]; a mutable builder lets the
            // callee change the name that later lines use.
            final StringBuilder strSectionName = new StringBuilder(GLOBAL_SECTION);

            while ((strCurrentLine = bufferedStream.readLine()) != null) {
                parseLine(strSectionName, strCurrentLine);
            }

        } catch (Exception e) {
            e.printStackTrace();

            return false;

        } finally {
            if (null != bufferedStream) {
                Utils.closeSafely(bufferedStream);
            }
        }

        return true;
    }

    /**
     * Same parsing as LoadFile(Reader), but read errors propagate; on failure the map likewise
     * keeps only what was parsed so far.
     */
    public void LoadFileUnsafe(Reader fileStream) throws IOException {

        BufferedReader bufferedStream = null;

        try {
            // Clear current sections
            mapSections.clear();

            bufferedStream = new BufferedReader(fileStream);

            // Read file from top to bottom
            String strCurrentLine;
            final StringBuilder strSectionName = new StringBuilder(GLOBAL_SECTION);

            while ((strCurrentLine = bufferedStream.readLine()) != null) {
                parseLine(strSectionName, strCurrentLine);
            }

        } finally {
            if (null != bufferedStream) {
                Utils.closeSafely(bufferedStream);
            }
        }
    }

    /**
     * Blank lines are skipped, [name] switches the current section, lines starting with ';' become
     * comments, and anything else is split into key and value at the first '='.
     */
    private void parseLine(StringBuilder strSectionName, String strCurrentLine) {
        final String strLine = strCurrentLine.trim();

        if (StringUtils.IsEmptyString(strLine)) {
            return;
        }

        // Check if there is already a global_section assigned. If there is no global_section,
        // we will create a default one (this also covers the case when we do have entries in .INI file
        // that represent fields from the global_section (outside any section tags)
        IniSection section = mapSections.get(GLOBAL_SECTION);
        // Created on the first non-blank line so that the global section exists before any comment
        // or key is stored.
        if (null == section) {
            mapSections.put(GLOBAL_SECTION, new IniSection());
        }

        // A header puts a new empty section under its name, so a repeated [name] drops the entries
        // read under its earlier occurrence.
        if (strLine.startsWith("[") && strLine.endsWith("]")) {
            int nOpenBracket = strLine.indexOf('[');
            int nCloseBracket = strLine.lastIndexOf(']');

            // Both branches empty the builder before the new name is appended.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                strSectionName.setLength(0);

            } else {
                strSectionName.delete(0, strSectionName.length());
            }

            // The text between the brackets is not trimmed, so '[ a ]' names the section ' a '.
            strSectionName.append(strLine.substring(nOpenBracket + 1, nCloseBracket));
            mapSections.put(strSectionName.toString(), new IniSection());
            return;
        }

        if (strLine.startsWith(";")) {
            section = mapSections.get(strSectionName.toString());
            // The current section exists here because the global one was just ensured and each
            // header puts its own; the comment text keeps its leading ';' and is written back
            // unchanged.
            if (null != section) {
                section.addComment(strLine);
            } else {
                throw new NullPointerException("Cannot find .INI file section " + strSectionName);
            }
            return;
        }

        // Example: 'a = b=c' gives the tokens 'a ', ' b' and 'c', rebuilt as ' b=c'; after
        // trimming, the key is 'a' and the value is 'b=c'.
        Scanner scan = new Scanner(strLine);
        scan.useDelimiter(keyValuePattern);

        String strKey = "";
        StringBuilder btValue = new StringBuilder();

        if (scan.hasNext()) {
            strKey = scan.next();
        }
        if (scan.hasNext()) {
            btValue.append(scan.next());
        }
        if (scan.hasNext()) {
            do {
                btValue.append("=");
                btValue.append(scan.next());

            } while (scan.hasNext());
        }

        // Scanner returns no empty token after a final '=', so that '=' is added back here:
        // "k=a=b=" keeps the value "a=b=". A single '=' right after the key still gives "".
        if (strLine.endsWith("=") && strLine.indexOf('=') < strLine.length() - 1) {
            btValue.append("=");
        }

        // A line whose key trims to empty is dropped.
        strKey = strKey.trim();
        if (TextUtils.isEmpty(strKey)) {
            return;
        }

        // An empty value from 'k=' or a bare 'k' is still passed on; IniSection.setValue removes
        // the key when IsEmptyString accepts the value.
        String strValue = btValue.toString().trim();
        setValue(strSectionName.toString(), strKey, strValue);
    }

    public boolean existValue(String strKey) {
        return existValue(null, strKey);
    }

    /**
     * Unlike hasValue, this throws NullPointerException when the section is missing.
     */
    public boolean existValue(String strSectionName, String strKey) {
        if (TextUtils.isEmpty(strSectionName)) {
            strSectionName = GLOBAL_SECTION;
        }

        IniSection section = mapSections.get(strSectionName);
        if (null == section) {
            throw new NullPointerException("Cannot find .INI file section " + strSectionName);
        }

        return section.containsKey(strKey);
    }

    /**
     * Looks only in the global section; a missing key reaches SafeToBool as "" together with the
     * default.
     */
    public boolean getBooleanValue(String strKey, boolean bDefaultValue) {
        return NumberUtils.SafeToBool(getValue(GLOBAL_SECTION, strKey), bDefaultValue);
    }

    public String getValue(String strKey) {
        return getValue(GLOBAL_SECTION, strKey);
    }

    /**
     * Returns "" both for a missing section and for a missing key, so hasValue is the way to test
     * presence.
     */
    public String getValue(String strSectionName, String strKey) {
        if (TextUtils.isEmpty(strSectionName)) {
            strSectionName = GLOBAL_SECTION;
        }

        IniSection section = mapSections.get(strSectionName);
        if (null == section) {
            return "";
        }
        return section.getValue(strKey);
    }

    public boolean hasValue(String strKey) {
        return hasValue(GLOBAL_SECTION, strKey);
    }

    public boolean hasValue(String strSectionName, String strKey) {
        if (TextUtils.isEmpty(strSectionName)) {
            strSectionName = GLOBAL_SECTION;
        }

        IniSection section = mapSections.get(strSectionName);
        if (null == section) {
            return false;
        }

        return section.hasValue(strKey);
    }

    public void setValue(String strKey, String strValue) {
        setValue(GLOBAL_SECTION, strKey, strValue);
    }

    /**
     * Creates the section on first use; keys match without regard to case, so setting 'PORT' after
     * 'port' overwrites the stored 'port' entry.
     */
    public void setValue(String strSectionName, String strKey, String strValue) {
        if (TextUtils.isEmpty(strSectionName)) {
            strSectionName = GLOBAL_SECTION;
        }

        IniSection section = mapSections.get(strSectionName);

        if (null == section) {
            section = new IniSection();
            mapSections.put(strSectionName, section);
        }

        section.setValue(strKey, strValue);
    }

    public void removeValue(String strKey) {
        removeValue(GLOBAL_SECTION, strKey);
    }

    /**
     * Does nothing when the section is missing; a section left empty stays in the map.
     */
    public void removeValue(String strSectionName, String strKey) {
        if (TextUtils.isEmpty(strSectionName)) {
            strSectionName = GLOBAL_SECTION;
        }

        IniSection section = mapSections.get(strSectionName);
        if (null != section) {
            section.removeValue(strKey);
        }
    }

    /**
     * Keeps fSource, so a following save() overwrites that file with no entries.
     */
    public void clear() {
        mapSections.clear();
    }

    public void save() throws IOException {
        save(this.fSource);
    }

    /**
     * FileWriter truncates fileDest and uses the platform default charset; the writer is closed
     * even if writing fails.
     */
    public void save(File fileDest) throws IOException {

        FileWriter fstream = null;

        try {
            fstream = new FileWriter(fileDest);

            save(fstream);
        } finally {
            if (null != fstream) {
                Utils.closeSafely(fstream);
            }
        }
    }

    /**
     * Reading the StringWriter after save has closed it still works, because closing a
     * StringWriter has no effect.
     */
    public String serialize() throws IOException {
        StringWriter writer = null;
        try {
            writer = new StringWriter();
            save(writer);
            return writer.toString();
        } finally {
            if (null != writer) {
                Utils.closeSafely(writer);
            }
        }
    }

    /**
     * Closes fileWriter through the BufferedWriter when done, so each call needs a fresh writer;
     * every line ends in CRLF.
     */
    private void save(Writer fileWriter) throws IOException {

        BufferedWriter bufferedFile = null;

        try {
            bufferedFile = new BufferedWriter(fileWriter);

            // Save global section first
            IniSection section = mapSections.get(GLOBAL_SECTION);
            if (null == section) {
                section = new IniSection();
                mapSections.put(GLOBAL_SECTION, section);
            }

            section.save(bufferedFile);
            // Removed so that the loop below does not write it a second time under a
            // [global_section] header.
            mapSections.remove(GLOBAL_SECTION);

            try {
            for (String strSectionName : mapSections.keySet()) {

                IniSection sectionLocal = mapSections.get(strSectionName);
                if (null == sectionLocal) {
                    throw new NullPointerException("Cannot find .INI file section " + strSectionName);
                }

                bufferedFile.write("[" + strSectionName + "]\r\n");
                sectionLocal.save(bufferedFile);
            }

            } finally {
                // Put back even when a write throws, so the content in memory is unchanged apart
                // from a global section created when none existed.
                mapSections.put(GLOBAL_SECTION, section);
            }

        } finally {
            if (null != bufferedFile) {
                Utils.closeSafely(bufferedFile);
            }
        }
    }

    public LinkedHashMap<String, String> getFields() {
        return getFields(GLOBAL_SECTION);
    }

    /**
     * Returns the section's own map rather than a copy, so changing it changes the stored values;
     * comment lines appear in it under generated keys.
     */
    public LinkedHashMap<String, String> getFields(String strSectionName) {
        if (TextUtils.isEmpty(strSectionName)) {
            strSectionName = GLOBAL_SECTION;
        }

        IniSection section = mapSections.get(strSectionName);
        if (null == section) {
            return new LinkedHashMap<>();
        }

        return section.getFields();
    }

    public ArrayList<String> getKeys() {
        return getKeys(GLOBAL_SECTION);
    }

    /**
     * Keys come in insertion order and include the generated keys of comment lines.
     */
    public ArrayList<String> getKeys(String strSectionName) {
        if (TextUtils.isEmpty(strSectionName)) {
            strSectionName = GLOBAL_SECTION;
        }

        IniSection section = mapSections.get(strSectionName);
        if (null == section) {
            return new ArrayList<>();
        }

        return section.getKeys();
    }

    /**
     * True when no section has any field; a section that holds only comments counts as non-empty.
     */
    public boolean isEmpty() {

        for (Map.Entry<String, IniSection> entry : mapSections.entrySet()) {
            IniSection section = entry.getValue();
            if (null != section) {
                if (!section.isEmpty()) {
                    return false;
                }
            }
        }

        return true;
    }

}
