package com.pelvera.android.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.TextView;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.TimeZone;
import xone.utils.StringUtils;

public class Utils {

    public static int getActionBarHeightIfPresent(final Activity activity) {
    	
		final TypedValue typedValue = new TypedValue();

		int ABSize = 0;

		// Returns 0 below API 11, when the action bar is absent or hidden, or when actionBarSize
		// does not resolve.
		if (Build.VERSION.SDK_INT >= 11) {

			ActionBar ab = activity.getActionBar();
			
			if (ab != null && ab.isShowing()) {
				if (activity.getTheme().resolveAttribute(
						android.R.attr.actionBarSize, typedValue, true)) {

					ABSize = TypedValue.complexToDimensionPixelSize(
							typedValue.data, activity.getResources()
							.getDisplayMetrics());
				}
				
			}

		}

		return ABSize;

	}
	
    public static int getStatusBarHeight(final Window win) {

        Rect rectgle = new Rect();

        win.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        
        // Top edge of the window's visible frame, which equals the status bar height while that
        // bar is shown.
        return rectgle.top;

    }


	public static int getIntegerValue(CharSequence value, int defaultValue){
		
		if (TextUtils.isEmpty(value))
			return defaultValue;
		
		try {

			// Integer.decode also accepts hex and octal: "0x1F" gives 31, "#1F" gives 31 and "010"
			// gives 8.
			return Integer.decode(value.toString());

		} catch (Exception e) {

			return defaultValue;

		}

	}
	
	public static double getDoubleValue(CharSequence value, double defaultValue) {

		if (TextUtils.isEmpty(value))
			return defaultValue;
		
		try {

			return Double.parseDouble(value.toString());

		} catch (Exception e) {

			return defaultValue;

		}

	}
	
	public static String getCorrectFormatFromStringDate(String value){
		
		StringBuilder res=new StringBuilder();
		
		String sFormat="/";
		
		// Any "/" after the first character selects "/"; otherwise "-". The pattern is always year
		// first, whatever the input order.
		if (value.indexOf("/")<=0)
			sFormat="-";
		
		value=value.trim();
		
		res.append("yyyy");
		res.append(sFormat);
		res.append("MM");
		res.append(sFormat);
		res.append("dd");
		
		int iPos=value.indexOf(" ");
		
		// contains T - ISO8601
		int iPosT = value.indexOf('T');
		
		if (iPos==-1 && iPosT==-1)
			return res.toString();
		
		int iPosColon=value.indexOf(":");
		
		// A space or 'T' without a colon still returns the date-only pattern.
		if (iPosColon<0)
			return res.toString();

		if (iPos != -1)
			res.append(' ');
		else
			res.append("'T'");
		
		int iPos2=value.indexOf(':',iPosColon+1);

		// A second colon selects seconds: "... 10:30:15" gives "HH:mm:ss".
		if (iPos2<0)
			res.append("HH:mm");
		else
			res.append("HH:mm:ss");
		
		return res.toString();
		
	}

    public static String toDeviceLocaleDate(Context context, Date date) {
    	
    	return DateFormat.getDateFormat(context).format(date);
    		
    }
    
    public static String toDeviceLocaleDate(Context context, Calendar calendar) {
		return toDeviceLocaleDate(context, calendar.getTime());
    }
    
    public static String toDeviceLocaleDateTime(Context context, Date date) {
    	// The time part follows the device's 12 or 24 hour setting.
    	return DateFormat.getDateFormat(context).format(date) + 
    			" " +
    			DateFormat.getTimeFormat(context).format(date);
    		
    }
    
    public static String getDeviceLocaleCurrentDateTime(Context context){

		Calendar today=Calendar.getInstance();
		
		return toDeviceLocaleDateTime(context, today.getTime());

    }
    
    public static void fromLocalToUtcDate(Date date) {
    	
		// Mutates the given Date in place; the offset is the default zone's at that instant, so
		// daylight saving is included.
		long offset = TimeZone.getDefault().getOffset(date.getTime());
		
		date.setTime(date.getTime() + offset);
		
    }
   
