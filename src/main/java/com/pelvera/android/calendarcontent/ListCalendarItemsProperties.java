/*
 * Derives the display values of one calendar entry from a data object. The map gives, under keys
 * such as "datefrom", "timefrom" and "subject", the names of the object's fields to read. The
 * constructor reads those fields and sets the subject, place and description texts, the start as
 * minutes after midnight, and the length in minutes. An all-day flag overrides the computed times.
 * Any exception in the constructor is only printed, so fields set before the failure keep their
 * values and the rest keep their defaults. The getters return "" for missing texts.
 */
package com.pelvera.android.calendarcontent;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.list.ListItemProperties;
import com.pelvera.properties.PropData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import xone.utils.ObjUtils;
import xone.utils.StringUtils;

public class ListCalendarItemsProperties extends ListItemProperties {

	private String sSubject;
	private String sPlace;
	private String sDescription;
	/**
	 * Length of the entry in minutes; 0 means none was found.
	 */
	private int nDuration;
	/**
	 * Start of the entry in minutes after midnight, from 0 to 1439.
	 */
	private int nMinuteStart;
	private boolean bAllDay;

	public ListCalendarItemsProperties(int nMaxHeight, IXoneObject dataObject, List<PropData> listProperties,
			Map<String, String> listPropertiesFromObject, int nMode)
			throws Exception {
		super(nMaxHeight, dataObject, listProperties, nMode, false);

		try {
			String sDateFrom = Utils.getOneFromMultipleValues(listPropertiesFromObject.get("datefrom"));
			String sDateTo = Utils.getOneFromMultipleValues(listPropertiesFromObject.get("dateto"));
			String sTimeFrom = Utils.getOneFromMultipleValues(listPropertiesFromObject.get("timefrom"));
			String sTimeTo = Utils.getOneFromMultipleValues(listPropertiesFromObject.get("timeto"));
			String sDuration = Utils.getOneFromMultipleValues(listPropertiesFromObject.get("duration"));
			String sAllDayProp = Utils.getOneFromMultipleValues(listPropertiesFromObject.get("allday"));

            // These values are kept unsplit because they may name several fields separated by ";",
            // which concatMultipleValues joins.
            String sSubjectProps = listPropertiesFromObject.get("subject");
            String sPlaceProps = listPropertiesFromObject.get("calendar-place");
            String sDescProps = listPropertiesFromObject.get("calendar-description");

			if (!TextUtils.isEmpty(sDateFrom)) {
				ObjUtils.ZeroCalendarTime(ObjUtils.SafeToDateFromInstance(dataObject.get(sDateFrom)));
			}

			Object objTimeFrom = null;
			if (!TextUtils.isEmpty(sTimeFrom)) {

				// When the start time lives in the same field as the start date, that value is
				// turned into a date so its hour and minute can be read. Otherwise the raw value
				// is passed on, for example a "HH:mm" string.
				if (sTimeFrom.equals(sDateFrom)) {
					objTimeFrom = ObjUtils.SafeToDateFromInstance(dataObject.get(sTimeFrom));
				} else {
					objTimeFrom = dataObject.get(sTimeFrom);
				}

			}


			Object objTimeTo = null;
			if (!TextUtils.isEmpty(sTimeTo)) {

				// The same rule applies to the end, but only when an end-date field is named.
				if (!TextUtils.isEmpty(sDateTo) && sTimeTo.equals(sDateTo)) {
					objTimeTo = ObjUtils.SafeToDateFromInstance(dataObject.get(sTimeTo));
				} else {
					objTimeTo = dataObject.get(sTimeTo);
				}
			}


			if (!TextUtils.isEmpty(sDuration)) {
				nDuration = dataObject.GetRawNumberField(sDuration);
			}

			if (!TextUtils.isEmpty(sSubjectProps)) {
			    // The subject and description are joined with " - ", while the place is joined
			    // with line breaks.
			    this.sSubject = concatMultipleValues(dataObject, sSubjectProps, " - ");
            }

			if (!TextUtils.isEmpty(sPlaceProps)) {
                this.sPlace = concatMultipleValues(dataObject, sPlaceProps, "\n");
            }

			if (!TextUtils.isEmpty(sDescProps)) {
                this.sDescription = concatMultipleValues(dataObject, sDescProps, " - ");
            }

            if (!TextUtils.isEmpty(sAllDayProp)) {
                bAllDay = StringUtils.ParseBoolValue(dataObject.GetRawStringField(sAllDayProp), false);
            }

            if (bAllDay) {
                // An all-day entry always covers the whole day, from minute 0 to 1440, whatever
                // the time fields say.
                nDuration = 1440; // 24 * 60
                nMinuteStart = 0;
            } else {
                if (objTimeFrom != null && !TextUtils.isEmpty(StringUtils.SafeToString(objTimeFrom))) {
                    nMinuteStart = convertTimeStringToMinute(objTimeFrom);
                } else {
                    nMinuteStart = 0;
                }

                // An explicit duration wins. Otherwise the length is end minus start; for example,
                // 09:30 to 11:00 gives 660 - 570 = 90 minutes.
                if (nDuration == 0 && !TextUtils.isEmpty(StringUtils.SafeToString(objTimeTo))) {

                    nDuration = convertTimeStringToMinute(objTimeTo) - nMinuteStart;

                }
            }


		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads every ";"-separated field name as a string and joins the non-empty values with the
	 * separator. For example, "Meeting" and "Room 4" joined with " - " give "Meeting - Room 4". An
	 * empty property name or a read failure gives "".
	 */
	private static String concatMultipleValues(IXoneObject dataObject, String sProp, String sSeparator) {

	    String sResult = "";

	    try {
            if (TextUtils.isEmpty(sProp)) {
                return sResult;
            }

            String[] arrProps = sProp.split(";");
            if (arrProps.length == 0) {
                return sResult;
            }

            StringBuilder sb = new StringBuilder();
            for (int i=0; i < arrProps.length; i++) {
                String sTemp = dataObject.GetRawStringField(arrProps[i]);

                if (!TextUtils.isEmpty(sTemp)) {
                    if (i > 0) {
                        sb.append(sSeparator);
                    }
                    sb.append(sTemp);
                }
            }
            sResult = sb.toString();
        } catch (Exception e) {
	        e.printStackTrace();
        }
        return sResult;
    }

	@SuppressWarnings("deprecation")
	private static int convertTimeStringToMinute(Object timeToConvert) {

		if (timeToConvert == null) return 0;

		// A Date is wrapped in a Calendar so both types share the hour and minute branch below.
		if (timeToConvert instanceof java.util.Date) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime((Date) timeToConvert);
			timeToConvert = calendar;
		}

		if (timeToConvert instanceof Calendar) {
			Calendar calendar = (Calendar)timeToConvert;
			int nHour = calendar.get(Calendar.HOUR_OF_DAY);
			int nMinute = calendar.get(Calendar.MINUTE);
			return nHour * 60 + nMinute;
		}

		String sTimeToConvert = StringUtils.SafeToString(timeToConvert);
		if (TextUtils.isEmpty(sTimeToConvert)) {
			return 0;
		}

		// parse(String) does not need to consume the whole text, so "14:05:30" also gives 845.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

		try {
			Date date = sdf.parse(sTimeToConvert);
			// The deprecated getters read the default time zone, which is the same zone the
			// formatter parsed in.
			int nHour = date.getHours();
			int nMinute = date.getMinutes();

			return nHour * 60 + nMinute;

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return 0;
	}

	public String getSubject() {
		// Null is turned into "" so callers can display the value without a null check.
		return sSubject == null ? "" : sSubject;
	}

	public String getPlace() {
		return sPlace == null ? "" : sPlace;
	}

	public String getDescription() {
		return sDescription == null ? "" : sDescription;
	}

	public int getDuration() {
		return nDuration;
	}

	public int getMinuteStart() {
		return nMinuteStart;
	}

	public boolean getAllDay() {
		return bAllDay;
	}
}
