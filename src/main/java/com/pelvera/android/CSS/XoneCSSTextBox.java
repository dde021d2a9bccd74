/*
 * Builds the style settings for one text-box field of a data object or collection by reading its
 * layout attributes and storing the results in public fields for other code to render. Each
 * attribute is looked up through XoneCSS helpers, with the prefix "grid-" when the mask is 2. The
 * result is then turned into a boolean, integer, double or string, with a literal default. Three
 * paths fill the fields: the object constructor, the collection constructor, and loadCssTextBox
 * for an instance built from plain strings. Afterwards, updateAttribute and updateGridAttribute
 * refresh only the fields tied to one changed attribute, and the grid variant also writes the new
 * values into a MapEvaluatedAttributes map.
 */
package com.pelvera.android.CSS;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.data.MapEvaluatedAttributes;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import xone.interfaces.IUpdatableCssObject;
import xone.utils.StringUtils;

/**
 * Holds the style state of one text box. Implementing IUpdatableCssObject lets callers apply a
 * single changed attribute through the two update methods instead of building a new instance.
 */
public class XoneCSSTextBox extends XoneCSSBaseObject implements IUpdatableCssObject {

    /**
     * Raw text of the type attribute, stored as read and never parsed here.
     */
    public String type;

    /**
     * Copied from the owner app's isCharWidthCompatibility flag, and only in the two data
     * constructors; loadCssTextBox does not touch it.
     */
    public boolean CharWidth;
    /**
     * Defaults to true when the labelbox attribute gives no usable value, and is forced to false
     * whenever backstyle is "0".
     */
    public boolean bLabelBox;
    public String sLabelForecolor;
    public String sLabelBGcolor;
    public boolean bLabelFontBold;
    public boolean bLabelFontUnderline;
    public boolean bLabelFontItalic;
    public String LabelFontName;
    public boolean bLabelShadow;
    /**
     * Falls back to 8 when neither labelfontsize nor fontsize yields an integer.
     */
    public int nLabelFontSize;
    public String LabelAlign;
    public boolean LabelWrap;

    /**
     * Line count read from the lines attribute, 0 when absent.
     */
    public int lines;
    /**
     * Label offsets from label-left and label-top, each 0 when absent.
     */
    public int nLabelLeft;
    public int nLabelTop;
    public boolean fixedLines;
    public boolean autoFontsize;

    /**
     * Raw labelwidth text; forced to "0" for a grid header so that it agrees with nLabelWidth.
     */
    public String sLabelWidth;
    /**
     * Integer form of sLabelWidth, falling back to 8, or 0 for a grid header.
     */
    public int nLabelWidth;


    /**
     * Read from forceonchange with a default of false.
     */
    public boolean ForceOnchange;

    /**
     * The overall border flag and the four side flags are parsed separately, each defaulting to
     * true. Only the overall flag is cleared when backstyle is "0"; the side flags keep their
     * parsed values.
     */
    public boolean bTextBorder;
    public boolean bTextBorderLeft;
    public boolean bTextBorderTop;
    public boolean bTextBorderRight;
    public boolean bTextBorderBottom;

    /**
     * Text colour for the enabled, disabled and focused states; the disabled and focused entries
     * fall back through text-forecolor and forecolor.
     */
    public String sTextForecolorEnable;
    public String sTextForecolorDisable;
    public String sTextForecolorFocus;

    /**
     * Background colour per state. The disabled and focused values are derived from the enabled
     * one, so the enabled value must be computed first.
     */
    public String sTextBGColorEnable;
    public String sTextBGColorDisable;
    public String sTextBGColorFocus;

    public boolean bTextFontBold;
    public boolean bTextFontUnderline;
    public boolean bTextFontItalic;
    public String TextFontName;
    /**
     * Falls back to 8 after trying four key spellings that end with the shared fontsize key.
     */
    public int nTextFontSize;
    public boolean bTextShadow;

    /**
     * Prefers text-fieldsize over fieldsize, with a default of 12.
     */
    public int nTextFieldSize;
    /**
     * Reads only the prefixed fieldsize key, also with a default of 12, so it can differ from
     * nTextFieldSize when text-fieldsize is set.
     */
    public int nTextGridFieldSize;
    public String TextAlign;

    public String Tooltip;
    public String TooltipForecolor;
    /**
     * Margins are parsed to doubles with a default of 0.0, unlike the paddings below, which stay
     * raw strings.
     */
    public double lMargin;
    public double tMargin;
    public double rMargin;
    public double bMargin;
    /**
     * Padding values kept as the unparsed attribute text, possibly null.
     */
    public String lPadding;
    public String tPadding;
    public String rPadding;
    public String bPadding;
    public String sWidth;
    public String sHeight;
    public String sInputType;
    /**
     * Set only by the object constructor, with a default of -1 when border-corner-radius is
     * absent.
     */
    public int nCornerRadius;
    /**
     * Set only by the object constructor; it defaults to the enabled text colour, so a box without
     * border-color has a border in the same colour as its text.
     */
    public String BorderColor;
    /**
     * Set only by the object constructor, with a default of 1.
     */
    public int BorderWidth;
    /**
     * Raw imgbk attribute; set only by the object constructor.
     */
    public String sBackgroundImage;
    /**
     * True only when the disablevisible property is non-empty and its formula evaluates to true
     * against the parent object.
     */
    public boolean disableVisible;
    /**
     * Private copy of the mask; the value 2 selects the "grid-" attribute prefix.
     */
    private int nMask;
    /**
     * Raw string form of the field's value, taken from GetRawStringField.
     */
    private String sValue;
    /**
     * The field's value object as returned by parent.get, kept next to the raw string.
     */
    private Object originalValue;

    private String sLabel;