    public static void fromUtcToLocalDate(Date date) {
    	
    	// Mutates the given Date in place, using the default zone's offset at that instant.
    	long offset = TimeZone.getDefault().getOffset(date.getTime());
		
		date.setTime(date.getTime() + offset);
		
    }
    
    public static Date getDateFromLocale(Context context, String strDate) throws Exception {
    
		SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateFormat(context);
		
		String sSimpleDateFormat = format.toPattern();
		
		String value = strDate.trim();
		
		String value_format = null;
		
		// A colon selects a time part with ":" separators; only when there is no colon do dots
		// select "HH.mm" or "HH.mm.ss".
		if (value.indexOf(":") > 0){
			
			if (value.indexOf(":",value.indexOf(":") + 1) > 0)
				value_format = sSimpleDateFormat + " HH:mm:ss";
			else
				value_format = sSimpleDateFormat + " HH:mm";
			
		} else
			
			if (value.indexOf(".") > 0){
				
				if (value.indexOf(".",value.indexOf(".") + 1) > 0)
					value_format = sSimpleDateFormat + " HH.mm.ss";
				else
					value_format = sSimpleDateFormat + " HH.mm";
				
			}
		
		if (!TextUtils.isEmpty(value_format))		
			format = new SimpleDateFormat(value_format);
		
		return format.parse(value);

    }

    public static Calendar getCalendarFromLocale(Context context, String sDate) throws Exception {
    	
    	Calendar calendar = Calendar.getInstance();
    	
    	calendar.setTime(getDateFromLocale(context, sDate));
    	
    	return calendar;
    	
    }

	public static String getStringFromDateValue(Context context, Object rawDate, String dataType) throws ParseException {
	
		StringBuilder result = null;
		
		if (rawDate == null)
			return null;
		
		if (rawDate instanceof Date){
			
			// dataType must be non-null whenever rawDate is; "DT" appends the device time after a
			// space.
			if (dataType.equals("DT")){
				
				Date date = (Date) rawDate;
				result = new StringBuilder(toDeviceLocaleDate(context, date));
				StringBuilder time = new StringBuilder(DateFormat.getTimeFormat(context).format(date));
				result.append(" ");
				result.append(time);
			} else
				result = new StringBuilder(toDeviceLocaleDate(context, (Date) rawDate));
			
		} else
			
			if (rawDate instanceof GregorianCalendar){
		
				if (dataType.equals("DT")){
					
					result = new StringBuilder(toDeviceLocaleDate(context, (GregorianCalendar) rawDate));
					
					StringBuilder time = new StringBuilder(DateFormat.getTimeFormat(context).format(rawDate));
					
					result.append(" ");
					result.append(time);
				} else
					result = new StringBuilder(toDeviceLocaleDate(context, (GregorianCalendar) rawDate));
				
			} else {

				// Anything other than Date or GregorianCalendar must be a String, or the cast
				// throws. An empty string returns "".
				String value = (String) rawDate;
				
				if (value.length() > 0) {
					
					String sFormat = getCorrectFormatFromStringDate(value);
					
					SimpleDateFormat dateFormat = new SimpleDateFormat(sFormat);
					
					Date date = dateFormat.parse(value);
					
					if (dataType.equals("DT")){
						
						result = new StringBuilder(toDeviceLocaleDate(context, date));
						result.append(" ");
						result.append(DateFormat.getTimeFormat(context).format(date));
						
					} else
						result = new StringBuilder(toDeviceLocaleDate(context, date));
					
				}

			}
			
		if (result != null)
			return result.toString();
		else
			return "";
		
	}
	
