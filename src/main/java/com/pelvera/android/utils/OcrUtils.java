/*
 * Holds the fixed property key strings for OCR settings and locates two JSON configuration files
 * under a working data path.
 */
package com.pelvera.android.utils;

import android.text.TextUtils;

import java.io.File;

public class OcrUtils {
	
	/**
	 * Each constant is a literal key string; changing the text changes the key itself, not just
	 * the Java name.
	 */
	public static final String PROP_ATTR_COUNTRIES			= "countries";
	public static final String PROP_ATTR_MIN_CHARACTER_HEIGHT		= "min-character-height";
	public static final String PROP_ATTR_MAX_CHAR_HEIGHT	= "max-char-height";
	public static final String PROP_ATTR_MIN_PLATE_CHARACTERS		= "min-plate-characters";
	public static final String PROP_ATTR_MAX_PLATE_CHARACTERS		= "max-plate-characters";
	public static final String PROP_ATTR_SAME_PLATE_DELAY	= "same-plate-delay";
	public static final String PROP_ATTR_PRODUCT_KEY		= "product-key";
	public static final String PROP_ATTR_COMPLEXITY			= "ocr-complexity";
	public static final String PROP_ATTR_DETECT_MULTILINE_PLATES = "detect-multiline-plates";
	public static final String PROP_ATTR_AUTO_MODE			= "auto-mode";
	public static final String PROP_ATTR_BACKGROUND_MODE	= "background-mode";
	public static final String PROP_ATTR_MIN_GLOBAL_CONFIDENCE		= "min-global-confidence";
	public static final String PROP_ATTR_MIN_CHARACTER_CONFIDENCE	= "min-character-confidence";
	public static final String PROP_ATTR_PLATE_FINDER_DEPTH = "plate-finder-depth";
	public static final String PROP_ATTR_RESERVED			= "reserved";
	public static final String PROP_ATTR_ADD_RESULTS_TRACKER	= "add-results-tracker";
	public static final String PROP_ATTR_GRAMMAR_STRICT		= "grammar-strict";
	public static final String PROP_ATTR_MAX_SLOP_ANGLE		= "max-slop-angle";

	private static final String VAXTOR_CONFIG_JSON_FILE = "vaxtor_config.json";
	private static final String IMENSE_CONFIG_JSON_FILE = "imense_config.json";

	/**
	 * Private so that the class is used only through its static members.
	 */
	private OcrUtils() {
		
	}
	
	
	/**
	 * Resolves <sDataWorkingPath>/files/vaxtor_config.json, so "/data/x" gives
	 * "/data/x/files/vaxtor_config.json". A null or empty path returns null.
	 */
	public static File getVaxtorConfigFile(String sDataWorkingPath) {
		if (TextUtils.isEmpty(sDataWorkingPath))
			return null;

		File fileConfig = new File(sDataWorkingPath, "files/" + VAXTOR_CONFIG_JSON_FILE);
		// When nothing exists at the path, isFile is also false. Null is therefore returned
		// exactly when the path is missing.
		if ((!fileConfig.exists()) && ((!fileConfig.isFile())))
			return null;

		return fileConfig;
	}
	
	/**
	 * Same lookup as getVaxtorConfigFile, but for imense_config.json under the same files/ folder.
	 */
	public static File getImenseConfigFile(String sDataWorkingPath) {
		if (TextUtils.isEmpty(sDataWorkingPath))
			return null;

		File fileConfig = new File(sDataWorkingPath, "files/" + IMENSE_CONFIG_JSON_FILE);
		if ((!fileConfig.exists()) && ((!fileConfig.isFile())))
			return null;

		return fileConfig;
	}
}
