package com.pelvera.android.CSS;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvera.android.framework.views.SpinnerWrapper;
import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneDataCommon;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import xone.interfaces.IUpdatableCssObject;
import xone.utils.StringUtils;

/**
 * Static helpers that read style attributes from the data model and apply them to views.
 */
public final class XoneCSS {

	/**
	 * Loaded custom fonts, keyed by their absolute file path.
	 */
	private static final ConcurrentHashMap<String, Typeface> mapTypefaces = new ConcurrentHashMap<>();

	private XoneCSS() {
	}

	/**
	 * Reads attribute sAttr of property sPropName. With a prefix ("grid-", or a media query) the
	 * prefixed attribute wins; when it is empty, the plain attribute is read.
	 */
	public static String getPropertyWithPrefix(IXoneDataCommon obj, String sPropName, String sAttr, String sPrefix) {
		if (obj == null)
			return null;
		try {
			if (!TextUtils.isEmpty(sPrefix)) {
				String sValue = obj.FieldPropertyValue(sPropName, sPrefix + sAttr);
				if (!TextUtils.isEmpty(sValue))
					return sValue;
			}
			return obj.FieldPropertyValue(sPropName, sAttr);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Node variant: reads sAttr of the node sNodeType named sNodeName (for example a frame).
	 */
	public static String getPropertyWithPrefix(IXoneDataCommon obj, String sNodeType, String sNodeName, String sAttr, String sPrefix) {
		if (obj == null)
			return null;
		try {
			if (!TextUtils.isEmpty(sPrefix)) {
				String sValue = obj.NodePropertyValue(sNodeType, sNodeName, sPrefix + sAttr);
				if (!TextUtils.isEmpty(sValue))
					return sValue;
			}
			return obj.NodePropertyValue(sNodeType, sNodeName, sAttr);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Tries every attribute name in order and returns the first non-empty value, or "".
	 */
	public static String getStringValueFromObjectAttrs(IXoneObject obj, String sPropName, String sPrefix, String... attrs) {
		for (String sAttr : attrs) {
			if (TextUtils.isEmpty(sAttr))
				continue;
			String sValue = getPropertyWithPrefix(obj, sPropName, sAttr, sPrefix);
			if (!TextUtils.isEmpty(sValue))
				return sValue;
		}
		return "";
	}

	public static String getStringValueFromObjectAttrs(IXoneCollection coll, String sPropName, String sPrefix, String... attrs) {
		for (String sAttr : attrs) {
			if (TextUtils.isEmpty(sAttr))
				continue;
			String sValue = getPropertyWithPrefix(coll, sPropName, sAttr, sPrefix);
			if (!TextUtils.isEmpty(sValue))
				return sValue;
		}
		return "";
	}

	public static String getStringValueFromCollectionAttrs(IXoneCollection coll, String sPropName, String... attrs) {
		return getStringValueFromObjectAttrs(coll, sPropName, "", attrs);
	}

	/**
	 * First non-empty value; the last one is normally the default.
	 */
	public static String getStringValueFromMultiplesValues(String... values) {
		for (String sValue : values) {
			if (!TextUtils.isEmpty(sValue))
				return sValue;
		}
		return "";
	}

	/**
	 * First value that parses as a number (decimals are truncated), or 0.
	 */
	public static int getIntegerValueFromMultiplesValues(String... values) {
		for (String sValue : values) {
			if (TextUtils.isEmpty(sValue))
				continue;
			String sTrim = sValue.trim();
			try {
				return Integer.parseInt(sTrim);
			} catch (NumberFormatException e) {
				try {
					return (int) Double.parseDouble(sTrim.replace(',', '.'));
				} catch (NumberFormatException ignored) {
				}
			}
		}
		return 0;
	}

	/**
	 * First non-empty value read as a boolean.
	 */
	public static boolean getBooleanValueFromMultiplesValues(String... values) {
		for (String sValue : values) {
			if (!TextUtils.isEmpty(sValue))
				return StringUtils.ParseBoolValue(sValue, false);
		}
		return false;
	}

	public static int getIntFromBool(boolean bValue) {
		return bValue ? 1 : 0;
	}

	/**
	 * Evaluates again the attributes the collection marks as evaluated ("cssName:attrName")
	 * that belong to sName.
	 */
	public static void fillEvaluatedProps(IXoneObject obj, IUpdatableCssObject cssItem, String sName) throws Exception {
		if (obj == null || cssItem == null || obj.getOwnerCollection() == null)
			return;
		CopyOnWriteArraySet<String> lstAttributes = obj.getOwnerCollection().getEvaluatedAttributes();
		if (lstAttributes == null)
			return;
		for (String sWildcard : lstAttributes) {
			int nTwoPlace = sWildcard.indexOf(':');
			if (nTwoPlace < 0)
				continue;
			String sCssName = sWildcard.substring(0, nTwoPlace);
			if (!sCssName.equals(sName))
				continue;
			cssItem.updateAttribute(obj, sName, sWildcard.substring(nTwoPlace + 1), "");
		}
	}

	public static float getFontSize(Context context, int nSize) {
		return getFontSize(context, nSize, false);
	}

	/**
	 * Font size in pixels. With bScale the user's font scale is applied (sp), otherwise dp.
	 */
	public static float getFontSize(Context context, int nSize, boolean bScale) {
		return TypedValue.applyDimension(bScale ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_DIP, nSize, context.getResources().getDisplayMetrics());
	}

	public static void setFontSize(TextView textView, int nSize, boolean bScale) {
		if (textView == null || nSize <= 0)
			return;
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFontSize(textView.getContext(), nSize, bScale));
	}

	/**
	 * Loads a font file from the application folder. Null when the name is empty or the file does
	 * not exist.
	 */
	public static Typeface loadCustomTypeFace(String sAppName, String sExecutionPath, String sFontName) {
		if (TextUtils.isEmpty(sFontName))
			return null;
		File fFont = new File(sFontName);
		if (!fFont.isAbsolute()) {
			fFont = new File(sExecutionPath, sFontName);
			if (!fFont.exists() && !TextUtils.isEmpty(sAppName))
				fFont = new File(new File(sExecutionPath, sAppName), sFontName);
		}
		if (!fFont.isFile()) {
			if (!sFontName.contains(".")) {
				Typeface tf = loadCustomTypeFace(sAppName, sExecutionPath, sFontName + ".ttf");
				if (tf != null)
					return tf;
			}
			return null;
		}
		String sKey = fFont.getAbsolutePath();
		Typeface typeface = mapTypefaces.get(sKey);
		if (typeface == null) {
			try {
				typeface = Typeface.createFromFile(fFont);
				mapTypefaces.put(sKey, typeface);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return typeface;
	}

	/**
	 * Width in pixels of nFieldSize "M" characters in the view's font.
	 */
	public static int getEmsWidth(TextView textView, int nFieldSize) {
		Paint paint = textView.getPaint();
		return (int) Math.ceil(paint.measureText("M") * nFieldSize);
	}

	/**
	 * Maps an input-type attribute to an InputType value; null when not recognised.
	 */
	public static Integer getInputTypeValue(String sInputType) {
		if (TextUtils.isEmpty(sInputType))
			return null;
		switch (sInputType.trim().toLowerCase()) {
			case "text":
				return InputType.TYPE_CLASS_TEXT;
			case "textmultiline":
			case "multiline":
				return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			case "number":
			case "numeric":
			case "integer":
				return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
			case "decimal":
				return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
			case "phone":
				return InputType.TYPE_CLASS_PHONE;
			case "email":
				return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			case "password":
				return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			case "numberpassword":
				return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
			case "uri":
			case "url":
				return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
			case "date":
				return InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
			case "time":
				return InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME;
			case "datetime":
				return InputType.TYPE_CLASS_DATETIME;
			case "capcharacters":
				return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
			case "capwords":
				return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
			case "capsentences":
				return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
			case "none":
				return InputType.TYPE_NULL;
			default:
				return null;
		}
	}

	public static boolean doesNotHaveBackgroundImage(XoneCSSButtonV3 cssItem) {
		return cssItem == null || (TextUtils.isEmpty(cssItem.sImage) && TextUtils.isEmpty(cssItem.sImageDisabled) && TextUtils.isEmpty(cssItem.sImageSelected));
	}

	private static int safeColor(String sColor, int nDefault) {
		if (TextUtils.isEmpty(sColor) || sColor.startsWith("##"))
			return nDefault;
		try {
			return Color.parseColor(sColor.trim());
		} catch (Exception e) {
			return nDefault;
		}
	}

	private static String evaluated(Hashtable<String, Object> attrs, String sPropName, String sAttr, String sValue) {
		if (attrs == null)
			return sValue;
		Object value = attrs.get(sPropName + ":" + sAttr);
		if (value == null)
			value = attrs.get(sAttr);
		return value == null ? sValue : value.toString();
	}

	private static int gravityFromAlign(String sAlign, int nDefault) {
		if (TextUtils.isEmpty(sAlign))
			return nDefault;
		switch (sAlign.trim().toLowerCase()) {
			case "left":
				return Gravity.START | Gravity.CENTER_VERTICAL;
			case "right":
				return Gravity.END | Gravity.CENTER_VERTICAL;
			case "center":
				return Gravity.CENTER;
			case "top":
				return Gravity.TOP | Gravity.START;
			case "bottom":
				return Gravity.BOTTOM | Gravity.START;
			default:
				return nDefault;
		}
	}

	private static void applyFont(TextView textView, boolean bBold, boolean bItalic, boolean bUnderline, Typeface custom) {
		int nStyle = (bBold ? Typeface.BOLD : 0) | (bItalic ? Typeface.ITALIC : 0);
		if (custom != null)
			textView.setTypeface(custom, nStyle);
		else
			textView.setTypeface(textView.getTypeface(), nStyle);
		if (bUnderline)
			textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		else
			textView.setPaintFlags(textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
	}

	private static GradientDrawable createTextBackground(Context context, XoneCSSTextBox cssItem, int nBgColor, int nBorderColor) {
		GradientDrawable background = new GradientDrawable();
		background.setColor(nBgColor);
		if (cssItem.bTextBorder) {
			int nWidth = Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Math.max(cssItem.BorderWidth, 1), context.getResources().getDisplayMetrics()));
			background.setStroke(nWidth, nBorderColor);
		}
		if (cssItem.nCornerRadius > 0)
			background.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cssItem.nCornerRadius, context.getResources().getDisplayMetrics()));
		return background;
	}

	/**
	 * List-item variant: values in the item's evaluated attributes override the CSS object.
	 */
	public static void applyFormatToTextBox(Context context, TextView textView, XoneCSSTextBox cssItem, Hashtable<String, Object> evaluatedAttrs,
	                                        boolean bEnabled, boolean bFocused, boolean bEmsCompatibility, boolean bScaleFontSize) {
		if (textView == null || cssItem == null)
			return;
		String sProp = cssItem.PropName;
		String sForecolor = evaluated(evaluatedAttrs, sProp, "text-forecolor", bFocused ? cssItem.sTextForecolorFocus : (bEnabled ? cssItem.sTextForecolorEnable : cssItem.sTextForecolorDisable));
		String sBgColor = evaluated(evaluatedAttrs, sProp, "text-bgcolor", bFocused ? cssItem.sTextBGColorFocus : (bEnabled ? cssItem.sTextBGColorEnable : cssItem.sTextBGColorDisable));
		int nFontSize = NumberOrDefault(evaluated(evaluatedAttrs, sProp, "fontsize", null), cssItem.nTextFontSize);
		textView.setTextColor(safeColor(sForecolor, Color.BLACK));
		int nBorderColor = safeColor(cssItem.BorderColor, safeColor(sForecolor, Color.BLACK));
		textView.setBackground(createTextBackground(context, cssItem, safeColor(sBgColor, Color.TRANSPARENT), nBorderColor));
		setFontSize(textView, nFontSize, bScaleFontSize);
		applyFont(textView, cssItem.bTextFontBold, cssItem.bTextFontItalic, cssItem.bTextFontUnderline, loadCustomTypeFace(cssItem.AppName, cssItem.ExecutionPath, cssItem.TextFontName));
		textView.setGravity(gravityFromAlign(evaluated(evaluatedAttrs, sProp, "text-align", cssItem.TextAlign), Gravity.START | Gravity.CENTER_VERTICAL));
		if (cssItem.bTextShadow)
			textView.setShadowLayer(1.5f, 1f, 1f, Color.GRAY);
		if (bEmsCompatibility && cssItem.nTextFieldSize > 0)
			textView.setEms(cssItem.nTextFieldSize);
		if (cssItem.lines > 0) {
			if (cssItem.fixedLines)
				textView.setLines(cssItem.lines);
			else
				textView.setMaxLines(cssItem.lines);
		}
		textView.setEnabled(bEnabled);
	}

	private static int NumberOrDefault(String sValue, int nDefault) {
		if (TextUtils.isEmpty(sValue))
			return nDefault;
		return getIntegerValueFromMultiplesValues(sValue, String.valueOf(nDefault));
	}

	public static void applyFormatToTextBoxV3(Context context, View editView, TextView textView, XoneCSSTextBox cssItem,
	                                          boolean bEnabled, boolean bScaleFontSize, String sExecutionPath) {
		applyFormatToTextV3(context, textView, cssItem, bEnabled, bScaleFontSize, sExecutionPath);
		// The box is "fieldsize" characters wide, even when empty; an explicit width set later by the caller wins.
		if (textView != null && cssItem != null && cssItem.nTextFieldSize > 0)
			textView.setWidth(getEmsWidth(textView, cssItem.nTextFieldSize));
	}

	public static void applyFormatToDateTimeFieldV3(Context context, View dateView, TextView textView, XoneCSSTextBox cssItem,
	                                                boolean bEnabled, boolean bScaleFontSize, String sExecutionPath) {
		applyFormatToTextV3(context, textView, cssItem, bEnabled, bScaleFontSize, sExecutionPath);
	}

	private static void applyFormatToTextV3(Context context, TextView textView, XoneCSSTextBox cssItem, boolean bEnabled, boolean bScaleFontSize, String sExecutionPath) {
		if (textView == null || cssItem == null)
			return;
		String sForecolor = bEnabled ? cssItem.sTextForecolorEnable : cssItem.sTextForecolorDisable;
		String sBgColor = bEnabled ? cssItem.sTextBGColorEnable : cssItem.sTextBGColorDisable;
		int nForecolor = safeColor(sForecolor, Color.BLACK);
		textView.setTextColor(nForecolor);
		if (TextUtils.isEmpty(cssItem.sBackgroundImage))
			textView.setBackground(createTextBackground(context, cssItem, safeColor(sBgColor, Color.TRANSPARENT), safeColor(cssItem.BorderColor, nForecolor)));
		setFontSize(textView, cssItem.nTextFontSize, bScaleFontSize);
		applyFont(textView, cssItem.bTextFontBold, cssItem.bTextFontItalic, cssItem.bTextFontUnderline,
				loadCustomTypeFace(cssItem.AppName, TextUtils.isEmpty(sExecutionPath) ? cssItem.ExecutionPath : sExecutionPath, cssItem.TextFontName));
		textView.setGravity(gravityFromAlign(cssItem.TextAlign, Gravity.START | Gravity.CENTER_VERTICAL));
		if (cssItem.bTextShadow)
			textView.setShadowLayer(1.5f, 1f, 1f, Color.GRAY);
		if (cssItem.lines > 0) {
			if (cssItem.fixedLines)
				textView.setLines(cssItem.lines);
			else
				textView.setMaxLines(cssItem.lines);
		}
		Integer nInputType = getInputTypeValue(cssItem.sInputType);
		if (nInputType != null && textView instanceof EditText)
			textView.setInputType(nInputType);
	}

	/**
	 * Colours of a text box while it has (bFocused) or loses the focus.
	 */
	public static void applyFormatFocusToTextBox(Context context, EditText editText, XoneCSSTextBox cssItem, boolean bFocused) {
		if (editText == null || cssItem == null)
			return;
		String sForecolor = bFocused ? cssItem.sTextForecolorFocus : (editText.isEnabled() ? cssItem.sTextForecolorEnable : cssItem.sTextForecolorDisable);
		String sBgColor = bFocused ? cssItem.sTextBGColorFocus : (editText.isEnabled() ? cssItem.sTextBGColorEnable : cssItem.sTextBGColorDisable);
		int nForecolor = safeColor(sForecolor, Color.BLACK);
		editText.setTextColor(nForecolor);
		editText.setBackground(createTextBackground(context, cssItem, safeColor(sBgColor, Color.TRANSPARENT), safeColor(cssItem.BorderColor, nForecolor)));
	}

	public static void applyFormatToSpinner(Context context, SpinnerWrapper spinner, XoneCSSTextBox cssItem, Hashtable<String, Object> evaluatedAttrs,
	                                        boolean bEnabled, boolean bFocused, boolean bEmsCompatibility, boolean bScaleFontSize) {
		if (spinner == null || cssItem == null)
			return;
		String sBgColor = evaluated(evaluatedAttrs, cssItem.PropName, "text-bgcolor", bEnabled ? cssItem.sTextBGColorEnable : cssItem.sTextBGColorDisable);
		int nForecolor = safeColor(evaluated(evaluatedAttrs, cssItem.PropName, "text-forecolor", cssItem.sTextForecolorEnable), Color.BLACK);
		spinner.setBackground(createTextBackground(context, cssItem, safeColor(sBgColor, Color.TRANSPARENT), safeColor(cssItem.BorderColor, nForecolor)));
		spinner.setEnabled(bEnabled);
	}

	public static void applyFormatToSpinnerV3(SpinnerWrapper spinner, XoneCSSTextBox cssItem) {
		if (spinner == null || cssItem == null)
			return;
		int nForecolor = safeColor(cssItem.sTextForecolorEnable, Color.BLACK);
		String sBgColor = spinner.isEnabled() ? cssItem.sTextBGColorEnable : cssItem.sTextBGColorDisable;
		spinner.setBackground(createTextBackground(spinner.getContext(), cssItem, safeColor(sBgColor, Color.TRANSPARENT), safeColor(cssItem.BorderColor, nForecolor)));
		spinner.setGravity(gravityFromAlign(cssItem.TextAlign, Gravity.START | Gravity.CENTER_VERTICAL));
	}

	public static void applyFormatToButtonV3(XOneButton button, XoneCSSButtonV3 cssItem, boolean bScaleFontSize) {
		if (button == null || cssItem == null)
			return;
		button.setTextColor(safeColor(button.isEnabled() ? cssItem.sForecolor : cssItem.sForecolorDisabled, safeColor(cssItem.sForecolor, Color.BLACK)));
		setFontSize(button, cssItem.nLabelFontSize, bScaleFontSize);
		applyFont(button, cssItem.bLabelFontBold, cssItem.bLabelFontItalic, cssItem.bLabelFontUnderline, loadCustomTypeFace(cssItem.AppName, cssItem.ExecutionPath, cssItem.LabelFontName));
		button.setGravity(gravityFromAlign(cssItem.LabelAlign, Gravity.CENTER));
		if (cssItem.bLabelShadow)
			button.setShadowLayer(1.5f, 1f, 1f, Color.GRAY);
		if (!TextUtils.isEmpty(cssItem.title))
			button.setText(cssItem.title);
	}

	/**
	 * Background and border of a content (list) view.
	 */
	public static void applyFormatToContent(String sAppName, String sExecutionPath, View contentView, XoneCSSContent cssItem) {
		if (contentView == null || cssItem == null)
			return;
		int nBgColor = safeColor(cssItem.sBGColor, Color.TRANSPARENT);
		if (cssItem.bBorder || cssItem.nCornerRadius > 0) {
			GradientDrawable background = new GradientDrawable();
			background.setColor(nBgColor);
			if (cssItem.bBorder)
				background.setStroke(Math.max(1, cssItem.nBorderWidth), safeColor(cssItem.sBorderColor, Color.BLACK));
			if (cssItem.nCornerRadius > 0)
				background.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cssItem.nCornerRadius, contentView.getResources().getDisplayMetrics()));
			contentView.setBackground(background);
		} else if (!TextUtils.isEmpty(cssItem.sBGColor)) {
			contentView.setBackgroundColor(nBgColor);
		}
	}
}
