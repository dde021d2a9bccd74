/*
 * Represents one feed item as a map from element name to text, which the result set reads directly
 * as one table row. The setters for link, image and date check and normalize their input, and they
 * store null when it is empty or invalid. The other setters store their text as given. Parsed
 * link, image and date values are also kept in typed fields. compareTo uses the parsed date to
 * order items newest first.
 */
package com.jaltemex.db.impl.rss;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Message implements Comparable<Message> {
    final SimpleDateFormat FORMATTER = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    /**
     * Returned as is by getHashMap, so values set here become the row's cells. An empty input is
     * stored as null, not "".
     */
    private final HashMap<String, String> listValues = new HashMap<String, String>();
    private URL link;
    private Date date;
    private String sTitle;
    private String sDescription;
    private URL urlImage;

    public static final String LINK = "link";
    public static final String DESCRIPTION = "description";
    public static final String TITLE = "title";
    public static final String PUB_DATE = "pubDate";
    public static final String PUB_DATE_LOWERCASE = "pubdate";
    public static final String IMAGE = "image";
    public static final String ITEM = "item";

    public void setValue(String sElement, String sValue) {
        try {
            if (TextUtils.isEmpty(sValue)) {
                listValues.put(sElement, null);
            } else
                listValues.put(sElement, sValue);
        } catch (Exception exception) {
            listValues.put(sElement, null);
        }
    }

    public void setLink(String sLink) {
        try {
            if (TextUtils.isEmpty(sLink)) {
                link = null;
                listValues.put(LINK, null);
            } else {
                link = new URL(sLink);
                listValues.put(LINK, link.toString());
            }
        } catch (MalformedURLException exception) {
            link = null;
            listValues.put(LINK, null);
        }
    }

    public String getDate() {
        return FORMATTER.format(date);
    }

    /**
     * The date is stored under "pubDate" in the formatter's own layout, or as null when the text
     * is empty or unparsable.
     */
    public void setDate(String sDate) {
        if (TextUtils.isEmpty(sDate)) {
            date = null;
            listValues.put(PUB_DATE, null);
        } else {
            // Appends up to two zeros until the text ends in "00", so a zone written "+01" becomes
            // "+0100" and can match the "Z" pattern.
            if (!sDate.endsWith("00")) {
                sDate += "0";
            }
            if (!sDate.endsWith("00")) {
                sDate += "0";
            }
            try {
                date = FORMATTER.parse(sDate.trim());
                listValues.put(PUB_DATE, getDate());
            } catch (ParseException e) {
                date = null;
                listValues.put(PUB_DATE, null);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Message)) return false;
        return this == o;
    }

    @Override
    public int compareTo(Message o) {
        if (o == null) return 1;
        if (date == null) return o.date == null ? 0 : 1;
        if (o.date == null) return -1;
        return o.date.compareTo(date);
    }

    public void setTitle(String sTitle) {
        this.sTitle = sTitle;
        listValues.put(TITLE, sTitle);
    }

    public void setDescription(String sDescription) {
        this.sDescription = sDescription;
        listValues.put(DESCRIPTION, sDescription);
    }

    public void setImage(String sImage) {
        try {
            if (TextUtils.isEmpty(sImage)) {
                urlImage = null;
                listValues.put(IMAGE, null);
            } else {
                urlImage = new URL(sImage);
                listValues.put(IMAGE, urlImage.toString());
            }
        } catch (MalformedURLException exception) {
            urlImage = null;
            listValues.put(IMAGE, null);
        }
    }

    public String toString() {
        return "RSS message";
    }

    public HashMap<String, String> getHashMap() {
        return listValues;
    }
}
