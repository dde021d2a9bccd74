/*
 * Resolves the styling of a calendar control from the properties a renderer object exposes for one
 * property name, and stores each result in a public field for the drawing code to read. Most
 * values go through the two static helpers, which pick the first non-empty entry from an ordered
 * chain: the field's own property, then the owner collection's property, sometimes a related field
 * property, and finally a literal default. The constructor does all the work, and its order
 * matters because later values fall back on earlier ones, such as the week-day colors, the
 * selected border width and the week-day font size.
 */
package com.pelvera.android.calendarcontent;

import android.graphics.Paint;
import android.text.TextUtils;

import com.pelvera.android.CSS.XoneCSSContent;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import xone.utils.StringUtils;

public class XoneCSSCalendar extends XoneCSSContent{
    public int nBorderWidth;
    public int nBorderWidthSelected;
    public float nFontSize;
    public int nOffPageLimit;
    public String sDateToMacro;
    public String sDateFormat;
    public boolean bReplaceInLinkFilter;
    public String sWeekDaysBGcolor;
    public String sWeekdaysForecolor;
    public Integer nWeekDaysFontSize;
    public boolean bWeekDaysLongname;
    public String sForecolor;
    public String sBGcolor;
    public String sCellForecolor;
    public String sCellBGcolor;
    public String sCellBorderColor;
    /**
     * Holds, as a float, index 0 of the colors parsed from the other-month background, or from the
     * resolved cell background when that property is empty.
     */
    public float nTheOtherMonthsColor;
    public boolean bContentBox;
    public String sForecolorOut;
    public String sBGcolorOut;
    public String sForecolorSelected;
    public String sBGcolorSelected;
    public String sBKImagen;
    public String sWeekDaysAlign;
    public Paint.Align aCellAlign = Paint.Align.LEFT;

    public String[] sMultipleWeekDaysForecolor = null;

    public XoneCSSCalendar (IXoneObject objRenderer, PropData property) throws Exception
    {
        this(objRenderer, property.getPropName());
    }