	public static HashSet<String> getRefreshFields(String xoneCharacter, boolean bRefresh){
		
		if (TextUtils.isEmpty(xoneCharacter))
			return null;
		
		int iPos=0;
		
		int iOffset=0;
		
		if (bRefresh){
			
			iPos = xoneCharacter.toLowerCase().indexOf("refresh");
			
			iOffset="refresh".length();			
		}
		
		// Only reached as negative when bRefresh is set and "refresh" is absent; with bRefresh
		// false the whole string is split.
		if (iPos<0)
			return null;
		
		//occorre splittare gli argomenti separati dalla virgola
		iPos += iOffset;

		// "refresh" at the end, or followed by a comma, yields the single token "255".
		if (iPos == xoneCharacter.length())
			return toHashSet("255");
		else
			xoneCharacter = xoneCharacter.substring(iPos).trim();
		
		if (xoneCharacter.startsWith("("))
		{
			
			iPos = xoneCharacter.indexOf(")");
			
			if (iPos<0)
				iPos = xoneCharacter.length();
			
			// "refresh(a,b)" gives {"a","b"}; a missing ")" takes the rest. Items are not trimmed,
			// so "(a, b)" gives {"a"," b"}.
			return toHashSet(xoneCharacter.substring(1, iPos).split(","));
			
		}
		else
		{
			
			if (xoneCharacter.startsWith(","))
				return toHashSet("255");
			else
				return toHashSet(xoneCharacter.split(","));
				
		}
		
	}
	
	public static HashSet<String> toHashSet(String... values){
		
		if (values!=null && values.length>0){

			HashSet<String> hashSet=new HashSet<String>(values.length);
			
			Collections.addAll(hashSet, values);
			
			return hashSet;
			
		} else 
			
			return new HashSet<String>();
		
	}
	
	// Strips one leading and one trailing quote (single or double), if present
	public static String cleanStringValue(String sValue){
		
		if (TextUtils.isEmpty(sValue))
			return sValue;
		
		if (sValue.startsWith("'") || sValue.startsWith("\""))
			sValue = sValue.substring(1);
		
		if (sValue.endsWith("'") || sValue.endsWith("\""))
			return sValue.substring(0, sValue.length() - 1);
		else
			return sValue;
		
	}
	
