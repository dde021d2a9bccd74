/*
 * Exposes to scripts the size, MIME type and EXIF tags of one image file. The constructor checks
 * the file, reads only its header for width, height and MIME type, and registers every
 * @ScriptAllowed method as a JavaScript property. Calls reach the same methods either through
 * those properties or by name through Invoke, which GetTypeInfo describes. The size and MIME type
 * are read once and kept, while every EXIF call opens the file anew, so tag changes made by
 * SetExifTag show up in later reads.
 */
package com.pelvera.android.script.runtimeobjects;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.StringUtils;

@ScriptAllowed
public class ImageInfo extends BaseFunction implements IRuntimeObject
{
	private static final String TAG = "ImageInfo";

	/**
	 * Built once per class load; keys are lowercased so that GetTypeInfo lookups ignore case.
	 */
	private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
	private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ImageInfo.class, ScriptAllowed.class);

	/**
	 * Checked at construction to exist and be a regular file, but it may be gone by the time a
	 * later call reads it.
	 */
	private final File file;
	/**
	 * Header-only decode result; for a file BitmapFactory cannot decode, outWidth and outHeight
	 * are -1 and outMimeType is null.
	 */
	private final BitmapFactory.Options options;

	/**
	 * The checks run in order, so a missing path reports "not found" before the regular-file
	 * check, and a directory reports "is not a file".
	 */
	public ImageInfo(File file) throws FileNotFoundException {
		if (file == null) {
			throw new NullPointerException("ImageInfo(): Empty file argument");
		}

		if (!file.exists()) {
			throw new FileNotFoundException("ImageInfo(): File " + file.getAbsolutePath() + " not found");
		}

		if (!file.isFile()) {
			throw new FileNotFoundException("ImageInfo(): Path " + file.getAbsolutePath() + " is not a file");
		}

		this.file = file;
		options = getOptionsFromImageFile(file);

		addJavascriptFunctions();
	}

	@Override
	public Object Invoke(String functionName, int lineNumber, Object[] parms) throws Exception
	{

		// Locale.US keeps lowercasing independent of the device locale, so "GetExifTag" always
		// maps to "getexiftag".
		switch (functionName.toLowerCase(Locale.US))
		{
			case "getmimetype":
				return getMimeType();

			case "getwidth":
				return getWidth();

			case "getheight":
				return getHeight();

			case "getexifmetadata":
				return getExifMetadata();

			case "getexiftag":
				// The whole parms array is passed on as the varargs, so its length is what the
				// parameter checks see.
				return getExifTag(parms);

			case "setexiftag":
				return setExifTag(parms);

			default:
				throw new IllegalArgumentException("Function or property " + functionName + " not implemented");
		}
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String pathName) {
		// Returns null for an unknown name; a null pathName throws here.
		return lstTypeInfoList.get(pathName.toLowerCase(Locale.US));
	}

	@ScriptAllowed
	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder();

		result.append("ImageInfo script object.\n");
		result.append("File: ");
		if (file != null) {
			result.append(file.getAbsolutePath());
			// Checked again because the file may have been removed after construction.
			if (!file.isFile()) {
				result.append(" (file does not exist)");
			}
		} else {
			result.append(" (not set)");
		}

		if (options != null) {
			result.append("\nResolution: ");
			result.append(options.outWidth);
			result.append("x");
			result.append(options.outHeight);

			if (!TextUtils.isEmpty(options.outMimeType)) {
				result.append("\nMime type: ");
				result.append(options.outMimeType);
			} else {
				result.append("\nNo mime type");
			}
		} else {
			result.append("Image info not set");
		}

		// Any failure while reading EXIF is printed and the text built so far is still returned.
		try {
			if ((file != null) && (file.isFile())) {
				final ExifInterface exif = new ExifInterface(file.getAbsolutePath());
				for (final String tag : ImageDrawing.ALL_EXIF_TAGS) {
					final String value = exif.getAttribute(tag);

					if (!TextUtils.isEmpty(value)) {
						result.append('\n');
						result.append(tag);
						result.append(": ");
						result.append(value);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result.toString();
	}

	private static BitmapFactory.Options getOptionsFromImageFile(File file) {
		final BitmapFactory.Options options = new BitmapFactory.Options();

		// With inJustDecodeBounds set, decodeFile allocates no pixels and only fills in the out
		// fields.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);

		return options;
	}

	private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData()
	{
		Hashtable<String, IRuntimeTypeInfo> list = new Hashtable<String, IRuntimeTypeInfo>();

		XoneVBSTypeInfoHolder nextHolder;

		nextHolder = new XoneVBSTypeInfoHolder("GetMimeType", RuntimeTypeInfoType.RTTI_FUNCTION);
		list.put(nextHolder.getName().toLowerCase(Locale.US), nextHolder);

		nextHolder = new XoneVBSTypeInfoHolder("GetWidth", RuntimeTypeInfoType.RTTI_FUNCTION);
		list.put(nextHolder.getName().toLowerCase(Locale.US), nextHolder);

		nextHolder = new XoneVBSTypeInfoHolder("GetHeight", RuntimeTypeInfoType.RTTI_FUNCTION);
		list.put(nextHolder.getName().toLowerCase(Locale.US), nextHolder);

		nextHolder = new XoneVBSTypeInfoHolder("GetExifMetadata", RuntimeTypeInfoType.RTTI_FUNCTION);
		list.put(nextHolder.getName().toLowerCase(Locale.US), nextHolder);

		nextHolder = new XoneVBSTypeInfoHolder("GetExifTag", RuntimeTypeInfoType.RTTI_FUNCTION);
		// Registered parameters mirror the argument counts that getExifTag and setExifTag check.
		nextHolder.AddParam("tag", 1, false);
		list.put(nextHolder.getName().toLowerCase(Locale.US), nextHolder);

		nextHolder = new XoneVBSTypeInfoHolder("SetExifTag", RuntimeTypeInfoType.RTTI_FUNCTION);
		nextHolder.AddParam("tag", 1, false);
		nextHolder.AddParam("value", 1, false);
		list.put(nextHolder.getName().toLowerCase(Locale.US), nextHolder);

		return list;
	}

	private void addJavascriptFunctions()
	{
		// With no annotated methods there is nothing to register.
		if (ImageInfo.lstScriptAllowedMethods.size() <= 0)
		{
			return;
		}

		for (Method nextMethod : ImageInfo.lstScriptAllowedMethods)
		{
			// Each method is exposed under its Java name, for example "getWidth", and bound to
			// this instance.
			ScriptableObject.putProperty(ImageInfo.this, nextMethod.getName(), new BaseFunctionJavaMethodWrapper(ImageInfo.this, nextMethod));
		}

	}

	@ScriptAllowed
	public String getMimeType() {
		return options.outMimeType;
	}

	@ScriptAllowed
	public int getWidth() {
		return options.outWidth;
	}

	@ScriptAllowed
	public int getHeight() {
		return options.outHeight;
	}

	@ScriptAllowed
	public NativeObject getExifMetadata() throws IOException {
		final NativeObject result = new NativeObject();
		final ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		for (final String tag : ImageDrawing.ALL_EXIF_TAGS) {
			final String value = exif.getAttribute(tag);

			if (!TextUtils.isEmpty(value)) {
				ScriptableObject.putProperty(result, tag, value);
			}
		}

		return result;
	}

	@ScriptAllowed
	public String getExifTag(Object... args) throws IOException {
		Utils.CheckNullParameters("GetExifTag", args);
		Utils.CheckIncorrectParamCount("GetExifTag", args, 1);

		final String tag = StringUtils.SafeToString(args[0]);
		final ExifInterface exif = new ExifInterface(file.getAbsolutePath());

		return exif.getAttribute(tag);
	}

	@ScriptAllowed
	public ImageInfo setExifTag(Object... args) throws IOException {
		Utils.CheckNullParameters("SetExifTag", args);
		Utils.CheckIncorrectParamRange("SetExifTag", args, 1, 2);

		final ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		if (args.length == 1) {

			// With one argument it must be a script object, otherwise the cast throws.
			NativeObject availableTags = (NativeObject) args[0];
			for (Map.Entry<Object, Object> next : availableTags.entrySet()) {
				Object key = next.getKey();
				Object value = next.getValue();

				// Entries with a null key are skipped; a null value is passed on as null rather
				// than as text.
				if (key != null) {
					if (value != null) {
						exif.setAttribute(key.toString(), value.toString());
					} else {
						exif.setAttribute(key.toString(), null);
					}
				}
			}
		} else {
			exif.setAttribute(StringUtils.SafeToString(args[0]),
					StringUtils.SafeToString(args[1]));
		}

		// Writes all the collected changes into the file in one step.
		exif.saveAttributes();

		// Returning this lets scripts chain further calls.
		return this;
	}

	@Override
	public IRuntimeScope getScope()
	{
		return null;
	}

	@Override
	public Object GetPropertyManager(String property, Object[] parms) throws XoneScriptException
	{
		return null;
	}

	@Override
	public String getName()
	{
		return ImageInfo.TAG;
	}

	@Override
	public String getDefaultMethod()
	{
		return "";
	}
}
