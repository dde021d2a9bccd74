package com.pelvera.android.utils;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.Vector;

public class UtilsColors {

	public static final String CALENDAR_CELL_BGCOLOR = "#F2F5A9";

	/**
	 * Parses the second comma list if it is not empty, otherwise the first, and always returns at
	 * least two colors. An unparsable entry stops parsing and appends white, e.g. "#FF0000,bad"
	 * gives red, white.
	 */
	public static Vector<Integer> getColorsFromString(String sColor1ARGB, String sColor2ARGB){
		String[] aColorsStringGraphic;
		Vector<Integer> aColors= new Vector<Integer>();
		try
		{
			if (TextUtils.isEmpty(sColor2ARGB)) {
				aColorsStringGraphic= sColor1ARGB.split(",");
			} else {
				aColorsStringGraphic= sColor2ARGB.split(",");
			}

			try
			{
				for (String sColor : aColorsStringGraphic) {
					int nColor= Color.parseColor(sColor);
					aColors.add(nColor);
				}
			}
			catch(Exception e){
				aColors.add(Color.WHITE);
			}

			if (aColors.size() == 0) {
				aColors.add(Color.WHITE);
			}

			// A single color is duplicated, e.g. "#FF0000" yields red, red.
			if (aColors.size() == 1) {
				aColors.add(aColors.get(0));
			}
		}
		catch(Exception e)
		{
			if (aColors.size() == 0) {
				aColors.add(Color.WHITE);
			}

			if (aColors.size() == 1) {
				aColors.add(aColors.get(0));
			}
		}

		return aColors;
	}

	/**
	 * Empty input falls back to the default string. If the chosen string cannot be parsed, the
	 * result is white.
	 */
	public static int getIntegerColor(String sColorARGB, String sColorARGBDefault){
		int nColor;
		try
		{
			if (TextUtils.isEmpty(sColorARGB)) {
				sColorARGB = sColorARGBDefault;
			}
			nColor= Color.parseColor(sColorARGB);
		}
		catch(Exception e)
		{
			nColor = Color.WHITE;
		}

		return nColor;
	}

	public static int getIntegerColor(String sColorARGB, int nColorARGBDefault) {
		int nColor;
		try
		{
			nColor= Color.parseColor(sColorARGB);
		}
		catch(Exception e)
		{
			nColor = nColorARGBDefault;
		}

		return nColor;
	}

	public static int[] getIntegerColors(String sColorsARGB) {
		return getIntegerColors(sColorsARGB, 2);
	}

	public static int[] getIntegerColors(String sColorsARGB, String sColorARGBDefault) {
		return getIntegerColors(sColorsARGB, 2, sColorARGBDefault);
	}

	/**
	 * The default becomes the first list entry, so a bad later entry is replaced by the first
	 * color. An empty first entry falls back to white.
	 */
	public static int[] getIntegerColors(String sColorsARGB, int nMinColors) {
		String sColorARGBDefault = "#FFFFFF";

		if (!TextUtils.isEmpty(sColorsARGB)) {
			String[] aColorsStringGraphic = sColorsARGB.split(",");
			sColorARGBDefault = aColorsStringGraphic[0];
		}

		if (TextUtils.isEmpty(sColorARGBDefault)) {
			sColorARGBDefault = "#FFFFFF";
		}

		return getIntegerColors(sColorsARGB, nMinColors, sColorARGBDefault);
	}

	public static int[] getIntegerColors(String sColorsARGB, int nMinColors, String sColorARGBDefault) {
		Vector<Integer> aColors = new Vector<>();
		try {
			String sTmpColorARGBDefault;
			if (TextUtils.isEmpty(sColorsARGB)) {
				sTmpColorARGBDefault = sColorARGBDefault;
			} else {
				sTmpColorARGBDefault = sColorsARGB;
			}

			String[] aColorsStringGraphic = sTmpColorARGBDefault.split(",");

			try {
				for (String sColor : aColorsStringGraphic) {
					int nColor = Color.parseColor(sColor);

					aColors.add(nColor);
				}
			} catch(Exception e) {
				// A bad entry stops the loop. Colors parsed before it are kept, and the default is
				// appended.
				aColors.add(Color.parseColor(sColorARGBDefault));
			}

			if (aColors.size() == 0) {
				aColors.add(Color.parseColor(sColorARGBDefault));
			}

			// Pads by repeating the first color, e.g. nMinColors 3 with "#000000" gives three
			// blacks.
			for (int cont= aColors.size(); cont < nMinColors; cont++) {
				aColors.add(aColors.get(0));
			}
		} catch(Exception e) {
			// Reached when the default itself cannot be parsed. White is used instead, then padded
			// the same way.
			if (aColors.size() == 0) {
				try {
					aColors.add(Color.parseColor(sColorARGBDefault));
				} catch (Exception ex) {
					aColors.add(Color.WHITE);
				}
			}

			for (int i=aColors.size(); i < nMinColors; i++) {
				aColors.add(aColors.get(0));
			}
		}

		int[] apColors= new int[aColors.size()];
		for (int i=0; i < aColors.size(); i++) {
			apColors[i] = aColors.get(i);
		}

		return apColors;
	}

	public static int[] concatColors(int[] a, int[] b) {
		int aLen = a.length;
		int bLen = b.length;
		int [] c= new int[aLen+bLen];

		System.arraycopy(a, 0, c, 0, aLen);
		System.arraycopy(b, 0, c, aLen, bLen);

		return c;
	}

	/**
	 * Modifies the given array in place and returns the same array. Each color's saturation is set
	 * to hsv_S while hue and value are kept.
	 */
	public static int[] darkColors(int[] aColors, float hsv_S) {
		for (int i=0; i<aColors.length; i++) {
			float[] hsv={0,0,0};
			Color.colorToHSV(aColors[i], hsv);
			hsv[1]=hsv_S;
			aColors[i] = Color.HSVToColor(hsv);
		}
		return aColors;
	}

	/**
	 * Same as darkColors, with saturation fixed at 0.9.
	 */
	public static int[] lightColors(int[] aColors) {
		for (int i=0; i<aColors.length; i++) {
			float[] hsv={0,0,0};
			Color.colorToHSV(aColors[i], hsv);
			hsv[1]= 0.9f;
			aColors[i] = Color.HSVToColor(hsv);
		}
		return aColors;
	}

	// Colors in #AARRGGBB form with a zero alpha are transparent
	public static boolean isNotTransparent(String sColor){
		// Empty strings and strings shorter than nine characters, such as "#RRGGBB", count as not
		// transparent.
		return (
				TextUtils.isEmpty(sColor) ||
				(sColor.length()<9) ||
				!(sColor.startsWith("#00"))
				);
	}

}
