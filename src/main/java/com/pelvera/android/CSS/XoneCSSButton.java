/*
 * Reads the styling of a button-like property into public fields: colours, label font, alignment,
 * wrapping, border, margins, padding and size. Reads come either from a single data object or from
 * a collection. The object constructor uses a "grid-" attribute prefix only for mask 2, while the
 * collection constructor always uses that prefix. After construction, updateAttribute re-reads
 * just the group of fields whose attribute name matches a changed attribute. updateGridAttribute
 * does the same with the "grid-" prefix and also records the new value in a MapEvaluatedAttributes
 * under a short key.
 */
package com.pelvera.android.CSS;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.data.MapEvaluatedAttributes;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.properties.PropData;

import xone.interfaces.IUpdatableCssObject;
import xone.utils.StringUtils;

public class XoneCSSButton extends XoneCSSBaseObject implements IUpdatableCssObject {

    public String sForecolor;
    public String sForecolorDisabled;
    public String sForecolorPressed;

    public boolean bLabelFontBold = false;
    public boolean bLabelFontUnderline = false;
    public boolean bLabelFontItalic = false;

    public String LabelFontName;

    /**
     * The initial 8 is overwritten by every constructor, which resolves the size with its own
     * default of "8".
     */
    public int nLabelFontSize = 8;

    public boolean bLabelShadow;

    public int nLabelWidth;
    public String LabelAlign;
    public boolean LabelWrap = false;
    public String BorderColor;
    /**
     * Starts at 1, and both constructors resolve it again with a default of "1".
     */
    public int BorderWidth = 1;
    public int nLabelLeft = 0;

    /**
     * Margins are parsed as doubles and default to 0.0 when missing or unparsable by
     * Utils.getDoubleValue.
     */
    public double lMargin = 0;
    public double tMargin = 0;
    public double rMargin = 0;
    public double bMargin = 0;

    /**
     * Paddings keep the raw attribute strings and are not parsed here.
     */
    public String lPadding;
    public String tPadding;
    public String rPadding;
    public String bPadding;

    public String sWidth = null;
    public String sHeight = null;

    /**
     * Set only by the object constructor; the collection constructor leaves it at 0.
     */
    private int nMask;

    /**
     * Delegates using the property name held by the layout's PropData, so xdl and its PropData
     * must be non-null.
     */
    public XoneCSSButton(IXoneObject obj, XoneDataLayout xdl, int mask) throws Exception {
        this(obj, xdl.getPropData().getPropName(), mask);
    }

    /**
     * Delegates using the PropData's property name; pd must be non-null.
     */
    public XoneCSSButton(IXoneObject obj, PropData pd, int mask) throws Exception {
        this(obj, pd.getPropName(), mask);
    }