    public XoneCSSCalendar (IXoneObject objRenderer, String sProperty) throws Exception
    {
        super(objRenderer, sProperty);

        // Both parses are given true as their fallback, and the box is turned on only when both
        // come out true.
        if (StringUtils.ParseBoolValue(objRenderer.FieldPropertyValue(sProperty, "labelbox"), true) && StringUtils.ParseBoolValue(objRenderer.FieldPropertyValue(sProperty, "border"), true))
            bContentBox = true;
        else
            bContentBox = false;

        // check all colors, and properties
        sForecolor = getStringValueFromMultiplesValues(objRenderer.FieldPropertyValue(sProperty, "forecolor"), objRenderer.getOwnerCollection().CollPropertyValue("forecolor"), "#FFFFFFFF");
        sBGcolor = getStringValueFromMultiplesValues(objRenderer.FieldPropertyValue(sProperty, "bgcolor"), objRenderer.getOwnerCollection().CollPropertyValue("bgcolor"), "#FF000000");

        // Cell colors add the field's plain forecolor or bgcolor as a third choice before the
        // literal; with nothing set, the cell background ends at the two-color list
        // "#483D8B,#6A5ACD".
        sCellForecolor = getStringValueFromMultiplesValues(objRenderer.FieldPropertyValue(sProperty, "cell-forecolor"), objRenderer.getOwnerCollection().CollPropertyValue("cell-forecolor"), objRenderer.FieldPropertyValue(sProperty, "forecolor"), "#FFFFFFFF");
        sCellBGcolor = getStringValueFromMultiplesValues(objRenderer.FieldPropertyValue(sProperty, "cell-bgcolor"), objRenderer.getOwnerCollection().CollPropertyValue("cell-bgcolor"), objRenderer.FieldPropertyValue(sProperty, "bgcolor"), "#483D8B,#6A5ACD");

        // The border color reads only the field property and has no collection-level fallback.
        sCellBorderColor = objRenderer.FieldPropertyValue(sProperty, "cell-border-color");
        if(TextUtils.isEmpty(sCellBorderColor)) sCellBorderColor = "#000000";

        // The other-month color must come after sCellBGcolor is resolved, because that value is
        // its fallback; only index 0 of the parsed array is kept, so a comma list contributes just
        // one entry.
        String sTheOtherMonthsColor = objRenderer.FieldPropertyValue(sProperty, "cell-other-month-bgcolor");
        if(!StringUtils.IsEmptyString(sTheOtherMonthsColor))
            nTheOtherMonthsColor = UtilsColors.getIntegerColors(sTheOtherMonthsColor)[0];
        else
            nTheOtherMonthsColor = UtilsColors.getIntegerColors(sCellBGcolor)[0];

        sForecolorOut = getStringValueFromMultiplesValues(objRenderer.FieldPropertyValue(sProperty, "cell-forecolor_out"), objRenderer.getOwnerCollection().CollPropertyValue("cell-forecolor_out"), objRenderer.FieldPropertyValue(sProperty, "forecolor"), "#FFFFFFFF");
        sBGcolorOut = getStringValueFromMultiplesValues(objRenderer.FieldPropertyValue(sProperty, "cell-bgcolor_out"), objRenderer.getOwnerCollection().CollPropertyValue("cell-bgcolor_out"), objRenderer.FieldPropertyValue(sProperty, "bgcolor"), "#FFFFFFFF");

        sForecolorSelected = getStringValueFromMultiplesValues(objRenderer.FieldPropertyValue(sProperty, "cell-selected-forecolor"), objRenderer.getOwnerCollection().CollPropertyValue("cell-selected-forecolor"), objRenderer.FieldPropertyValue(sProperty, "forecolor"), "#FFFFFFFF");
        sBGcolorSelected = getStringValueFromMultiplesValues(objRenderer.FieldPropertyValue(sProperty, "cell-selected-bgcolor"), objRenderer.getOwnerCollection().CollPropertyValue("cell-selected-bgcolor"), objRenderer.FieldPropertyValue(sProperty, "bgcolor"),"#FFFFFFFF");

        // There is no literal default, so this stays null when the field sets no bkimagen.
        sBKImagen = getStringValueFromMultiplesValues(objRenderer.FieldPropertyValue(sProperty, "bkimagen"), null);

        // Integers come from Integer.decode, so "0x10" or "#10" read as 16 and "010" as 8; the
        // selected width below falls back to nBorderWidth turned back into text, and the font size
        // defaults to 8.
        nBorderWidth = getIntegerValueFromMultiplesValues(objRenderer.FieldPropertyValue(sProperty, "border-width"), objRenderer.getOwnerCollection().CollPropertyValue("border-width"), "2").intValue();
        nBorderWidthSelected = getIntegerValueFromMultiplesValues(objRenderer.FieldPropertyValue(sProperty, "bordr-width-selected"), objRenderer.getOwnerCollection().CollPropertyValue("bordr-width-selected"), String.valueOf(nBorderWidth)).intValue();
        nFontSize = getIntegerValueFromMultiplesValues(objRenderer.FieldPropertyValue(sProperty,"fontsize"),objRenderer.getOwnerCollection().CollPropertyValue("fontsize"),"8").intValue();
        // The off-page limit skips the collection level and defaults to 1.
        nOffPageLimit = getIntegerValueFromMultiplesValues(objRenderer.FieldPropertyValue(sProperty, "off-page-limit"), String.valueOf(1)).intValue();

        sDateToMacro = objRenderer.FieldPropertyValue(sProperty, "date-to-macro");
        sDateFormat = objRenderer.FieldPropertyValue(sProperty, "date-format");
        bReplaceInLinkFilter = StringUtils.ParseBoolValue(objRenderer.FieldPropertyValue(sProperty, "replace-in-filter"), false);

        // These fall back on the already resolved sForecolor and sBGcolor, so they must be read
        // after those two.
        sWeekdaysForecolor = getStringValueFromMultiplesValues(objRenderer.FieldPropertyValue(sProperty, "weekdays-forecolor"), sForecolor);

        sWeekDaysBGcolor = getStringValueFromMultiplesValues(objRenderer.FieldPropertyValue(sProperty, "weekdays-bgcolor"), sBGcolor);
        // A comma marks several week-day colors, e.g. "#FF0000,#00FF00" splits into two entries; a
        // single color leaves the array null.
        if (!TextUtils.isEmpty(sWeekdaysForecolor) && sWeekdaysForecolor.contains(",")) {
            sMultipleWeekDaysForecolor = sWeekdaysForecolor.split(",");
        }

        sWeekDaysAlign = getStringValueFromMultiplesValues(objRenderer.FieldPropertyValue(sProperty, "weekdays-align"), "center");

        bWeekDaysLongname = StringUtils.ParseBoolValue(objRenderer.FieldPropertyValue(sProperty, "weekdays-longname"), false);
        // Integer.decode cannot parse a float's text, so fall back to the integral font size
        nWeekDaysFontSize = getIntegerValueFromMultiplesValues(objRenderer.FieldPropertyValue(sProperty,"weekdays-fontsize"),String.valueOf((int) nFontSize));

        // If cell-align is absent, the LEFT default stays; the match ignores case, and any other
        // text also gives LEFT.
        String sAlign = objRenderer.FieldPropertyValue(sProperty,"cell-align");

        if (sAlign != null)
        {
            if (sAlign.compareToIgnoreCase("center") == 0)
                aCellAlign = Paint.Align.CENTER;
            else if (sAlign.compareToIgnoreCase("right") == 0)
                aCellAlign = Paint.Align.RIGHT;
            else
                aCellAlign = Paint.Align.LEFT;
        }
    }

    /**
     * Returns the first argument that is not empty, or null when the array itself is null or no
     * entry qualifies, so callers list their choices from the most to the least specific.
     */
    public static String getStringValueFromMultiplesValues(final String... sMultValues) {
        if(sMultValues == null) return null;
        for(String s : sMultValues) {
            if (!StringUtils.IsEmptyString(s)) return s;
        }
        return null;
    }

    /**
     * Returns the first non-empty entry that Integer.decode accepts, or -1 when the array is null
     * or no entry decodes; a failing entry is skipped, e.g. ("abc", "12") gives 12.
     */
    public static Integer getIntegerValueFromMultiplesValues(final String... sMultValues) {
        if(sMultValues == null) return -1;
        Integer value = -1;
        for(String s : sMultValues) {
            if (!StringUtils.IsEmptyString(s)) {
                try {
                    value = Integer.decode(s);
                    break;
                } catch (NumberFormatException nfe) {
                    value = -1;
                }
            }
        }
        return value;
    }
}