	public static CharSequence getFilterStringFormatValue(Context context, CharSequence value, String sFormat)
			throws ParseException {
		
		if (!TextUtils.isEmpty(value))
			value = cleanStringValue(DatabaseUtils.sqlEscapeString(value.toString()));
		
		if (sFormat.contains("##F")){
			
			Calendar calendar = Calendar.getInstance();
			
			// Needs a non-null value in the device's short date format; otherwise parse throws
			// ParseException.
			calendar.setTime(DateFormat.getDateFormat(context).parse(value.toString()));
			
			if (sFormat.equals("##FFVAL##")){
				
				// Start of the day
				calendar.set(Calendar.AM_PM, Calendar.AM);
				value = value + " 00:00:00";
				// With AM_PM set to AM first, HOUR 0 means midnight.
				calendar.set(Calendar.HOUR, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				
			} else
				
				if (sFormat.equals("##FTVAL##")){
					
					// End of the day
					value = value + " 23:59:59";
					calendar.set(Calendar.AM_PM, Calendar.PM);
					// HOUR_OF_DAY 23 fixes the hour regardless of the AM_PM set before it.
					calendar.set(Calendar.HOUR_OF_DAY, 23);
					calendar.set(Calendar.MINUTE, 59);
					calendar.set(Calendar.SECOND, 59);
					
				}
			
			// After the "/" to "-" replacement the value holds no slash, so the pattern always
			// uses "-". Appending " 00:00:00" or " 23:59:59" yields "yyyy-MM-dd HH:mm:ss" quoted;
			// other "##F" formats give "'yyyy-MM-dd'".
			return "'" + new SimpleDateFormat(getCorrectFormatFromStringDate(value.toString().replace("/", "-")))
					.format(calendar.getTime()) + "'";
			
		}
		
		return value;
		
	}
	
	// Screen size class above normal (large or xlarge)
	public static boolean isTablet(Context context){
		
		return (context.getResources().getConfiguration().screenLayout & 0xf) > 2;
		
	}
	
	public static boolean isMini(Context context){
		
		int screenLayout = context.getResources().getConfiguration().screenLayout;
		
		// Bit test on the size field: true for sizes 2 and 3, not 4. Diagonal example: 1.8 by 2.7
		// inches gives about 3.24, so mini.
		if ((screenLayout & 2) > 0){
			
			// Screen diagonal in inches
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			
			float width = metrics.widthPixels / metrics.xdpi;
			
			float height = metrics.heightPixels / metrics.ydpi;
			
			return Math.sqrt(Math.pow(width, 2.0) + Math.pow(height, 2.0)) < 3.4;
			
		}
		
		// Reached only for sizes 0, 1 and 4, so only size 1 returns true.
		return (screenLayout & 1) > 0;
		
	}
	
	public static boolean isHighPhone(Context context){
		
		if ((context.getResources().getConfiguration().screenLayout & 2) > 0){
			
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			
			// 1 = portrait
			if (context.getResources().getConfiguration().orientation == 1)
				return metrics.widthPixels > 700 && metrics.heightPixels > 1200;
			
			return metrics.widthPixels > 1200 && metrics.heightPixels > 700;
			
		}
		
		return false;
		
	}
	
	/**
	 * Checks the view, then its subtree, then walks up so each ancestor's subtree is searched; the
	 * nearest match wins. The unchecked cast fails at the caller if T is wrong.
	 */
	public static <T extends View> T getViewFirstID(View view, int idView){
		
		if (view==null)
			return null;
		
		if (view.getId()==idView)
			return (T) view;
		
		T result=null;
		
		if (view instanceof ViewGroup)
			if ((result =  view.<T> findViewById(idView))!=null){
				
				return result;
				
			}
		
		ViewParent parent=view.getParent();
		
		if (parent instanceof View){
			
			return Utils.getViewFirstID((View) parent, idView);
			
		}
		
		return null;
	}
	
	public static <T extends View> T getViewFirstInstanceOfParent(View view, String parentClassName){
		
		if (view==null)
			return null;
			
		// Exact class name only; subclasses do not match. The view itself is checked first.
		if (view.getClass().getName().equals(parentClassName))
			return (T) view;
		
		ViewParent parent=view.getParent();
		
		if (parent instanceof View)
			return getViewFirstInstanceOfParent((View) parent, parentClassName);
		
		return null;

	}
	
	public static <T extends View> T getViewFirstTag(View view, String tagValue){
		
		if (view==null)
			return null;
		
		Object tag=view.getTag();
		
		if (tag instanceof String && StringUtils.StringsAreEqual((String) tag, tagValue))
			return  (T) view;
		
		T result=null;
		
		if (view instanceof ViewGroup)
			if ((result =  view.<T> findViewWithTag(tagValue))!=null){
				
				return result;
				
			}
		
		ViewParent parent=view.getParent();
		
		if (parent instanceof View){
			
			return getViewFirstTag((View) parent, tagValue);
			
		}
		
		return null;
		
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends View>T getFirstChildByTag(ViewGroup parent, Object tagValueToFind)
	{
		if (parent==null)
			return null;
		
		// Direct children only; tagValueToFind must be non-null.
		for (int i=0; i<parent.getChildCount(); i++)
			if (tagValueToFind.equals(parent.getChildAt(i).getTag()))
				return (T) parent.getChildAt(i);
		
		return null;
		
	}
	
	public static <T extends View> T findViewWithTag(View view, Object tagValueToFind)
	{
		if (view==null)
			return null;
		
		return view.<T>findViewWithTag(tagValueToFind);
		
	}
	
	public static <T extends View> T findViewById(View view, int idView) {

		if (view==null)
			return null;
		
		return view.<T>findViewById(idView);
		
	}
	
	public static <T extends View> T findViewById(Activity parent, int id) {

		if (parent==null)
			return null;
		
		return parent.<T> findViewById(id);
		
	}

	public static CharSequence getValueFromView(View v){
		
		if (v instanceof TextView)
			return ((TextView) v).getText();
		
		return null;
		
	}
	
	public static String getTagFormat(String sPrefix, String sTag) {

		return sPrefix + sTag;

	}
	
	public static String getValueFromTagFormat(String sTag, String sValue){
		
		if (TextUtils.isEmpty(sTag))
			return sValue;
		
		// Returns the text after the first occurrence of sTag, or the whole value when absent: tag
		// "x_" on "a_x_b" gives "b".
		int pos = sValue.indexOf(sTag);
		
		if (pos >= 0 && pos < sValue.length())
			return sValue.substring(pos + sTag.length());
		else
		if (pos >= 0)
			return "";
		else
			return sValue;
		
	}
	
	public static int getRelativeDimension(int originalDimension, int designScreenDensity, int deviceScreenDensity){
		
		if (designScreenDensity<0 )
			return originalDimension;
		
		// Multiplies before dividing to keep integer precision; the result truncates, so 10 * 213
		// / 160 gives 13. A design density of 0 throws ArithmeticException.
		return originalDimension * deviceScreenDensity / designScreenDensity;
		
	}
	
	public static int getRelativeDimension(double originalDimension, int designScreenDensity, int deviceScreenDensity){
		
		if (designScreenDensity<0 )
			return (int) Math.round(originalDimension);
		
		// Rounds instead of truncating: 10.0 * 213 / 160 gives 13.3, rounded to 13.
		return (int) Math.round(originalDimension * deviceScreenDensity / designScreenDensity);
		
	}
	
	@Deprecated
	public static int getDimesionFromString(Context context, String sValue, int deviceDensity){
		
		// Forwards unchanged to the correctly spelled getDimensionFromString overload.
		return getDimensionFromString(context.getResources(), sValue, -1,	deviceDensity,
					deviceDensity, -1);
		
	}
	
	@Deprecated
	public static int getDimesionFromString(Context context, String sValue, int designScreenDensity,
			int deviceScreenDensity, int deviceDpi){
		
		return getDimensionFromString(context.getResources(), sValue, designScreenDensity, deviceScreenDensity, deviceDpi, -1);
		
	}

	@Deprecated
	public static int getDimesionFromString(Context context, String sValue, int designScreenDensity,
			int deviceScreenDensity, int deviceDpi, int defaultValue){
		
		return getDimensionFromString(context.getResources(), sValue, designScreenDensity, deviceScreenDensity, deviceDpi, defaultValue);
		
	}
	
	@Deprecated
	public static int getDimesionFromString(Resources resources, String sValue, int deviceDpi){
		
		return getDimensionFromString(resources, sValue, -1,	deviceDpi,
					deviceDpi, -1);
		
	}

	@Deprecated
	public static int getDimesionFromString(Resources resources, String sValue, int designScreenDensity,
			int deviceScreenDensity, int deviceDpi){
		
		return getDimensionFromString(resources, sValue, designScreenDensity, deviceScreenDensity, deviceDpi, -1);
		
	}
	
	@Deprecated
	public static int getDimesionFromString(Resources resources, String sValue, int designScreenDensity,
			int deviceScreenDensity, int deviceDpi,
			int defaultValue){
		
		return getDimensionFromString(resources, sValue, designScreenDensity, deviceScreenDensity,
				   deviceDpi, defaultValue);
		
	}	
	
	@Deprecated
	public static int getDimesionFromString(String sValue, int desiredDimension){
		
		return Utils.getDimensionFromString(sValue, desiredDimension);
		
	}
	
	public static int getDimensionFromString(Context context, String sValue, int deviceDpi){
		
		// Passes deviceDpi as both device density and dpi and -1 as design density, so "dp" values
		// are not rescaled and percentages use deviceDpi.
		return getDimensionFromString(context.getResources(), sValue, -1,	deviceDpi,
					deviceDpi, -1);
		
	}
	
	public static int getDimensionFromString(Context context, String sValue, int designScreenDensity,
			int deviceScreenDensity, int deviceDpi){
		
		return getDimensionFromString(context.getResources(), sValue, designScreenDensity, deviceScreenDensity, deviceDpi, -1);
		
	}

	public static int getDimensionFromString(Context context, String sValue, int designScreenDensity,
			int deviceScreenDensity, int deviceDpi, int defaultValue){
		
		return getDimensionFromString(context.getResources(), sValue, designScreenDensity, deviceScreenDensity, deviceDpi, defaultValue);
		
	}
	
	public static int getDimensionFromString(Resources resources, String sValue, int deviceDpi){
		
		return getDimensionFromString(resources, sValue, -1,	deviceDpi,
					deviceDpi, -1);
		
	}
	
	public static int getDimensionFromString(Resources resources, String sValue, int designScreenDensity,
			int deviceScreenDensity, int deviceDpi){
		
		return getDimensionFromString(resources, sValue, designScreenDensity, deviceScreenDensity, deviceDpi, -1);
		
	}
	
	public static int getDimensionFromString(Resources resources, String sValue, int designScreenDensity,
			int deviceScreenDensity, int deviceDpi,
			int defaultValue) {
		
		if (TextUtils.isEmpty(sValue))
			return defaultValue;
		
		sValue=sValue.trim();
		
		int pos = sValue.indexOf("dp");
		
		// "dp" must be tested before "p", since "10dp" also contains "p"; "12px" falls to the "p"
		// branch and parses "12".
		if (pos >= 0)
			return (int) Utils.toPixels(resources, Utils.getRelativeDimension(Integer
						.parseInt(sValue.substring(0, pos)), designScreenDensity, deviceScreenDensity));
		
		pos = sValue.indexOf("p");
		
		if (pos >= 0)
			return Utils.getRelativeDimension(Integer
					.parseInt(sValue.substring(0, pos)), designScreenDensity, deviceScreenDensity);
		
		pos = sValue.indexOf("%");
		
		if (pos >= 0) {
			
			// A percentage uses deviceScreenDensity as its base when that is non-negative, else
			// deviceDpi; "50%" with 720 gives 360. A negative deviceDpi always yields -2.
			if (deviceDpi >= 0)
				if (deviceScreenDensity<0)
					return (int) ((Double.parseDouble(sValue.substring(0, pos)) / 100) * deviceDpi);
				else
					return (int) ((Double.parseDouble(sValue.substring(0, pos)) / 100) * deviceScreenDensity);

			else
				return -2;
			
		} else{
			
			int tempDim=Integer
					.parseInt(sValue);
			
			if (tempDim >=0){
				
				// With a design density the plain number is only rescaled; without one it is
				// treated as dp and converted to pixels.
				if (designScreenDensity > 0)
						return Utils.getRelativeDimension(tempDim, designScreenDensity, deviceScreenDensity);
				else
						return (int) Utils.toPixels(resources, Utils.getRelativeDimension(tempDim, 
									designScreenDensity, 
									deviceScreenDensity)
						);
				
			}
				
			
			// Negative plain numbers pass through unchanged; non-numeric text throws
			// NumberFormatException.
			return tempDim;
			
		}
		
	}

	public static int getDimensionFromStringCompat(Resources resources, String sValue, int designScreenDensity,
			int deviceScreenDensity, int deviceDpi,
			int defaultValue) {
		
		if (TextUtils.isEmpty(sValue))
			return defaultValue;
		
		sValue=sValue.trim();
		
		int pos = sValue.indexOf("dp");
		
		if (pos >= 0)
			return (int) Utils.toPixels(resources, Utils.getRelativeDimension(Integer
						.parseInt(sValue.substring(0, pos)), 
						designScreenDensity, 
						deviceScreenDensity));
		
		pos = sValue.indexOf("p");
		
		if (pos >= 0)
			return Utils.getRelativeDimension(Integer
					.parseInt(sValue.substring(0, pos)), 
					designScreenDensity, 
					deviceScreenDensity);
		
		pos = sValue.indexOf("%");
		
		if (pos >= 0) {
			
			if (deviceDpi >= 0)
				if (deviceScreenDensity<0)
					return (int) ((Double.parseDouble(sValue.substring(0, pos)) / 100) * deviceDpi);
				else
					return (int) ((Double.parseDouble(sValue.substring(0, pos)) / 100) * deviceScreenDensity);

			else
				return -2;
			
		} else{
			
			int tempDim=Integer
					.parseInt(sValue);
			
			// Unlike getDimensionFromString, a plain number here is never rescaled by density,
			// only converted with toPixels.
			if (tempDim >=0)
			
				return (int) Utils.toPixels(resources, tempDim);
			else
				return tempDim;
			
		}
		
	}
	
	public static int getDimensionFromString(String sValue, int desiredDimension) {
		
		if (TextUtils.isEmpty(sValue))
			return -1;
		
		// Only "p" and "%" suffixes are handled: "10dp" parses "10d" and throws. "25%" of 400
		// gives 100.
		int pos = sValue.indexOf("p");
		
		if (pos >= 0)
			return Integer.parseInt(sValue.substring(0, pos));
		
		pos = sValue.indexOf("%");
		
		if (pos >= 0)
			
			return (int) (desiredDimension * Double.parseDouble(sValue.substring(0, pos)) / 100);
		
		else
			
			return Integer.parseInt(sValue);
		
	}
	
	public static int getMarginFromString(Context context, String sValue, int designScreenDensity,
			int deviceScreenDensity, int deviceDpi){

		return getMarginFromString(context.getResources(),
				sValue, designScreenDensity,
				deviceScreenDensity, deviceDpi);
		
	}
	
	public static int getMarginFromString(Resources resources, String sValue, int designScreenDensity,
			int deviceScreenDensity, int deviceDpi){

		if (TextUtils.isEmpty(sValue))
			return 0;
		
		int pos = sValue.indexOf("dp");
		
		if (pos >= 0)
			return convertFromDIPtoPixel(resources,
					Utils.getRelativeDimension(
							Integer.parseInt(sValue.substring(0, pos)), 
							designScreenDensity, 
							deviceScreenDensity));
		
		pos = sValue.indexOf("p");
		
		if (pos >= 0)
			return Utils.getRelativeDimension(
					Integer.parseInt(sValue.substring(0, pos)), 
					designScreenDensity, 
					deviceScreenDensity);

		pos = sValue.indexOf("%");
		
		if (pos >= 0) {
			
			if (deviceDpi >= 0)
			
				return (int) (deviceScreenDensity * Double.parseDouble(sValue.substring(0, pos)) / 100);
			
			else 
				return -2;
			
		} else{
		
			// Plain margins are multiplied by 10 before scaling: "1.5" becomes 15.
			int tempDim = (int) (Double.parseDouble(sValue) * 10);
			
			if (tempDim >=0){

				if (designScreenDensity > 0)
					return Utils.getRelativeDimension(tempDim, designScreenDensity, deviceScreenDensity);
				else
			
					return convertFromDIPtoPixel(resources, Utils.getRelativeDimension(tempDim, designScreenDensity, deviceScreenDensity));
			}

			else
				
			return tempDim;
		
		}
		
	}
	
	public static int getMarginFromString(Context context, String sValue, int deviceDpi){

		return getMarginFromString(context.getResources(), sValue, deviceDpi);
		
	}
	
	public static int getMarginFromString(Resources resources, String sValue, int deviceDpi){

		if (TextUtils.isEmpty(sValue))
			return 0;
		
		int pos = sValue.indexOf("dp");
		
		if (pos >= 0)
			return convertFromDIPtoPixel(resources, Integer.parseInt(sValue.substring(0, pos)));
		
		pos = sValue.indexOf("p");
		
		if (pos >= 0)
			return Integer.parseInt(sValue.substring(0, pos));
		
		pos = sValue.indexOf("%");
		
		if (pos >= 0) 
			
			if (deviceDpi >= 0)

				return deviceDpi * Integer.parseInt(sValue
					.substring(0, pos)) / 100;
			
			else 
			
				return -2;
				
		else
		
			return (int) (Double.parseDouble(sValue)*10);
		
	}

}