    /**
     * The base constructor runs first, validating the name and filling the identity fields, before
     * the style attributes are read.
     */
    private XoneCSSButton(IXoneObject obj, String propName, int mask) throws Exception {
        super(obj, propName, mask);

        nMask = mask;

        // Mask 2 means a grid column
        String prefix = nMask == 2 ? "grid-" : "";

        // A missing forecolor falls back to "#FF000000".
        sForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "forecolor"), "#FF000000");
        // Disabled and pressed colours use the overload without an explicit fallback.
        sForecolorDisabled = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "forecolor-disabled"));
        sForecolorPressed = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "forecolor-pressed"));

        // Each lookup passes both the label-specific name and the generic font name. The result is
        // parsed as a boolean defaulting to false, so an absent or unparsable value leaves the
        // style off.
        bLabelFontBold = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "labelfont-bold", "fontbold"), false);
        bLabelFontUnderline = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "labelfont-underline", "fontunderline"), false);
        bLabelFontItalic = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "labelfont-italic", "fontitalic"), false);

        LabelFontName = XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "labelfont-name", "fontname");

        bLabelShadow = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(obj, propName, "labelshadow", prefix), false);

        // Size accepts "labelfontsize" or "fontsize" and falls back to "8".
        nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "labelfontsize", "fontsize"), "8");

        LabelAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "label-align", "align"), "center");
        LabelWrap = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(obj, propName, "label-wrap", prefix), false);

        // The border colour defaults to the already-resolved forecolor, so sForecolor must be
        // assigned before this line.
        BorderColor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "border-color"), sForecolor);

        BorderWidth = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "border-width"), "1");

        nLabelLeft = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "label-left"), "0");

        // A grid column (mask 2) flagged as a grid header gets no label width. For example, mask 2
        // with grid-header "true" yields 0; otherwise the width is read with a default of "8".
        if (nMask == 2 && StringUtils.ParseBoolValue(SafeFieldPropertyValue(obj, propName, "grid-header"), false))
            nLabelWidth = 0;
        else
            nLabelWidth = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(obj, propName, "labelwidth", prefix), "8");

        lMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(obj, propName, "lmargin", prefix), 0.0);
        tMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(obj, propName, "tmargin", prefix), 0.0);
        rMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(obj, propName, "rmargin", prefix), 0.0);
        bMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(obj, propName, "bmargin", prefix), 0.0);

        // Passes the mask-dependent prefix, so grid columns read the "grid-"-prefixed padding.
        lPadding = XoneCSS.getPropertyWithPrefix(obj, propName, "lpadding", prefix);
        tPadding = XoneCSS.getPropertyWithPrefix(obj, propName, "tpadding", prefix);
        rPadding = XoneCSS.getPropertyWithPrefix(obj, propName, "rpadding", prefix);
        bPadding = XoneCSS.getPropertyWithPrefix(obj, propName, "bpadding", prefix);

        // Width and height stay as strings, so units or special values reach the consumer
        // untouched.
        sWidth = XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "width");
        sHeight = XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "height");

    }

    /**
     * Always passes "grid-" as the prefix, whatever the mask. LabelFontName and nLabelLeft are not
     * read here and keep their initial null and 0.
     */
    public XoneCSSButton(IXoneCollection coll, String propName, int mask) throws Exception {

        super(coll, propName, mask);

        String prefix = "grid-";

        sForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(coll, propName, "forecolor", prefix), "#FF000000");
        // Here the disabled and pressed colours also fall back to "#FF000000".
        sForecolorDisabled = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(coll, propName, "forecolor-disabled", prefix), "#FF000000");
        sForecolorPressed = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(coll, propName, "forecolor-pressed", prefix), "#FF000000");

        // Font flags, shadow, margins and paddings are read straight from the collection by their
        // plain names, without the prefix.
        bLabelFontBold = StringUtils.ParseBoolValue(coll.FieldPropertyValue(propName, "labelfont-bold"), false);
        bLabelFontUnderline = StringUtils.ParseBoolValue(coll.FieldPropertyValue(propName, "labelfont-underline"), false);
        bLabelFontItalic = StringUtils.ParseBoolValue(coll.FieldPropertyValue(propName, "labelfont-italic"), false);

        bLabelShadow = StringUtils.ParseBoolValue(coll.FieldPropertyValue(propName, "labelshadow"), false);
        // The collection-specific lookup accepts "labelfontsize" or "fontsize", defaulting to "8".
        nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromCollectionAttrs(coll, propName, "labelfontsize", "fontsize"), "8");
        // The collection default label width is "12".
        nLabelWidth = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(coll, propName, "labelwidth", prefix), "12");

        LabelAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(coll, propName, prefix, "label-align", "align"), "center");
        LabelWrap = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(coll, propName, "label-wrap", prefix), false);

        // As in the object constructor, the border colour depends on sForecolor having been
        // resolved first.
        BorderColor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(coll, propName, prefix, "border-color"), sForecolor);
        BorderWidth = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(coll, propName, prefix, "border-width"), "1");

        lMargin = Utils.getDoubleValue(coll.FieldPropertyValue(propName, "lmargin"), 0.0);
        tMargin = Utils.getDoubleValue(coll.FieldPropertyValue(propName, "tmargin"), 0.0);
        rMargin = Utils.getDoubleValue(coll.FieldPropertyValue(propName, "rmargin"), 0.0);
        bMargin = Utils.getDoubleValue(coll.FieldPropertyValue(propName, "bmargin"), 0.0);

        lPadding = coll.FieldPropertyValue(propName, "lpadding");
        tPadding = coll.FieldPropertyValue(propName, "tpadding");
        rPadding = coll.FieldPropertyValue(propName, "rpadding");
        bPadding = coll.FieldPropertyValue(propName, "bpadding");

        sWidth = XoneCSS.getStringValueFromObjectAttrs(coll, propName, prefix, "width");
        sHeight = XoneCSS.getStringValueFromObjectAttrs(coll, propName, prefix, "height");

    }

    /**
     * Picks at most one branch by the suffix of the changed attribute name, and names matching no
     * suffix change nothing. For example, "labelfontsize" and "fontsize" both end in "fontsize",
     * and "label-align" reaches the align branch. The caller supplies the prefix, and each branch
     * re-reads the attribute through the same lookup the constructor used.
     */
    @Override
    public void updateAttribute(IXoneObject obj, String propName, String attrName, String prefix) throws Exception {
        if (TextUtils.isEmpty(attrName))
            return;

        if (attrName.endsWith("forecolor")) {

            sForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "forecolor"), "#FF000000");

        } else if (attrName.endsWith("forecolor-disabled")) {

            // The fallback here is "#FF000000", unlike the fallback-free construction-time read.
            sForecolorDisabled = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "forecolor-disabled"), "#FF000000");

        } else if (attrName.endsWith("forecolor-pressed")) {

            sForecolorPressed = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "forecolor-pressed"), "#FF000000");

        } else if (attrName.endsWith("fontbold")) {

            bLabelFontBold = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "labelfont-bold", "fontbold"), false);

        } else if (attrName.endsWith("fontunderline")) {

            bLabelFontUnderline = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "labelfont-underline", "fontunderline"), false);

        } else if (attrName.endsWith("fontitalic")) {

            bLabelFontItalic = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "labelfont-italic", "fontitalic"), false);

        } else if (attrName.endsWith("fontname")) {

            LabelFontName = XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "labelfont-name", "fontname");

        } else if (attrName.endsWith("fontsize")) {

            nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "labelfontsize", "fontsize"), "8");

        } else if (attrName.endsWith("align")) {

            // On update, a missing alignment falls back to "left".
            LabelAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "label-align", "align"), "left");

        }
    }

    /**
     * Works like updateAttribute with the prefix fixed to "grid-". After refreshing the field, it
     * stores the resolved value in the map under the property name and a short attribute key, so
     * readers of the map see the same value as the field.
     */
    @Override
    public void updateGridAttribute(MapEvaluatedAttributes map, IXoneObject obj, String propName, String attrName) throws Exception {
        if (TextUtils.isEmpty(attrName))
            return;

        String prefix = "grid-";

        if (attrName.endsWith("forecolor")) {

            sForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "forecolor"), "#FF000000");
            // The map key is always the short name, whichever prefixed or label-specific attribute
            // triggered the branch.
            map.addAttribute(propName, "forecolor", sForecolor);

        } else if (attrName.endsWith("forecolor-disabled")) {

            sForecolorDisabled = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "forecolor-disabled"), "#FF000000");
            map.addAttribute(propName, "forecolor-disabled", sForecolorDisabled);

        } else if (attrName.endsWith("forecolor-pressed")) {

            sForecolorPressed = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "forecolor-pressed"), "#FF000000");
            map.addAttribute(propName, "forecolor-pressed", sForecolorPressed);

        } else if (attrName.endsWith("fontbold")) {

            bLabelFontBold = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "labelfont-bold", "fontbold"), false);
            // Booleans and the font size are passed as their typed values rather than strings.
            map.addAttribute(propName, "fontbold", bLabelFontBold);

        } else if (attrName.endsWith("fontunderline")) {

            bLabelFontUnderline = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "labelfont-underline", "fontunderline"), false);
            map.addAttribute(propName, "fontunderline", bLabelFontUnderline);

        } else if (attrName.endsWith("fontitalic")) {

            bLabelFontItalic = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "labelfont-italic", "fontitalic"), false);
            map.addAttribute(propName, "fontitalic", bLabelFontItalic);

        } else if (attrName.endsWith("fontname")) {

            LabelFontName = XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "labelfont-name", "fontname");
            map.addAttribute(propName, "fontname", LabelFontName);

        } else if (attrName.endsWith("fontsize")) {

            nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "labelfontsize", "fontsize"), "8");
            map.addAttribute(propName, "fontsize", nLabelFontSize);

        } else if (attrName.endsWith("align")) {

            // As in updateAttribute, a missing alignment falls back to "left" before it is stored
            // in the map.
            LabelAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(obj, propName, prefix, "label-align", "align"), "left");
            map.addAttribute(propName, "align", LabelAlign);

        }
    }
}