    /**
     * Uses the property name from the PropData and delegates to the string-name constructor, so
     * both entry points load the same fields.
     */
    public XoneCSSTextBox(IXoneObject parent, PropData FieldsPropData, int mask) throws Exception {

        this(parent, FieldsPropData.getPropName(), mask);
    }

    /**
     * Reads every style attribute of PropName from the object, then captures the field's current
     * value. Any failure in a lookup or formula evaluation propagates as Exception. Some steps
     * depend on earlier ones: sTextForecolorEnable is read before BorderColor, sTextBGColorEnable
     * before its derived states, and the backstyle override comes after all background colours.
     */
    public XoneCSSTextBox(IXoneObject parent, String PropName, int mask) throws Exception {

        super(parent, PropName, mask);
        nMask = mask;
        // Mask 2 is the grid mask
        String sAttrPrefix = (nMask == 2) ? "grid-" : "";

        // Every lookup below passes sAttrPrefix. For example, with mask 2 the labelbox read goes
        // through getPropertyWithPrefix with "grid-", while any other mask passes an empty prefix.
        type = XoneCSS.getPropertyWithPrefix(parent, PropName, "type", sAttrPrefix);

        CharWidth = parent.getOwnerApp().isCharWidthCompatibility();
        bLabelBox = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "labelbox", sAttrPrefix), true);
        // The label forecolor uses only the forecolor key, with a default of "#FF000000"; the text
        // colours below read forecolor too, behind their own text-specific keys.
        sLabelForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "forecolor"), "#FF000000");
        sLabelBGcolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(parent, PropName, "bgcolor", sAttrPrefix), "#00000000");
                              
        // Each label font flag passes a label-specific key and the shared key, such as
        // labelfont-bold and fontbold. The text font flags further down pass the same shared key,
        // so one fontbold attribute can style both label and text.
        bLabelFontBold = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "labelfont-bold", "fontbold"), false);
        bLabelFontUnderline = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "labelfont-underline", "fontunderline"), false);
        bLabelFontItalic = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "labelfont-italic", "fontitalic"), false);
        LabelFontName = XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "labelfont-name", "fontname");
        bLabelShadow = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "labelshadow", sAttrPrefix), false);
        nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "labelfontsize", "fontsize"), "8");
        LabelAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "label-align", "align"), "left");
        LabelWrap = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "label-wrap", sAttrPrefix), false);
        // A radius of -1 marks that no border-corner-radius was given.
        nCornerRadius = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "border-corner-radius"), "-1");
        lines = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(parent, PropName, "lines", sAttrPrefix), "0");
        nLabelLeft = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "label-left"), "0");
        nLabelTop = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "label-top"), "0");

        fixedLines = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "fixed-lines", sAttrPrefix), false);
        autoFontsize = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "auto-fontsize", sAttrPrefix), false);

        // The label text comes from SafePropertyTitle, the field's title.
        setLabel(SafePropertyTitle(parent, PropName));

        // A grid header column shows no label width. Example: with mask 2 and grid-header parsed
        // as true, both width fields become zero; with mask 0, grid-header is never read and
        // labelwidth is used.
        if (( nMask == 2) && (StringUtils.ParseBoolValue(SafeFieldPropertyValue(parent, PropName, "grid-header"), false))) {

            sLabelWidth = "0";
            nLabelWidth = 0;
        } else {
            sLabelWidth = XoneCSS.getPropertyWithPrefix(parent, PropName, "labelwidth", sAttrPrefix);
            // Example: labelwidth absent gives sLabelWidth as returned by the lookup and
            // nLabelWidth 8, while labelwidth "20" gives 20.
            nLabelWidth = XoneCSS.getIntegerValueFromMultiplesValues(sLabelWidth, "8") ;
        }

        ForceOnchange = StringUtils.ParseBoolValue( XoneCSS.getPropertyWithPrefix(parent, PropName, "forceonchange", sAttrPrefix), false);

        // Each side flag is parsed on its own; turning off text-border leaves the side flags as
        // read.
        bTextBorder = StringUtils.ParseBoolValue( XoneCSS.getPropertyWithPrefix(parent, PropName, "text-border", sAttrPrefix), true);
        bTextBorderLeft = StringUtils.ParseBoolValue( XoneCSS.getPropertyWithPrefix(parent, PropName, "text-border-left", sAttrPrefix), true);
        bTextBorderTop = StringUtils.ParseBoolValue( XoneCSS.getPropertyWithPrefix(parent, PropName, "text-border-top", sAttrPrefix), true) ;
        bTextBorderRight = StringUtils.ParseBoolValue( XoneCSS.getPropertyWithPrefix(parent, PropName, "text-border-right", sAttrPrefix), true);
        bTextBorderBottom = StringUtils.ParseBoolValue( XoneCSS.getPropertyWithPrefix(parent, PropName, "text-border-bottom", sAttrPrefix), true) ;

        // The enabled and disabled text colours default to "#000000", and focus has its own
        // default "#FF0000FF"; all three try the shared forecolor key.
        sTextForecolorEnable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "text-forecolor", "text-forecolor", "forecolor"), "#000000");
        sTextForecolorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "text-forecolor-disabled", "text-forecolor", "forecolor"), "#000000");
        sTextForecolorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "text-forecolor-focus", "text-forecolor", "forecolor"), "#FF0000FF");

        sTextBGColorEnable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "text-bgcolor", "bgcolor", sAttrPrefix), "#00000000");
        // Passes the just-computed sTextBGColorEnable among its candidates, so a box with only
        // text-bgcolor set uses that colour when disabled too.
        sTextBGColorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(parent, PropName, "text-bgcolor-disabled", sAttrPrefix), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(parent, PropName, "bgcolor", sAttrPrefix), "#00000000");
        // The last candidate depends on the prefix. With mask 2, "grid-" has length 5, so grid
        // cells get "#00000000"; any other mask has an empty prefix and gets "#AAE6E6FA".
        sTextBGColorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(parent, PropName, "text-bgcolor-focus", sAttrPrefix), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(parent, PropName, "bgcolor", sAttrPrefix), (sAttrPrefix.length() > 0) ? "#00000000" : "#AAE6E6FA");

        // Text font flags go through getBooleanValueFromMultiplesValues with the string "false" as
        // the last candidate, rather than through ParseBoolValue as the label flags do.
        bTextFontBold = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "textfont-bold", "fontbold"),"false");
        bTextFontUnderline= XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "textfont-underline", "fontunderline"),"false");
        bTextFontItalic = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "textfont-italic", "fontitalic"),"false");
        TextFontName = XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "textfont-name", "fontname");
        // Depends on sTextForecolorEnable already being set a few lines above; moving this line
        // earlier would pass null as the candidate.
        BorderColor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "border-color"), sTextForecolorEnable);
        BorderWidth = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "border-width"), "1");
        // Reads the same labelshadow key as bLabelShadow, so the two shadow flags always hold the
        // same value after construction.
        bTextShadow = StringUtils.ParseBoolValue( XoneCSS.getPropertyWithPrefix(parent, PropName, "labelshadow", sAttrPrefix), false);
        // Four key spellings are tried for the text font size, ending with the shared fontsize key
        // and a default of 8.
        nTextFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "textfont-size", "textfontsize", "text-font-size", "fontsize"), "8");

        nTextFieldSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "text-fieldsize", "fieldsize"), "12");
        nTextGridFieldSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(parent, PropName, "fieldsize", sAttrPrefix), "12");

        // Text alignment defaults to an empty string, whereas the label alignment defaults to
        // "left".
        TextAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "text-align", "align"), "");
        Tooltip = XoneCSS.getPropertyWithPrefix(parent, PropName, "tooltip", sAttrPrefix);
        TooltipForecolor = XoneCSS.getPropertyWithPrefix(parent, PropName, "tooltip-forecolor", sAttrPrefix);

        // Runs after all background colours are computed so that backstyle "0" overrides them. It
        // also drops the overall text border and the label box, while leaving the side border
        // flags and the label background unchanged.
        String sBackstyle = SafeFieldPropertyValue(parent, PropName, "backstyle");
        if ("0".equals(sBackstyle)) {
            bTextBorder = false;
            bLabelBox = false;

            sTextBGColorEnable = "#00000000";
            sTextBGColorDisable = "#00000000";
            sTextBGColorFocus = "#00000000";
        }

        // Utils.getDoubleValue turns each margin string into a double, falling back to 0.0.
        lMargin =  Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "lmargin", sAttrPrefix), 0.0);
        tMargin =  Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "tmargin", sAttrPrefix), 0.0);
        rMargin =  Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "rmargin", sAttrPrefix), 0.0);
        bMargin =  Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "bmargin", sAttrPrefix), 0.0);

        lPadding = XoneCSS.getPropertyWithPrefix(parent, PropName, "lpadding", sAttrPrefix);
        tPadding = XoneCSS.getPropertyWithPrefix(parent, PropName, "tpadding", sAttrPrefix);
        rPadding = XoneCSS.getPropertyWithPrefix(parent, PropName, "rpadding", sAttrPrefix);
        bPadding = XoneCSS.getPropertyWithPrefix(parent, PropName, "bpadding", sAttrPrefix);

        // Width and height stay raw strings; any unit or percentage handling happens where they
        // are consumed.
        sWidth = XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "width");
        sHeight = XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "height");

        sInputType = XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "input-type");
        sBackgroundImage = XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "imgbk");
        
        // The disablevisible property text is treated as a formula. An empty or null string gives
        // false without evaluation, and any other text is passed to FormulaUtils.evalFormula with
        // the parent object.
        String vvalue =  parent.FieldPropertyValue(PropName, "disablevisible", true);
        disableVisible = (!TextUtils.isEmpty(vvalue) && FormulaUtils.evalFormula(parent, vvalue));
        // The value is captured twice: as the raw string and as the object from get, so callers
        // can use either form.
        setValue(parent.GetRawStringField(PropName));
        setOriginalValue(parent.get(PropName));
    }

    /**
     * Uses the property name from the PropData and delegates to the collection constructor with
     * the same row flag.
     */
    public XoneCSSTextBox(IXoneCollection parent, PropData FieldsPropData, int mask, boolean includeMoreThanOneRow) throws Exception {

        this(parent, FieldsPropData.getPropName(), mask, includeMoreThanOneRow);
    }

    /**
     * Loads the same style attributes from a collection rather than an object. Unlike the object
     * constructor, it leaves nCornerRadius, BorderColor, BorderWidth, sBackgroundImage,
     * disableVisible, the value and the original value at their Java defaults: 0, null or false.
     */
    public XoneCSSTextBox(IXoneCollection parent, String PropName, int mask, boolean includeMoreThanOneRow) throws Exception {

        super(parent, PropName, mask);
        nMask = mask;
        // Mask 2 is the grid mask
        String sAttrPrefix = (nMask == 2) ? "grid-" : "";

        type = XoneCSS.getPropertyWithPrefix(parent, PropName, "type", sAttrPrefix);

        CharWidth = parent.getOwnerApp().isCharWidthCompatibility();

        bLabelBox = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "labelbox", sAttrPrefix), true);
        sLabelForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "forecolor"), "#FF000000");
        sLabelBGcolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(parent, PropName, "bgcolor", sAttrPrefix), "#00000000");

        bLabelFontBold = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "labelfont-bold", "fontbold"), false);
        bLabelFontUnderline = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "labelfont-underline", "fontunderline"), false);
        bLabelFontItalic = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "labelfont-italic", "fontitalic"), false);
        LabelFontName = XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "labelfont-name", "fontname");
        bLabelShadow = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "labelshadow", sAttrPrefix), false);
        nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "labelfontsize", "fontsize"), "8");
        LabelAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "label-align", "align"), "left");
        LabelWrap = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "label-wrap", sAttrPrefix), false);
        lines = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(parent, PropName, "lines", sAttrPrefix), "0");
        nLabelLeft = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "label-left"), "0");
        nLabelTop = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "label-top"), "0");

        fixedLines = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "fixed-lines", sAttrPrefix), false);
        autoFontsize = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "auto-fontsize", sAttrPrefix), false);

        setLabel(SafePropertyTitle(parent, PropName));

        // Because this.nMask and nMask are the same field, the inner check reduces to the
        // grid-header flag. Example: includeMoreThanOneRow false, mask 2 and grid-header true give
        // width 0; includeMoreThanOneRow true always reads labelwidth.
        if ((includeMoreThanOneRow == false) && (this.nMask == 2) && ((nMask != 2) || (StringUtils.ParseBoolValue(SafeFieldPropertyValue(parent, PropName, "grid-header"), false)))){

            sLabelWidth = "0";
            nLabelWidth = 0;
        } else {
            sLabelWidth = XoneCSS.getPropertyWithPrefix(parent, PropName, "labelwidth", sAttrPrefix);
            nLabelWidth = XoneCSS.getIntegerValueFromMultiplesValues(sLabelWidth, "8");
        }

        ForceOnchange = StringUtils.ParseBoolValue( XoneCSS.getPropertyWithPrefix(parent, PropName, "forceonchange", sAttrPrefix), false);

        bTextBorder = StringUtils.ParseBoolValue( XoneCSS.getPropertyWithPrefix(parent, PropName, "text-border", sAttrPrefix), true);
        bTextBorderLeft = StringUtils.ParseBoolValue( XoneCSS.getPropertyWithPrefix(parent, PropName, "text-border-left", sAttrPrefix), true);
        bTextBorderTop = StringUtils.ParseBoolValue( XoneCSS.getPropertyWithPrefix(parent, PropName, "text-border-top", sAttrPrefix), true) ;
        bTextBorderRight = StringUtils.ParseBoolValue( XoneCSS.getPropertyWithPrefix(parent, PropName, "text-border-right", sAttrPrefix), true);
        bTextBorderBottom = StringUtils.ParseBoolValue( XoneCSS.getPropertyWithPrefix(parent, PropName, "text-border-bottom", sAttrPrefix), true) ;

        sTextForecolorEnable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "text-forecolor", "text-forecolor", "forecolor"), "#000000");
        sTextForecolorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "text-forecolor-disabled", "text-forecolor", "forecolor"), "#000000");
        sTextForecolorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "text-forecolor-focus", "text-forecolor", "forecolor"), "#FF0000FF");

        // As in the object constructor, the enabled background is computed first because the
        // disabled and focused values below take it as a candidate.
        sTextBGColorEnable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "text-bgcolor", "bgcolor", sAttrPrefix), "#00000000");
        sTextBGColorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(parent, PropName, "text-bgcolor-disabled", sAttrPrefix), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(parent, PropName, "bgcolor", sAttrPrefix), "#00000000");
        sTextBGColorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(parent, PropName, "text-bgcolor-focus", sAttrPrefix), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(parent, PropName, "bgcolor", sAttrPrefix), (sAttrPrefix.length() > 0) ? "#00000000" : "#AAE6E6FA");

        bTextFontBold = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "textfont-bold", "fontbold"),"false");
        bTextFontUnderline= XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "textfont-underline", "fontunderline"),"false");
        bTextFontItalic = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "textfont-italic", "fontitalic"),"false");
        TextFontName = XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "textfont-name", "fontname");

        bTextShadow = StringUtils.ParseBoolValue( XoneCSS.getPropertyWithPrefix(parent, PropName, "labelshadow", sAttrPrefix), false);
        nTextFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "textfont-size", "textfontsize", "text-font-size", "fontsize"), "8");

        nTextFieldSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "text-fieldsize", "fieldsize"), "12");
        nTextGridFieldSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(parent, PropName, "fieldsize", sAttrPrefix), "12");

        TextAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "text-align", "align"), "");
        Tooltip = XoneCSS.getPropertyWithPrefix(parent, PropName, "tooltip", sAttrPrefix);
        TooltipForecolor = XoneCSS.getPropertyWithPrefix(parent, PropName, "tooltip-forecolor", sAttrPrefix);

        // Must stay after the background colour reads so that backstyle "0" replaces them with
        // "#00000000".
        String sBackstyle = SafeFieldPropertyValue(parent, PropName, "backstyle");
        if ("0".equals(sBackstyle)) {

            bTextBorder = false;
            bLabelBox = false;

            sTextBGColorEnable = "#00000000";
            sTextBGColorDisable = "#00000000";
            sTextBGColorFocus = "#00000000";
        }

        // Margins are parsed to doubles with a default of 0.0; paddings below stay raw strings.
        lMargin =  Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "lmargin", sAttrPrefix), 0.0);
        tMargin =  Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "tmargin", sAttrPrefix), 0.0);
        rMargin =  Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "rmargin", sAttrPrefix), 0.0);
        bMargin =  Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "bmargin", sAttrPrefix), 0.0);

        lPadding = XoneCSS.getPropertyWithPrefix(parent, PropName, "lpadding", sAttrPrefix);
        tPadding = XoneCSS.getPropertyWithPrefix(parent, PropName, "tpadding", sAttrPrefix);
        rPadding = XoneCSS.getPropertyWithPrefix(parent, PropName, "rpadding", sAttrPrefix);
        bPadding = XoneCSS.getPropertyWithPrefix(parent, PropName, "bpadding", sAttrPrefix);

        sWidth = XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "width");
        sHeight = XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "height");

        sInputType = XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "input-type");

    }

    /**
     * Builds an instance from plain strings through the base class only. Every field of this class
     * keeps its Java default (null, 0 or false) until loadCssTextBox fills it.
     */
    public XoneCSSTextBox(String parent, String PropName, String Type, int mask) {

        super(parent, PropName, Type, mask);
    }

    /**
     * Reloads the style fields from an object, using the PropName and Mask held by the base class
     * instead of parameters. It leaves CharWidth, nCornerRadius, BorderColor, BorderWidth and
     * sBackgroundImage untouched, and otherwise follows the same order rules as the object
     * constructor. Lookup and formula failures propagate as Exception.
     */
    public void loadCssTextBox(IXoneObject parent) throws Exception {

        String PropName = this.PropName;
        // Copies the base class Mask into nMask so that the prefix choice below matches the mask
        // given at construction.
        this.nMask = this.Mask;
        // Mask 2 is the grid mask
        String sAttrPrefix = (nMask == 2) ? "grid-" : "";

        type = XoneCSS.getPropertyWithPrefix(parent, PropName, "type", sAttrPrefix);

        bLabelBox = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "labelbox", sAttrPrefix), true);
        sLabelForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "forecolor"), "#FF000000");
        sLabelBGcolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(parent, PropName, "bgcolor", sAttrPrefix), "#00000000");

        bLabelFontBold = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "labelfont-bold", "fontbold"), false);
        bLabelFontUnderline = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "labelfont-underline", "fontunderline"), false);
        bLabelFontItalic = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "labelfont-italic", "fontitalic"), false);
        LabelFontName = XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "labelfont-name", "fontname");
        bLabelShadow = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "labelshadow", sAttrPrefix), false);
        nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "labelfontsize", "fontsize"), "8");
        LabelAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "label-align", "align"), "left");
        LabelWrap = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "label-wrap", sAttrPrefix), false);
        lines = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(parent, PropName, "lines", sAttrPrefix), "0");
        nLabelLeft = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "label-left"), "0");
        nLabelTop = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "label-top"), "0");

        fixedLines = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "fixed-lines", sAttrPrefix), false);
        autoFontsize = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "auto-fontsize", sAttrPrefix), false);

        // With nMask equal to 2, the inner (nMask != 2) is false, so the width is zeroed only for
        // a grid header. Example: mask 2 with grid-header "true" gives 0, and mask 0 reads
        // labelwidth with a default of 8.
        if ((this.nMask == 2) && ((nMask != 2) || (StringUtils.ParseBoolValue(SafeFieldPropertyValue(parent, PropName, "grid-header"), false)))){

            sLabelWidth = "0";
            nLabelWidth = 0;
        } else {
            sLabelWidth = XoneCSS.getPropertyWithPrefix(parent, PropName, "labelwidth", sAttrPrefix);
            nLabelWidth = XoneCSS.getIntegerValueFromMultiplesValues(sLabelWidth, "8") ;
        }

        // Here the label is set after the label width; neither step reads the other, so their
        // order does not matter.
        setLabel(SafePropertyTitle(parent, PropName));

        ForceOnchange = StringUtils.ParseBoolValue( XoneCSS.getPropertyWithPrefix(parent, PropName, "forceonchange", sAttrPrefix), false);

        bTextBorder = StringUtils.ParseBoolValue( XoneCSS.getPropertyWithPrefix(parent, PropName, "text-border", sAttrPrefix), true);
        bTextBorderLeft = StringUtils.ParseBoolValue( XoneCSS.getPropertyWithPrefix(parent, PropName, "text-border-left", sAttrPrefix), true);
        bTextBorderTop = StringUtils.ParseBoolValue( XoneCSS.getPropertyWithPrefix(parent, PropName, "text-border-top", sAttrPrefix), true) ;
        bTextBorderRight = StringUtils.ParseBoolValue( XoneCSS.getPropertyWithPrefix(parent, PropName, "text-border-right", sAttrPrefix), true);
        bTextBorderBottom = StringUtils.ParseBoolValue( XoneCSS.getPropertyWithPrefix(parent, PropName, "text-border-bottom", sAttrPrefix), true) ;

        sTextForecolorEnable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "text-forecolor", "text-forecolor", "forecolor"), "#000000");
        sTextForecolorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "text-forecolor-disabled", "text-forecolor", "forecolor"), "#000000");
        sTextForecolorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "text-forecolor-focus", "text-forecolor", "forecolor"), "#FF0000FF");

        // Enabled background first, because the disabled and focused values take it as a
        // candidate.
        sTextBGColorEnable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "text-bgcolor", "bgcolor", sAttrPrefix), "#00000000");
        sTextBGColorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(parent, PropName, "text-bgcolor-disabled", sAttrPrefix), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(parent, PropName, "bgcolor", sAttrPrefix), "#00000000");
        sTextBGColorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(parent, PropName, "text-bgcolor-focus", sAttrPrefix), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(parent, PropName, "bgcolor", sAttrPrefix), (sAttrPrefix.length() > 0) ? "#00000000" : "#AAE6E6FA");

        bTextFontBold = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "textfont-bold", "fontbold"),"false");
        bTextFontUnderline= XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "textfont-underline", "fontunderline"),"false");
        bTextFontItalic = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "textfont-italic", "fontitalic"),"false");
        TextFontName = XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "textfont-name", "fontname");

        bTextShadow = StringUtils.ParseBoolValue( XoneCSS.getPropertyWithPrefix(parent, PropName, "labelshadow", sAttrPrefix), false);
        nTextFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "textfont-size", "textfontsize", "text-font-size", "fontsize"), "8");

        nTextFieldSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "text-fieldsize", "fieldsize"), "12");
        nTextGridFieldSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(parent, PropName, "fieldsize", sAttrPrefix), "12");

        TextAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "text-align", "align"), "");

        Tooltip = XoneCSS.getPropertyWithPrefix(parent, PropName, "tooltip", sAttrPrefix);
        TooltipForecolor = XoneCSS.getPropertyWithPrefix(parent, PropName, "tooltip-forecolor", sAttrPrefix);

        // Placed after the colour reads so that a backstyle of "0" wins over any configured
        // background.
        String sBackstyle = SafeFieldPropertyValue(parent, PropName, "backstyle");
        if ("0".equals(sBackstyle)) {

            bTextBorder = false;
            bLabelBox = false;

            sTextBGColorEnable = "#00000000";
            sTextBGColorDisable = "#00000000";
            sTextBGColorFocus = "#00000000";
        }

        lMargin =  Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "lmargin", sAttrPrefix), 0.0);
        tMargin =  Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "tmargin", sAttrPrefix), 0.0);
        rMargin =  Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "rmargin", sAttrPrefix), 0.0);
        bMargin =  Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "bmargin", sAttrPrefix), 0.0);

        lPadding = XoneCSS.getPropertyWithPrefix(parent, PropName, "lpadding", sAttrPrefix);
        tPadding = XoneCSS.getPropertyWithPrefix(parent, PropName, "tpadding", sAttrPrefix);
        rPadding = XoneCSS.getPropertyWithPrefix(parent, PropName, "rpadding", sAttrPrefix);
        bPadding = XoneCSS.getPropertyWithPrefix(parent, PropName, "bpadding", sAttrPrefix);

        sWidth = XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "width");
        sHeight = XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "height");

        sInputType = XoneCSS.getStringValueFromObjectAttrs(parent, PropName, sAttrPrefix, "input-type");
        // Reads disablevisible through SafeFieldPropertyValue instead of calling
        // FieldPropertyValue directly as the object constructor does; the formula is evaluated
        // only when the text is non-empty.
        String vvalue =  SafeFieldPropertyValue(parent, PropName, "disablevisible", true);
        disableVisible = (!TextUtils.isEmpty(vvalue) && FormulaUtils.evalFormula(parent, vvalue));
        // Refreshes both value forms, so a reload also picks up the field's current data.
        setValue(parent.GetRawStringField(PropName));
        setOriginalValue(parent.get(PropName));
    }

    /**
     * Plain setter; the constructors and loadCssTextBox fill it from GetRawStringField.
     */
    public void setValue(String value) {
        sValue = value;
    }

    public String getValue() {
        return sValue;
    }

    /**
     * Plain setter; filled from SafePropertyTitle during loading.
     */
    public void setLabel(String value) {
        sLabel = value;
    }

    public String getLabel() {
        return sLabel;
    }

    /**
     * Stores the object returned by parent.get without converting it.
     */
    public void setOriginalValue(Object originalValue) {
        this.originalValue = originalValue;
    }

    public Object getOriginalValue() {
        return this.originalValue;
    }

    /**
     * Refreshes only the fields tied to one changed attribute, using the prefix the caller
     * supplies. It picks a branch by the attribute's suffix in a fixed order, so the first
     * matching branch wins and later branches are not tried.
     */
    @Override
    public void updateAttribute(IXoneObject parent, String PropName, String attribute, String attrPrefix) throws Exception {

        // A null or empty attribute name leaves every field unchanged.
        if (TextUtils.isEmpty(attribute)) {
            return;
        }

        // Matching is by suffix. For example, "grid-labelbox" and "labelbox" both land here, and
        // "text-forecolor" reaches the forecolor branch below, which refreshes all four colours.
        if (attribute.endsWith("labelbox")) {

            bLabelBox = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "labelbox", attrPrefix), true);
        } else if (attribute.endsWith("forecolor")) {

            // add labelforecolor
            sLabelForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "forecolor"), "#FF000000");;
            // A change to any key ending in forecolor re-reads the label colour and all three text
            // colour states, since each can fall back to the shared forecolor key.
            sTextForecolorEnable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "text-forecolor", "forecolor"), "#000000");
            sTextForecolorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "text-forecolor-disabled", "text-forecolor", "forecolor"), "#000000");
            sTextForecolorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "text-forecolor-focus", "text-forecolor", "forecolor"), "#FF0000FF");

        } else if (attribute.endsWith("bgcolor")) {

            // add labelbgcolor
            sLabelBGcolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(parent, PropName, "bgcolor", attrPrefix), "#00000000");
            // The enabled background is re-read before the disabled and focused ones, which take
            // it as a candidate; the focus default again depends on whether attrPrefix is empty.
            sTextBGColorEnable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "text-bgcolor", "bgcolor", attrPrefix), "#00000000");
            sTextBGColorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(parent, PropName, "text-bgcolor-disabled", attrPrefix), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(parent, PropName, "bgcolor", attrPrefix), "#00000000");
            sTextBGColorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(parent, PropName, "text-bgcolor-focus", attrPrefix), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(parent, PropName, "bgcolor", attrPrefix), (attrPrefix.length() > 0) ? "#00000000" : "#AAE6E6FA");

        } else if (attribute.endsWith("fontbold")) {

            // add labelfontbold
            bLabelFontBold = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "labelfont-bold", "fontbold"), false);
            // add textfontbold
            bTextFontBold = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "textfont-bold", "fontbold"), "false");

            // Besides the two bold flags, this branch also re-reads bLabelFontUnderline, so a
            // fontbold change refreshes the label underline too.
            bLabelFontUnderline = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "labelfont-underline", "fontunderline"), false);
        } else if (attribute.endsWith("fontunderline")) {
            // add labelfontunderline
            bLabelFontUnderline = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "labelfont-underline", "fontunderline"), false);
            // add textfontunderline
            bTextFontUnderline = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "textfont-underline", "fontunderline"), "false");
        } else if (attribute.endsWith("fontitalic")) {
            // add labelfontitalic
            bLabelFontItalic = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "labelfont-italic", "fontitalic"), false);
            // add textfontitalic
            bTextFontItalic = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "textfont-italic", "fontitalic"), "false");
        } else if (attribute.endsWith("fontname")) {
            // add labelfontname
            LabelFontName = XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "labelfont-name", "fontname");
            // add textfontname
            TextFontName = XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "textfont-name", "fontname");
        } else if (attribute.endsWith("fontsize")) {
            // add labelfontsize
            nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "labelfontsize", "fontsize"), "8");
            // add textfontsize
            nTextFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "textfont-size", "textfontsize", "text-font-size", "fontsize"), "8");
        } else if (attribute.endsWith("align")) {
            // add labelalign
            LabelAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "label-align", "align"), "left");
            // add textalign
            TextAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "text-align", "align"), "");

        } else if (attribute.endsWith("text-forecolor-disabled")) {
            // add textforecolor-disabled
            sTextForecolorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "text-forecolor-disabled", "text-forecolor", "forecolor"), "#000000");
        } else if (attribute.endsWith("text-forecolor-focus")) {
            // add textforecolor-focus
            sTextForecolorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "text-forecolor-focus", "text-forecolor", "forecolor"), "#FF0000FF");
        } else if (attribute.endsWith("text-bgcolor-disabled")) {
            // add textbgcolor-disabled
            sTextBGColorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(parent, PropName, "text-bgcolor-disabled", attrPrefix), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(parent, PropName, "bgcolor", attrPrefix), "#00000000");
        } else if (attribute.endsWith("text-bgcolor-focus")) {
            // add textbgcolor-focus
            sTextBGColorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(parent, PropName, "text-bgcolor-focus", attrPrefix), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(parent, PropName, "bgcolor", attrPrefix), (attrPrefix.length() > 0) ? "#00000000" : "#AAE6E6FA");
        } else if (attribute.endsWith("text-fieldsize")||attribute.endsWith("fieldsize")){
            //add textfieldsize
            nTextFieldSize=XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "text-fieldsize", "fieldsize"), "12");
        } else if (attribute.equals("width")) {
            // Width, height and tooltip match only by exact name, so a prefixed name such as
            // "grid-width" matches none of these branches. Any attribute that reaches the end
            // without a match is ignored.
            sWidth = XoneCSS.getPropertyWithPrefix(parent, PropName, "width", attrPrefix);
        } else if (attribute.equals("height")) {
            sHeight = XoneCSS.getPropertyWithPrefix(parent, PropName, "height", attrPrefix);
        }  else if (attribute.equals("tooltip")) {
            Tooltip = XoneCSS.getPropertyWithPrefix(parent, PropName, "tooltip", attrPrefix);
        }
    }
    
    /**
     * Grid version of updateAttribute. It always uses the "grid-" prefix, and after refreshing the
     * fields it writes each recomputed value into the given attributes map under PropName, with
     * keys chosen per branch.
     */
    @Override
    public void updateGridAttribute(MapEvaluatedAttributes attributes, IXoneObject parent, String PropName, String attribute) throws Exception {

        // The prefix is fixed because this method serves grid cells only; callers cannot choose
        // another.
        String attrPrefix = "grid-";

        // A null or empty attribute name returns before the attributes map is touched.
        if (TextUtils.isEmpty(attribute)) {
            return;
        }

        if (attribute.endsWith("labelbox")) {

            bLabelBox = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(parent, PropName, "labelbox", attrPrefix), true);
            // The parsed boolean is stored in the map, not the raw attribute text.
            attributes.addAttribute(PropName, "labelbox", bLabelBox);
        } else if (attribute.endsWith("forecolor")) {

            // add labelforecolor
            sLabelForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "forecolor"), "#FF000000");;
            // Recomputes all four colours that can fall back to the shared forecolor key, then
            // writes each one to the map.
            sTextForecolorEnable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "text-forecolor", "forecolor"), "#000000");
            sTextForecolorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "text-forecolor-disabled", "text-forecolor", "forecolor"), "#000000");
            sTextForecolorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "text-forecolor-focus", "text-forecolor", "forecolor"), "#FF0000FF");

            // Map keys name the source attribute. The label colour goes under "forecolor" and the
            // text states go under their text-forecolor keys.
            attributes.addAttribute(PropName, "forecolor", sLabelForecolor);
            attributes.addAttribute(PropName, "text-forecolor", sTextForecolorEnable);
            attributes.addAttribute(PropName, "text-forecolor-disabled", sTextForecolorDisable);
            attributes.addAttribute(PropName, "text-forecolor-focus", sTextForecolorFocus);

        } else if (attribute.endsWith("bgcolor")) {

            // add labelbgcolor
            sLabelBGcolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(parent, PropName, "bgcolor", attrPrefix), "#00000000");
            sTextBGColorEnable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "text-bgcolor", "bgcolor", attrPrefix), "#00000000");
            sTextBGColorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(parent, PropName, "text-bgcolor-disabled", attrPrefix), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(parent, PropName, "bgcolor", attrPrefix), "#00000000");
            // The last candidate is always "#00000000", which is what the constructors choose
            // whenever the prefix is "grid-".
            sTextBGColorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(parent, PropName, "text-bgcolor-focus", attrPrefix), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(parent, PropName, "bgcolor", attrPrefix), "#00000000");

            // All four backgrounds are written to the map, even when only one of them changed.
            attributes.addAttribute(PropName, "bgcolor", sLabelBGcolor);
            attributes.addAttribute(PropName, "text-bgcolor", sTextBGColorEnable);
            attributes.addAttribute(PropName, "text-bgcolor-disabled", sTextBGColorDisable);
            attributes.addAttribute(PropName, "text-bgcolor-focus", sTextBGColorFocus);

        } else if (attribute.endsWith("fontbold")) {

            // add labelfontbold
            bLabelFontBold = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "labelfont-bold", "fontbold"), false);
            // add textfontbold
            bTextFontBold = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "textfont-bold", "fontbold"), "false");

            // The label underline flag is re-read here but not written to the map in this branch;
            // only the two bold values are stored.
            bLabelFontUnderline = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "labelfont-underline", "fontunderline"), false);

            // The label bold value goes under "fontbold" and the text bold value under
            // "textfont-bold".
            attributes.addAttribute(PropName, "fontbold", bLabelFontBold);
            attributes.addAttribute(PropName, "textfont-bold", bTextFontBold);
        } else if (attribute.endsWith("fontunderline")) {
            // add labelfontunderline
            bLabelFontUnderline = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "labelfont-underline", "fontunderline"), false);
            // add textfontunderline
            bTextFontUnderline = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "textfont-underline", "fontunderline"), "false");

            // Both underline values are written to the map, the label flag under the shared key.
            attributes.addAttribute(PropName, "fontunderline", bLabelFontUnderline);
            attributes.addAttribute(PropName, "textfont-underline", bTextFontUnderline);
        } else if (attribute.endsWith("fontitalic")) {
            // add labelfontitalic
            bLabelFontItalic = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "labelfont-italic", "fontitalic"), false);
            // add textfontitalic
            bTextFontItalic = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "textfont-italic", "fontitalic"), "false");

            // Italic values are stored the same way as bold: the label flag under the shared key
            // and the text flag under its textfont key.
            attributes.addAttribute(PropName, "fontitalic", bLabelFontItalic);
            attributes.addAttribute(PropName, "textfont-italic", bTextFontItalic);
        } else if (attribute.endsWith("fontname")) {
            // add labelfontname
            LabelFontName = XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "labelfont-name", "fontname");
            // add textfontname
            TextFontName = XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "textfont-name", "fontname");

            // Font names may be null when neither key is set, and the null is written to the map
            // as it is.
            attributes.addAttribute(PropName, "fontname", LabelFontName);
            attributes.addAttribute(PropName, "textfont-name", TextFontName);
        } else if (attribute.endsWith("fontsize")) {
            // add labelfontsize
            nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "labelfontsize", "fontsize"), "8");
            // add textfontsize
            nTextFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "textfont-size", "textfontsize", "text-font-size", "fontsize"), "8");

            // Example: with only fontsize "12" set, both sizes become 12 and are stored under
            // "fontsize" and "textfont-size".
            attributes.addAttribute(PropName, "fontsize", nLabelFontSize);
            attributes.addAttribute(PropName, "textfont-size", nTextFontSize);

        } else if (attribute.endsWith("align")) {
            // add labelalign
            LabelAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "label-align", "align"), "left");
            // add textalign
            TextAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "text-align", "align"), "");

            // The label alignment is stored under "align" with a default of "left", and the text
            // alignment under "text-align" with a default of an empty string.
            attributes.addAttribute(PropName, "align", LabelAlign);
            attributes.addAttribute(PropName, "text-align", TextAlign);

        } else if (attribute.endsWith("text-forecolor-disabled")) {
            // add textforecolor-disabled
            sTextForecolorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "text-forecolor-disabled", "text-forecolor", "forecolor"), "#000000");

            // Only the disabled text colour is recomputed and stored.
            attributes.addAttribute(PropName, "text-forecolor-disabled", sTextForecolorDisable);
        } else if (attribute.endsWith("text-forecolor-focus")) {
            // add textforecolor-focus
            sTextForecolorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "text-forecolor-focus", "text-forecolor", "forecolor"), "#FF0000FF");

            // Only the focused text colour is recomputed and stored.
            attributes.addAttribute(PropName, "text-forecolor-focus", sTextForecolorFocus);

        } else if (attribute.endsWith("text-bgcolor-disabled")) {
            // add textbgcolor-disabled
            sTextBGColorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(parent, PropName, "text-bgcolor-disabled", attrPrefix), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(parent, PropName, "bgcolor", attrPrefix), "#00000000");

            // Uses the current sTextBGColorEnable as a candidate without re-reading it, so it
            // depends on the enabled colour already being up to date.
            attributes.addAttribute(PropName, "text-bgcolor-disabled", sTextBGColorDisable);
        } else if (attribute.endsWith("text-bgcolor-focus")) {
            // add textbgcolor-focus
            sTextBGColorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(parent, PropName, "text-bgcolor-focus", attrPrefix), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(parent, PropName, "bgcolor", attrPrefix), "#00000000");

            // Like the disabled case, this relies on the stored enabled background, and its last
            // candidate is always "#00000000".
            attributes.addAttribute(PropName, "text-bgcolor-focus", sTextBGColorFocus);

        } else if (attribute.endsWith("text-fieldsize")||attribute.endsWith("fieldsize")){
            //add textfieldsize
            nTextFieldSize=XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(parent, PropName, attrPrefix, "text-fieldsize", "fieldsize"), "12");

            // The text field size is stored under "fieldsize", whichever of the two key spellings
            // triggered the branch; nTextGridFieldSize is not refreshed here.
            attributes.addAttribute(PropName, "fieldsize", nTextFieldSize);

        } else if (attribute.equals("width")) {
            // Exact-name match, as in updateAttribute; the value is read with the "grid-" prefix
            // and stored under the plain "width" key.
            sWidth = XoneCSS.getPropertyWithPrefix(parent, PropName, "width", attrPrefix);
            attributes.addAttribute(PropName, "width", sWidth);
        } else if (attribute.equals("height")) {
            sHeight = XoneCSS.getPropertyWithPrefix(parent, PropName, "height", attrPrefix);
            attributes.addAttribute(PropName, "height", sHeight);
        }  else if (attribute.equals("tooltip")) {
            Tooltip = XoneCSS.getPropertyWithPrefix(parent, PropName, "tooltip", attrPrefix);
            // The tooltip is stored as the raw attribute text, which may be null.
            attributes.addAttribute(PropName, "tooltip", Tooltip);
        }
    }
  
}
