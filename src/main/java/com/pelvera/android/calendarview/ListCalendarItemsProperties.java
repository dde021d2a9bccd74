/*
 * Builds one calendar entry from a data object, on top of the list item base class. The mapProps
 * table names which object properties hold the date, start and end times, duration, all-day flag,
 * subject, place and tooltip. Date, times, duration and all-day use only the first of any
 * ";"-separated names, while subject, place and tooltip join the values of all listed properties.
 * The constructor resolves these once into fields read by the getters, zeroing the date's time so
 * it can key day maps and working out the start minute and duration.
 */
package com.pelvera.android.calendarview;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneObject;
import com.pelvera.list.ListItemProperties;
import com.pelvera.properties.PropData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import xone.utils.ObjUtils;
import xone.utils.StringUtils;

class ListCalendarItemsProperties extends ListItemProperties {
    private Calendar dateFrom;

    private String sTimeFrom;
    private String sTimeTo;

    private String sTooltip;
    private String sSubject;
    private String sPlace;

    private int nDuration;

    private boolean bAllDay;

    private final int nMinuteStart;

    /**
     * A role missing from mapProps or mapped to an empty name leaves its field unset. Text getters
     * then fall back to "", while getTimeFrom, getTimeTo and getDateFrom can return null.
     */
    ListCalendarItemsProperties(int aId, IXoneObject aObj, List<PropData> lstProps, Map<String, String> mapProps, int aMaxItems) throws Exception {
        super(aId, aObj, lstProps, aMaxItems, false);

        String sValue;

        String sDateFrom = mapProps.get("datefrom");
        String sTimeFromTNomProp = mapProps.get("timefrom");
        String sTimeToNomProp = mapProps.get("timeto");
        String sDurationNomProp = mapProps.get("duration");
        String sNomPropTooltip = mapProps.get("calendar-tooltip");
        String sNomPropAllDay = mapProps.get("allday");

        String sNomPropSubject = mapProps.get("subject");
        String sNomPropPlace = mapProps.get("calendar-place");

        sDateFrom = getOneFromMultipleValues(sDateFrom);
        sTimeFromTNomProp = getOneFromMultipleValues(sTimeFromTNomProp);
        sTimeToNomProp = getOneFromMultipleValues(sTimeToNomProp);
        sDurationNomProp = getOneFromMultipleValues(sDurationNomProp);
        sNomPropAllDay = getOneFromMultipleValues(sNomPropAllDay);

        if (!TextUtils.isEmpty(sDateFrom)) {
            dateFrom = ObjUtils.SafeToDateFromInstance(aObj.get(sDateFrom));
            ObjUtils.ZeroCalendarTime(dateFrom);
        }

        if (!TextUtils.isEmpty(sTimeFromTNomProp)) {
            sTimeFrom = aObj.GetRawStringField(sTimeFromTNomProp);
        }

        if (!TextUtils.isEmpty(sTimeToNomProp)) {
            sTimeTo = aObj.GetRawStringField(sTimeToNomProp);
        }

        if (!TextUtils.isEmpty(sDurationNomProp)) {
            nDuration = aObj.GetRawNumberField(sDurationNomProp);
        }

        if (!TextUtils.isEmpty(sNomPropTooltip)) {
            sTooltip = concatMultipleValues(aObj, sNomPropTooltip, " - ");
        }

        if (!TextUtils.isEmpty(sNomPropSubject)) {
            sValue = concatMultipleValues(aObj, sNomPropSubject, " - ");

            sSubject = sValue;
        }

        if (!TextUtils.isEmpty(sNomPropPlace)) {
            sValue = concatMultipleValues(aObj, sNomPropPlace, "\n");

            sPlace = sValue;
        }

        if (!TextUtils.isEmpty(sNomPropAllDay)) {
            String sString = aObj.GetRawStringField(sNomPropAllDay);

            bAllDay = StringUtils.ParseBoolValue(sString, false);
        }

        // All-day entries span the whole day: start minute 0, duration 1440. Otherwise a missing
        // duration is taken from the end time, so 09:30 to 11:00 gives start 570 and duration 660
        // - 570 = 90.
        if (bAllDay) {
            nDuration = 1440;
            nMinuteStart = 0;
        } else {
            if (TextUtils.isEmpty(sTimeFrom)) {
                nMinuteStart = 0;
            } else {
                nMinuteStart = convertTimeStringToMinute(sTimeFrom);
            }

            if( nDuration == 0 && !TextUtils.isEmpty(sTimeTo)) {
                nDuration = convertTimeStringToMinute(sTimeTo) - nMinuteStart;
            }
        }
    }

    /**
     * Reads each ";"-separated field and joins the non-empty values with aChar. A separator goes
     * before each such value except one from the first field. Any exception yields "".
     */
    private static String concatMultipleValues(IXoneObject aObject, String aValue, String aChar) {
        try {
            if( TextUtils.isEmpty(aValue) ) {
                return "";
            }

            String[] sFileds = aValue.split(";");

            if( sFileds.length == 0 ) {
                return "";
            }

            StringBuilder oBuilder = new StringBuilder();

            String sValue;

            for( int x = 0; x < sFileds.length; x++ ) {
                sValue = aObject.GetRawStringField(sFileds[x]);

                if( !TextUtils.isEmpty(sValue) ) {
                    if( x > 0 ) {
                        oBuilder.append(aChar);
                    }

                    oBuilder.append(sValue);
                }
            }

            return oBuilder.toString();
        } catch(Exception e ) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns the first ";"-separated name, e.g. "start;end" gives "start", and "" for empty input
     * or any exception.
     */
    private static String getOneFromMultipleValues(String aValue) {
        try {
            if( TextUtils.isEmpty(aValue) ) {
                return "";
            }

            String[] sFileds = aValue.split(";");

            if( sFileds.length == 0 ) {
                return "";
            }

            return sFileds[0];
        } catch(Exception e ) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Parses "HH:mm" into minutes since midnight, e.g. "14:05" gives 845; empty or unparsable text
     * gives 0.
     */
    private static int convertTimeStringToMinute(String aString) {
        // Hora
        if (TextUtils.isEmpty(aString)) {
            return 0;
        }

        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);

        try {

            Date dtParsed = sdf.parse(aString);

            if (dtParsed == null) {
                throw new NullPointerException("Cannot obtain parsed date: " + aString);
            }

            return (dtParsed.getHours() * 60) + dtParsed.getMinutes();
        } catch (ParseException pe) { /* Do Nothing ! */ }

        return 0;
    }

    Calendar getDateFrom() {
        return dateFrom;
    }

    String getTimeFrom() {
        return sTimeFrom;
    }

    String getTimeTo() {
        return sTimeTo;
    }

    String getTooltip() {
        return sTooltip == null ? "" : sTooltip;
    }

    String getSubject() {
        return sSubject == null ? "" : sSubject;
    }

    String getPlace() {
        return sPlace == null ? "" : sPlace;
    }

    int getDuration() {
        return nDuration;
    }

    int getMinuteStart() {
        return nMinuteStart;
    }

    boolean getAllDay() { return bAllDay; }
}
