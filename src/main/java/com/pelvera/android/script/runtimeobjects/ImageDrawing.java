/*
 * Exposes a scriptable image composer to the Rhino JavaScript runtime and to the name-based Invoke
 * dispatcher. A script first calls create to allocate a white ARGB bitmap and its canvas. It then
 * paints onto it with the background, text and image calls, in any order. The font file, typeface
 * and paint persist across calls and shape every later text draw. Save compresses the bitmap to a
 * file and releases it, so drawing after a save needs a new create. Rotate, GetImageInfo and
 * CopyExifMetadata work on files directly and do not need the canvas.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.exifinterface.media.ExifInterface;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Extends BaseFunction so a script can call the object itself to get a fresh instance, and
 * implements IRuntimeObject so the other runtime can reach the same operations through Invoke.
 * Each instance owns one bitmap/canvas pair, and no locking is done, so one instance should be
 * driven from a single script thread.
 */
@ScriptAllowed
public class ImageDrawing extends BaseFunction implements IRuntimeObject
{
	/**
	 * Tag names read from a source image when metadata is copied. Tags missing here are never
	 * copied, so adding a tag to the copy means adding its name to this list.
	 */
	public static final List<String> ALL_EXIF_TAGS = getExifTagsList();
	/**
	 * Built once at class load and keyed by the lower-cased function name, which is the same key
	 * form GetTypeInfo uses for lookups.
	 */
	private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
	/**
	 * All methods of this class carrying the ScriptAllowed annotation, gathered once and bound as
	 * JavaScript properties on each new instance.
	 */
	private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ImageDrawing.class, ScriptAllowed.class);
	private static final String TAG = "ImageDrawing";
	/**
	 * Null until create runs. flushBitmapToFile recycles it and sets it back to null, which makes
	 * isBitmapCreated reject every drawing call after a save.
	 */
	private Bitmap bitmap;
	private Canvas canvas;
	private File fFont;
	/**
	 * Canvas size taken from create. SetBackground scales its image to exactly these dimensions.
	 */
	private int nHeight;
	private int nWidth;
	/**
	 * Created lazily with the default settings by whichever text or font call runs first. It is
	 * then shared, so size, colour and typeface set by separate calls accumulate on it.
	 */
	private Paint textPaint;
	/**
	 * Stays null until SetFont or SetFontStyle runs. SetFontStyle derives its styled face from
	 * this value, so a custom font keeps its family when bold or italic is applied.
	 */
	private Typeface textTypeface;
	private final Context context;

	public ImageDrawing(Context context, IXoneApp app)
	{
		// Stores the application context, which getAndroidApp later casts to IXoneAndroidApp for
		// the path helpers.
		this.context = context.getApplicationContext();
		// Binds the annotated methods as JavaScript properties so scripts can call them by their
		// Java names on this object.
		this.addJavascriptFunctions();
	}

	@Override
	public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		// Calling the object as a function returns a brand-new instance with no bitmap. The cast
		// throws ClassCastException unless the application context implements IXoneAndroidApp.
		return new ImageDrawing(this.context, ((IXoneAndroidApp) this.context).appData());
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String sFuncName)
	{
		// Lower-cases with Locale.US so that, for example, "AddTextSetXY" and "addtextsetxy" both
		// find the same entry. An unknown name returns null.
		return lstTypeInfoList.get(sFuncName.toLowerCase(Locale.US));
	}

	@Override
	public Object GetPropertyManager(String sProperty, Object[] args)
	{
		return null;
	}

	@Override
	public Object Invoke(String sFunction, int NumFunc, Object[] args) throws Exception
	{
		// Matching is case-insensitive through the Locale.US lower-casing. NumFunc is not
		// consulted, so dispatch depends on the name alone.
		switch(sFunction.toLowerCase(Locale.US)) {
			case "create":
				return create(args);
			case "setbackground":
				return setBackground(args);
			case "setbackgroundcolor":
				return setBackgroundColor(args);
			case "setfont":
				return setFont(args);
			case "setfontsize":
				return setFontSize(args);
			case "setfontcolor":
				return setFontColor(args);
			case "setfontstyle":
				return setFontStyle(args);
			case "addtextsetxy":
				return addTextSetXY(args);
			case "addimagesetxy":
				return addImageSetXY(args);
			case "getimageinfo":
				return getImageInfo(args);
			case "save":
				return save(args);
			case "rotate":
				return rotate(args);
			case "copyexifmetadata":
				return copyExifMetadata(args);

			default:
				// Any name outside these cases, including "tostring", reaches here even though
				// scripts can call toString directly.
				throw new IllegalArgumentException("Function/method/property " + sFunction + " not implemented");
		}
	}

	@Override
	public String getDefaultMethod()
	{
		return "";
	}

	@Override
	public String getName()
	{
		return TAG;
	}

	@Override
	public IRuntimeScope getScope()
	{
		return null;
	}

	@ScriptAllowed
	@Override
	public String toString()
	{
		// Builds a diagnostic text that stays usable in every state. It reports an empty, recycled
		// or live bitmap, and the font file name with a marker when that file no longer exists on
		// disk.
		final StringBuilder info=new StringBuilder();
		// These are the sizes stored by create. They can differ from the live bitmap's size, which
		// is why both are printed.
		info.append("ImageDrawing script object.").append("\nResolution: ").append(nWidth).append("x").append(nHeight);
		if(this.bitmap!=null) {
			if(this.bitmap.isRecycled()) {
				info.append("\nBitmap is recycled");
			}
			else {
				info.append("\nBitmap resolution: ").append(this.bitmap.getWidth()).append("x").append(this.bitmap.getHeight());
			}
		}
		else {
			info.append("\nBitmap is empty");
		}
		info.append("\nFont: ");
		if(this.fFont!=null) {
			info.append(this.fFont.getName());
			if(!this.fFont.isFile()) {
				info.append(" (file does not exist)");
			}
		}
		else {
			info.append("Default (Sans Serif)");
		}
		return info.toString();
	}

	private static List<String> getExifTagsList()
	{
		// The order of names decides the order in which source tags are read. Writing goes through
		// a HashMap, so a name listed twice ends up as a single target attribute.
		final ArrayList<String> result = new ArrayList<>();

		result.add("Artist");
		result.add("BitsPerSample");
		result.add("Compression");
		result.add("Copyright");
		result.add("DateTime");
		result.add("ImageDescription");
		result.add("JPEGInterchangeFormat");
		result.add("JPEGInterchangeFormatLength");
		result.add("Make");
		result.add("Model");
		result.add("Orientation");
		result.add("PhotometricInterpretation");
		result.add("PlanarConfiguration");
		result.add("PrimaryChromaticities");
		result.add("ReferenceBlackWhite");
		result.add("ResolutionUnit");
		result.add("RowsPerStrip");
		result.add("SamplesPerPixel");
		result.add("Software");
		result.add("StripByteCounts");
		result.add("StripOffsets");
		result.add("TransferFunction");
		result.add("WhitePoint");
		result.add("XResolution");
		result.add("YCbCrCoefficients");
		result.add("YCbCrPositioning");
		result.add("YCbCrSubSampling");
		result.add("YResolution");
		result.add("ApertureValue");
		result.add("BrightnessValue");
		result.add("CFAPattern");
		result.add("ColorSpace");
		result.add("ComponentsConfiguration");
		result.add("CompressedBitsPerPixel");
		result.add("Contrast");
		result.add("CustomRendered");
		result.add("DateTimeDigitized");
		result.add("DateTimeOriginal");
		result.add("DeviceSettingDescription");
		result.add("DigitalZoomRatio");
		result.add("ExifVersion");
		result.add("ExposureBiasValue");
		result.add("ExposureIndex");
		result.add("ExposureMode");
		result.add("ExposureProgram");
		result.add("ExposureTime");
		result.add("FNumber");
		result.add("FNumber");
		result.add("FileSource");
		result.add("Flash");
		result.add("FlashEnergy");
		result.add("FlashpixVersion");
		result.add("FocalLength");
		result.add("FocalLengthIn35mmFilm");
		result.add("FocalPlaneResolutionUnit");
		result.add("FocalPlaneXResolution");
		result.add("FocalPlaneYResolution");
		result.add("GainControl");
		result.add("ISOSpeedRatings");
		result.add("ISOSpeedRatings");
		result.add("ImageUniqueID");
		result.add("LightSource");
		result.add("MakerNote");
		result.add("MaxApertureValue");
		result.add("MeteringMode");
		result.add("OECF");
		result.add("PixelXDimension");
		result.add("PixelYDimension");
		result.add("RelatedSoundFile");
		result.add("Saturation");
		result.add("SceneCaptureType");
		result.add("SceneType");
		result.add("SensingMethod");
		result.add("Sharpness");
		result.add("ShutterSpeedValue");
		result.add("SpatialFrequencyResponse");
		result.add("SpectralSensitivity");
		result.add("SubSecTime");
		result.add("SubSecTimeDigitized");
		result.add("SubSecTimeDigitized");
		result.add("SubSecTimeOriginal");
		result.add("SubSecTimeOriginal");
		result.add("SubjectArea");
		result.add("SubjectDistance");
		result.add("SubjectDistanceRange");
		result.add("SubjectLocation");
		result.add("UserComment");
		result.add("WhiteBalance");
		result.add("GPSAltitude");
		result.add("GPSAltitudeRef");
		result.add("GPSAreaInformation");
		result.add("GPSDOP");
		result.add("GPSDateStamp");
		result.add("GPSDestBearing");
		result.add("GPSDestBearingRef");
		result.add("GPSDestDistance");
		result.add("GPSDestDistanceRef");
		result.add("GPSDestLatitude");
		result.add("GPSDestLatitudeRef");
		result.add("GPSDestLongitude");
		result.add("GPSDestLongitudeRef");
		result.add("GPSDifferential");
		result.add("GPSImgDirection");
		result.add("GPSImgDirectionRef");
		result.add("GPSLatitude");
		result.add("GPSLatitudeRef");
		result.add("GPSLongitude");
		result.add("GPSLongitudeRef");
		result.add("GPSMapDatum");
		result.add("GPSMeasureMode");
		result.add("GPSProcessingMethod");
		result.add("GPSSatellites");
		result.add("GPSSpeed");
		result.add("GPSSpeedRef");
		result.add("GPSStatus");
		result.add("GPSTimeStamp");
		result.add("GPSTrack");
		result.add("GPSTrackRef");
		result.add("GPSVersionID");
		result.add("InteroperabilityIndex");
		result.add("ThumbnailImageLength");
		result.add("ThumbnailImageWidth");
		result.add("DefaultCropSize");
		result.add("DNGVersion");
		result.add("ImageLength");
		result.add("ImageWidth");
		result.add("NewSubfileType");
		result.add("OffsetTime");
		result.add("OffsetTimeDigitized");
		result.add("OffsetTimeOriginal");
		result.add("AspectFrame");
		result.add("PreviewImageLength");
		result.add("PreviewImageStart");
		result.add("ThumbnailImage");
		result.add("ISO");
		result.add("JpgFromRaw");
		result.add("SensorBottomBorder");
		result.add("SensorLeftBorder");
		result.add("SensorRightBorder");
		result.add("SensorTopBorder");
		result.add("SubfileType");
		result.add("ThumbnailOrientation");
		result.add("Xmp");
		result.add("BodySerialNumber");
		result.add("CameraOwnerName");
		result.add("CameraOwnerName");
		result.add("Gamma");
		result.add("GPSHPositioningError");
		result.add("ISOSpeed");
		result.add("ISOSpeedLatitudeyyy");
		result.add("ISOSpeedLatitudezzz");
		result.add("LensMake");
		result.add("LensModel");
		result.add("LensSerialNumber");
		result.add("LensSpecification");
		result.add("PhotographicSensitivity");
		result.add("RecommendedExposureIndex");
		result.add("SensitivityType");
		result.add("StandardOutputSensitivity");
		// Returned read-only because the list is a public static shared by every caller.
		return Collections.unmodifiableList(result);
	}

	private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData()
	{
		// Each entry describes one script function and its named parameters for the runtime's type
		// queries. The numeric kind and flag passed to AddParam are stored as given.
		final Hashtable<String, IRuntimeTypeInfo> dataSet = new Hashtable<>();
		XoneVBSTypeInfoHolder xfriTemp;

		//Create
		xfriTemp = new XoneVBSTypeInfoHolder("Create", RuntimeTypeInfoType.RTTI_FUNCTION);
		xfriTemp.AddParam("width", 2, false);
		xfriTemp.AddParam("height", 2, false);
		dataSet.put(xfriTemp.getName().toLowerCase(Locale.US), xfriTemp);

		//SetBackground
		xfriTemp = new XoneVBSTypeInfoHolder("SetBackground", RuntimeTypeInfoType.RTTI_FUNCTION);
		xfriTemp.AddParam("backgroundimage", 1, false);
		dataSet.put(xfriTemp.getName().toLowerCase(Locale.US), xfriTemp);

		//SetBackgroundColor
		xfriTemp = new XoneVBSTypeInfoHolder("SetBackgroundColor", RuntimeTypeInfoType.RTTI_FUNCTION);
		xfriTemp.AddParam("backgroundcolor", 1, false);
		dataSet.put(xfriTemp.getName().toLowerCase(Locale.US), xfriTemp);

		//SetFont
		xfriTemp = new XoneVBSTypeInfoHolder("SetFont", RuntimeTypeInfoType.RTTI_FUNCTION);
		xfriTemp.AddParam("font", 1, false);
		dataSet.put(xfriTemp.getName().toLowerCase(Locale.US), xfriTemp);

		//SetFontSize
		xfriTemp = new XoneVBSTypeInfoHolder("SetFontSize", RuntimeTypeInfoType.RTTI_FUNCTION);
		xfriTemp.AddParam("size", 2, false);
		dataSet.put(xfriTemp.getName().toLowerCase(Locale.US), xfriTemp);

		//SetFontColor
		xfriTemp = new XoneVBSTypeInfoHolder("SetFontColor", RuntimeTypeInfoType.RTTI_FUNCTION);
		xfriTemp.AddParam("color", 2, false);
		dataSet.put(xfriTemp.getName().toLowerCase(Locale.US), xfriTemp);

		//SetFontStyle
		xfriTemp = new XoneVBSTypeInfoHolder("SetFontStyle", RuntimeTypeInfoType.RTTI_FUNCTION);
		xfriTemp.AddParam("style", 1, false);
		dataSet.put(xfriTemp.getName().toLowerCase(Locale.US), xfriTemp);

		//AddTextSetXY
		xfriTemp = new XoneVBSTypeInfoHolder("AddTextSetXY", RuntimeTypeInfoType.RTTI_FUNCTION);
		xfriTemp.AddParam("text", 1, false);
		xfriTemp.AddParam("xpos", 2, false);
		xfriTemp.AddParam("ypos", 2, false);
		dataSet.put(xfriTemp.getName().toLowerCase(Locale.US), xfriTemp);

		//AddImageSetXY
		xfriTemp = new XoneVBSTypeInfoHolder("AddImageSetXY", RuntimeTypeInfoType.RTTI_FUNCTION);
		xfriTemp.AddParam("path", 1, false);
		xfriTemp.AddParam("xpos", 2, false);
		xfriTemp.AddParam("ypos", 2, false);
		dataSet.put(xfriTemp.getName().toLowerCase(Locale.US), xfriTemp);

		//GetImageInfo
		xfriTemp = new XoneVBSTypeInfoHolder("GetImageInfo", RuntimeTypeInfoType.RTTI_FUNCTION);
		xfriTemp.AddParam("path", 1, false);
		dataSet.put(xfriTemp.getName().toLowerCase(Locale.US), xfriTemp);

		//Save
		xfriTemp = new XoneVBSTypeInfoHolder("Save", RuntimeTypeInfoType.RTTI_FUNCTION);
		// Save is the only entry whose parameter is registered with the flag set to true. This
		// matches save accepting null arguments and then generating its own file name.
		xfriTemp.AddParam("destinationfile", 1, true);
		dataSet.put(xfriTemp.getName().toLowerCase(Locale.US), xfriTemp);

		//Rotate
		xfriTemp = new XoneVBSTypeInfoHolder("Rotate", RuntimeTypeInfoType.RTTI_FUNCTION);
		xfriTemp.AddParam("sourcefile", 1, false);
		xfriTemp.AddParam("destinationfile", 1, false);
		xfriTemp.AddParam("degrees", 2, false);
		dataSet.put(xfriTemp.getName().toLowerCase(Locale.US), xfriTemp);

		//CopyExifMetadata
		xfriTemp = new XoneVBSTypeInfoHolder("CopyExifMetadata", RuntimeTypeInfoType.RTTI_FUNCTION);
		xfriTemp.AddParam("originalfile", 1, false);
		xfriTemp.AddParam("destinationfile", 1, false);
		dataSet.put(xfriTemp.getName().toLowerCase(Locale.US), xfriTemp);

		return dataSet;
	}

	/**
	 * Añade todas las funciones registradas con la anotación @ScriptAllowed
	 */
	private void addJavascriptFunctions()
	{
		// Every annotated public method, including the static-free drawing calls and toString,
		// becomes a property wrapping the Java method on this instance.
		if(lstScriptAllowedMethods.size()>0) {
			for (Method method : lstScriptAllowedMethods) {
				ScriptableObject.putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));
			}
		}//if
	}

	/**
	 * Reads each listed tag from the source and keeps only non-empty values. It then writes them
	 * onto the target and saves the target's attributes in place. Tags absent from the source are
	 * left untouched on the target rather than cleared, and an unreadable file surfaces as the
	 * IOException from ExifInterface.
	 */
	public static ExifInterface copyExifMetadata(File sourceFile, File targetFile) throws IOException
	{
		final HashMap<String, String> exifData = new HashMap<>();
		final ExifInterface sourceExif=new ExifInterface(sourceFile.getAbsolutePath());

		//Load tags
		for(final String exifTag : ALL_EXIF_TAGS) {
			final String exifValue = sourceExif.getAttribute(exifTag);
			// Skipping empty values keeps a missing source tag from overwriting an existing target
			// value with nothing.
			if(TextUtils.isEmpty(exifValue)) {
				continue;
			}

			exifData.put(exifTag, exifValue);
		}

		//Save Changes
		ExifInterface targetExif =new ExifInterface(targetFile.getAbsolutePath());
		for(final String key: exifData.keySet()) {
			targetExif.setAttribute(key, exifData.get(key));
		}
		// Without this call the setAttribute changes live only in memory and the target file keeps
		// its old metadata.
		targetExif.saveAttributes();
		return targetExif;
	}

	/**
	 * Works like copyExifMetadata but for a resized copy. The orientation tag is left out, and the
	 * dimension tags are rewritten with the new size, so a 4000x3000 source copied with 800x600
	 * ends up with PixelXDimension and ImageWidth "800" and PixelYDimension and ImageLength "600".
	 */
	public static ExifInterface copyExifMetadataWithNewSizeTags(File sourceFile, File targetFile, int newWidth, int newHeight) throws IOException
	{
		final HashMap<String, String> exifData = new HashMap<>();
		final ExifInterface sourceExif = new ExifInterface(sourceFile.getAbsolutePath());
		String exifValue;

		//Load tags
		for(final String exifTag : ALL_EXIF_TAGS)
		{
			exifValue = sourceExif.getAttribute(exifTag);
			// The empty check runs before the size substitution. A dimension tag is therefore
			// written only when the source already had a value for it.
			if(TextUtils.isEmpty(exifValue)) {
				continue;
			}

			//Avoid orientation changes
			if(exifTag.compareTo("Orientation")==0) {
				continue;
			}

			if(exifTag.compareTo("PixelXDimension")==0 ||
					exifTag.compareTo("ImageWidth")==0) {
				exifData.put(exifTag, String.valueOf(newWidth));
			}
			else if(exifTag.compareTo("PixelYDimension")==0 ||
					exifTag.compareTo("ImageLength")==0) {
				exifData.put(exifTag, String.valueOf(newHeight));
			}
			else {
				exifData.put(exifTag, exifValue);
			}
		}//for

		final ExifInterface targetExif = new ExifInterface(targetFile.getAbsolutePath());
		for(final String key: exifData.keySet())
		{
			targetExif.setAttribute(key, exifData.get(key));
		}//for
		targetExif.saveAttributes();
		return targetExif;
	}

	/**
	 * Guard used by every drawing call, with the caller's name put into the message. It fails
	 * before create, after a save has released the bitmap, and if the bitmap was recycled.
	 */
	private void isBitmapCreated(final String s)
	{
		if(this.bitmap==null || this.canvas==null) {
			throw new IllegalStateException(s+"(): Error, bitmap is not created");
		}
		else if(this.bitmap.isRecycled()) {
			throw new IllegalStateException(s+"(): Error, bitmap is recycled");
		}
	}

	private static Typeface getDefaultTextTypeface() {
		return Typeface.SANS_SERIF;
	}

	private static Paint getDefaultTextPaint()
	{
		final Paint paint=new Paint();
		paint.setAntiAlias(true);
		// A text size of 18 in the paint's unit, pixels, used until SetFontSize replaces it.
		paint.setTextSize(18);
		return paint;
	}

	/**
	 * Writes the bitmap in the given format and quality. The finally block always closes the
	 * stream and releases the bitmap, even when compress fails. Afterwards this object has no
	 * bitmap until create is called again.
	 */
	private void flushBitmapToFile(final File targetFile, final Bitmap.CompressFormat format, final int quality) throws FileNotFoundException
	{
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(targetFile);
			// Android ignores the quality value for PNG, which is lossless, so it only affects
			// JPEG and WEBP output.
			this.bitmap.compress(format, quality, output);
		}finally {
			Utils.closeSafely(output);
			Utils.recycleBitmapSafely(this.bitmap);
			this.bitmap = null;
		}
	}

	private IXoneAndroidApp getAndroidApp()
	{
		return (IXoneAndroidApp)this.context.getApplicationContext();
	}

	/**
	 * Picks the compress format from the file's extension, ignoring case. "photo.JPG" gives JPEG.
	 * "scan.webp" gives WEBP. "scan" with no dot, or an unrecognised "scan.tiff", falls back to
	 * PNG.
	 */
	private static Bitmap.CompressFormat getTargetImageExtension(final File sourceImage)
	{
		final String name=sourceImage.getName();
		int nPosExt=name.lastIndexOf(".");
		String strExt;
		if(nPosExt==-1)
		{
			return Bitmap.CompressFormat.PNG;
		}
		else
		{
			// substring keeps the dot, so "a.png" yields ".png", and the endsWith checks below
			// compare with the dot included.
			strExt=name.substring(nPosExt).trim();
			if(TextUtils.isEmpty(strExt))
			{
				return Bitmap.CompressFormat.PNG;
			}
			else
			{
				strExt=strExt.toLowerCase(Locale.US);
				if(strExt.endsWith(".jpg") || strExt.endsWith(".jpeg")) {
					return Bitmap.CompressFormat.JPEG;
				}
				else if(strExt.endsWith(".png")) {
					return Bitmap.CompressFormat.PNG;
				}
				else if(strExt.endsWith(".webp")) {
					return Bitmap.CompressFormat.WEBP;
				}
				else {
					//Other extensions are not supported, use PNG as default.
					return Bitmap.CompressFormat.PNG;
				}
			}
		}
	}

	/**
	 * A value of -1 for both sizes decodes the file as is. Otherwise a bounds-only decode fills in
	 * whichever size is -1 from the file's own dimensions before both sizes go to
	 * PicturesUtils.getPicture. A requested width of 200 on a 1000x800 image with height -1, for
	 * example, passes 200 and 800.
	 */
	private static Bitmap decodeBitmap(final File sourceImage, int nWitdh, int nHeight)
	{
		Bitmap bitmap;
		if(nWitdh==-1 && nHeight==-1) {
			bitmap = BitmapFactory.decodeFile(sourceImage.getAbsolutePath());
		}
		else {
			BitmapFactory.Options xfriOptions = new BitmapFactory.Options();
			// inJustDecodeBounds reads only the header into outWidth and outHeight without
			// allocating pixels.
			xfriOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(sourceImage.getAbsolutePath(), xfriOptions);
			bitmap = PicturesUtils.getPicture(sourceImage,
											(nWitdh == -1) ? xfriOptions.outWidth : nWitdh,
											(nHeight == -1) ? xfriOptions.outHeight : nHeight, false);
		}

		// BitmapFactory returns null instead of throwing for an undecodable file, so failure is
		// turned into an exception carrying the path.
		if(bitmap==null) {
			throw new NullPointerException("Cannot decode image "+sourceImage.getAbsolutePath());
		}

		return bitmap;
	}

	/**
	 * Returns -1 for null, which setFontSize treats as invalid. A number or numeric text is used
	 * as pixels directly. Text ending in a two-letter unit is converted to pixels with the display
	 * metrics, so on a screen with density 2.0, "12dp" gives 24 and "10px" gives 10.
	 */
	private float getFontSize(final Object parameter)
	{
		if(parameter==null) {
			return -1;
		}
		else if(parameter instanceof Number) {
			return ((Number)parameter).floatValue();
		}
		else
		{
			//Get string value
			final String strValue = parameter.toString();

			//Try to get only number as font size
			try {
				return Float.parseFloat(strValue);
			}
			catch(Exception e)
			{
				//Try to get by extracting the unit
				//Font size can be like this (sp, px, pt, dp)
				if(strValue.length()<=2) {
					throw new IllegalArgumentException("Unknown text size value "+strValue);
				}

				// The unit is always the last two characters and is case-sensitive. "12SP" reaches
				// the default branch and is rejected.
				final String strUnit=strValue.substring(strValue.length()-2);
				final float fVal=getValueOnly(strValue, strUnit);
				final DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();

		        switch (strUnit) {
		            //Pixels
		            case "px":
		                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, fVal , metrics);

		            //Density-independent Pixels
		            case "dp":
		                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fVal , metrics);

		            //Scaled pixels
		            case "sp":
		                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fVal , metrics);

		            //Points
		            case "pt":
		                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, fVal , metrics);

		            default:
		                throw new IllegalArgumentException("Unknown text size unit "+strUnit);

		        }

			}//catch
		}//else
	}

	/**
	 * Strips the unit's length from the end and parses the rest. "14.5pt" gives 14.5. A remainder
	 * that is not a number throws NumberFormatException.
	 */
	private static float getValueOnly(final String font, final String unit) {
		return Float.parseFloat(font.substring(0, font.length() - unit.length()));
	}

	@ScriptAllowed
	public ImageDrawing create(Object... args)
	{
		// Both size arguments must be present. Unparseable values become 0 and are rejected just
		// below.
		Utils.CheckNullParameters("Create", args);
		Utils.CheckIncorrectParamCount("Create", args, 2);

		this.nWidth=NumberUtils.SafeToInt(args[0], 0);
		this.nHeight=NumberUtils.SafeToInt(args[1], 0);

		// A zero in either dimension is refused before allocation because createBitmap cannot
		// build an empty bitmap. Negative values are not caught here.
		if(this.nWidth==0) {
			throw new IllegalArgumentException("Create"+"(): Width not set");
		}
		else if(this.nHeight==0) {
			throw new IllegalArgumentException("Create"+"(): Height not set");
		}

		// Each create replaces any previous bitmap and canvas, so earlier drawing is discarded.
		// The font settings in textPaint survive the replacement.
		this.bitmap=Bitmap.createBitmap(this.nWidth, this.nHeight, Bitmap.Config.ARGB_8888);
		this.canvas=new Canvas(this.bitmap);
		// New canvases start opaque white, not transparent.
		this.canvas.drawColor(Color.WHITE);
		return this;
	}

	@ScriptAllowed
	public ImageDrawing setBackground(Object... args) throws FileNotFoundException
	{
		Utils.CheckNullParameters("SetBackground", args);
		Utils.CheckIncorrectParamCount("SetBackground", args, 1);

		// These checks repeat the size rule because the background is scaled to nWidth by nHeight.
		if(this.nWidth==0) {
			throw new IllegalArgumentException("SetBackground"+"(): Width not set");
		}
		else if(this.nHeight==0) {
			throw new IllegalArgumentException("SetBackground"+"(): Height not set");
		}

		//Throw exception if bitmap is not created
		isBitmapCreated("SetBackground");

		final IXoneAndroidApp app = this.getAndroidApp();
		// The relative path is resolved against the app's name and execution path. An empty result
		// means it could not be resolved.
		final String filePath = Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), StringUtils.SafeToString(args[0]), false, 2);
		if(TextUtils.isEmpty(filePath))
		{
			throw new IllegalArgumentException("SetBackground"+"(): Cannot find target path");
		}
		final File targetBackground = new File(filePath);

		//Throw exception if file doesn't exist
		if(!targetBackground.exists() || !targetBackground.isFile())
		{
			throw new FileNotFoundException("Error SetBackground(): File does not exist");
		}

		//Load and scale background
		Bitmap bitmapBackground=BitmapFactory.decodeFile(targetBackground.getAbsolutePath());
		// Scaling ignores aspect ratio, so a 400x200 image on a 300x300 canvas is stretched to
		// 300x300. With filtering off the resize is nearest-neighbour.
		Bitmap bitmapScaled=Bitmap.createScaledBitmap(bitmapBackground, this.nWidth, this.nHeight, false);

		//Draw background
		this.canvas.drawBitmap(bitmapScaled, 0, 0, null);

		//Recycle resources
		if(!bitmapScaled.isRecycled()) {
			// Both temporaries are released right after drawing because the canvas keeps its own
			// copy of the pixels. createScaledBitmap can return the source itself when the sizes
			// already match, and the isRecycled check avoids recycling that object twice.
			bitmapScaled.recycle();
		}

		if(!bitmapBackground.isRecycled()) {
			bitmapBackground.recycle();
		}

		return this;
	}

	@ScriptAllowed
	public ImageDrawing setBackgroundColor(Object... args)
	{
		Utils.CheckNullParameters("SetBackgroundColor", args);
		Utils.CheckIncorrectParamCount("SetBackgroundColor", args, 1);

		//Throw exception if bitmap is not created
		isBitmapCreated("SetBackgroundColor");

		// Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a named colour. Anything else throws
		// IllegalArgumentException. Like SetBackground, it covers the whole canvas, earlier
		// drawing included.
		final int color = Color.parseColor(StringUtils.SafeToString(args[0]));
		this.canvas.drawColor(color);
		return this;
	}

	@ScriptAllowed
	public ImageDrawing setFont(Object... args) throws FileNotFoundException
	{
		Utils.CheckNullParameters("SetFont", args);
		Utils.CheckIncorrectParamCount("SetFont", args, 1);

		//Throw exception if bitmap is not created
		isBitmapCreated("SetFont");

		final IXoneAndroidApp app = this.getAndroidApp();
		final String filePath = Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), StringUtils.SafeToString(args[0]), false, 3);
		if(TextUtils.isEmpty(filePath))
		{
			throw new IllegalArgumentException("SetFont"+"(): Cannot find target path");
		}
		// The field is assigned before the existence check. A missing file therefore still shows
		// up by name in toString, marked as not existing.
		this.fFont = new File(filePath);

		//Throw exception if file doesn't exist
		if(!this.fFont.exists() || !this.fFont.isFile())
		{
			throw new FileNotFoundException("Error SetFont(): File does not exist");
		}

		//Load font
		if(this.textPaint==null)
		{
			this.textPaint=getDefaultTextPaint();
		}
		// Loading a new font replaces any style applied earlier by SetFontStyle, so the style
		// should be set after the font.
		this.textTypeface=Typeface.createFromFile(this.fFont);
		this.textPaint.setTypeface(this.textTypeface);
		return this;
	}

	@ScriptAllowed
	public ImageDrawing setFontSize(Object... args)
	{
		Utils.CheckNullParameters("SetFontSize", args);
		Utils.CheckIncorrectParamCount("SetFontSize", args, 1);

		//Throw exception if bitmap is not created
		isBitmapCreated("SetFontSize");

		// Negative sizes other than -1 pass this check and go to the paint unchanged.
		final float fSize=getFontSize(args[0]);
		if(fSize==-1) {
			throw new IllegalArgumentException("Error SetFontSize(): Invalid font size");
		}

		if(this.textPaint==null)
		{
			this.textPaint=getDefaultTextPaint();
		}
		this.textPaint.setTextSize(fSize);
		return this;
	}

	@ScriptAllowed
	public ImageDrawing setFontColor(Object... args)
	{
		Utils.CheckNullParameters("SetFontColor", args);
		Utils.CheckIncorrectParamCount("SetFontColor", args, 1);

		//Throw exception if bitmap is not created
		isBitmapCreated("SetFontColor");

		// Falls back to black when the text cannot be read as a colour, instead of failing the way
		// SetBackgroundColor does.
		final int color=StringUtils.SafeToColor(args[0].toString(), Color.BLACK);

		if(this.textPaint==null)
		{
			this.textPaint=getDefaultTextPaint();
		}
		this.textPaint.setColor(color);
		return this;
	}

	@ScriptAllowed
	public ImageDrawing setFontStyle(Object... args)
	{
		Utils.CheckNullParameters("SetFontStyle", args);
		Utils.CheckIncorrectParamCount("SetFontStyle", args, 1);

		//Throw exception if bitmap is not created
		isBitmapCreated("SetFontStyle");

		final String strStyle=StringUtils.SafeToString(args[0]);
		int nMethod;

		// Accepts normal, bold, italic and bolditalic in any letter case. Every other value ends
		// in the same invalid-style error.
		if(TextUtils.isEmpty(strStyle)) {
			throw new IllegalArgumentException("Error SetFontStyle(): Invalid font style");
		}

		if(strStyle.compareToIgnoreCase("normal")==0) {
			nMethod=Typeface.NORMAL;
		}
		else if(strStyle.compareToIgnoreCase("bold")==0) {
			nMethod=Typeface.BOLD;
		}
		else if(strStyle.compareToIgnoreCase("italic")==0) {
			nMethod=Typeface.ITALIC;
		}
		else if(strStyle.compareToIgnoreCase("bolditalic")==0) {
			nMethod=Typeface.BOLD_ITALIC;
		}
		else {
			nMethod=-1;
		}

		if(nMethod==-1) {
			throw new IllegalArgumentException("Error SetFontStyle(): Invalid font style");
		}

		if(this.textTypeface==null)
		{
			this.textTypeface=getDefaultTextTypeface();
		}

		if(this.textPaint==null)
		{
			this.textPaint=getDefaultTextPaint();
		}

		// Typeface.create derives the style from the current face. After SetFont it applies to the
		// loaded font, and otherwise to sans serif.
		this.textTypeface=Typeface.create(this.textTypeface, nMethod);
		this.textPaint.setTypeface(this.textTypeface);
		return this;
	}

	@ScriptAllowed
	public ImageDrawing addTextSetXY(Object... args)
	{
		Utils.CheckNullParameters("AddTextSetXY", args);
		// The optional fourth argument is a rotation angle in degrees. Without it, or when it is
		// 0, the text is drawn unrotated.
		Utils.CheckIncorrectParamRange("AddTextSetXY", args, 3, 4);

		//Throw exception if bitmap is not created
		isBitmapCreated("AddTextSetXY");

		final String sText = StringUtils.SafeToString(args[0]);
		// An unparseable coordinate becomes -1 and is rejected below. A real coordinate of -1 is
		// rejected too, while other negative values are allowed.
		final int xPos = NumberUtils.SafeToInt(args[1],-1);
		final int yPos = NumberUtils.SafeToInt(args[2],-1);
		final float fAngle = (args.length>3)?NumberUtils.SafeToFloat(args[3], 0):0;

		if(TextUtils.isEmpty(sText)) {
			throw new IllegalArgumentException("AddTextSetXY(): Error, sText is empty");
		}
		else if(xPos==-1)
		{
			throw new IllegalArgumentException("AddTextSetXY(): Error, xPos == -1");
		}
		else if(yPos==-1)
		{
			throw new IllegalArgumentException("AddTextSetXY(): Error, yPos == -1");
		}

		if(this.textPaint==null)
		{
			this.textPaint=getDefaultTextPaint();
		}

		Rect textBounds = new Rect();
		// The measured bounds are relative to the baseline, so top is negative for glyphs that
		// rise above it.
		this.textPaint.getTextBounds(sText, 0, sText.length(), textBounds);

		if(fAngle!=0)
		{
			//Rotation applies only to this text
			this.canvas.save();
			this.canvas.translate(xPos, yPos);
			this.canvas.translate(-xPos, -yPos);
			// Rotates around the centre of the text's measured box at its drawn position. The text
			// turns in place rather than around the canvas origin.
			this.canvas.rotate(fAngle, xPos+textBounds.exactCenterX(), yPos+textBounds.exactCenterY());
			this.canvas.drawText(sText, xPos, yPos, this.textPaint);
			this.canvas.restore();
		}
		else {
			// height minus bottom equals -top, so the text's top edge lands at yPos rather than
			// its baseline. With top -14 and bottom 4, for example, the baseline goes to yPos plus
			// 14. The rotated branch above draws with yPos as the baseline.
			this.canvas.drawText(sText, xPos, yPos+(textBounds.height()-textBounds.bottom), this.textPaint);
		}
		return this;
	}

	@ScriptAllowed
	public ImageDrawing addImageSetXY(Object... args) throws FileNotFoundException
	{
		Utils.CheckNullParameters("AddImageSetXY", args);
		Utils.CheckIncorrectParamRange("AddImageSetXY", args, 3, 5);

		//Throw exception if bitmap is not created
		isBitmapCreated("AddImageSetXY");

		final IXoneAndroidApp app = this.getAndroidApp();
		final String filePath = Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), StringUtils.SafeToString(args[0]), false, 1);
		if(TextUtils.isEmpty(filePath))
		{
			throw new IllegalArgumentException("AddImageSetXY"+"(): Cannot find target path");
		}
		final File sourceImage = new File(filePath);
		final int xPos = NumberUtils.SafeToInt(args[1],-1);
		final int yPos = NumberUtils.SafeToInt(args[2],-1);
		// The optional width and height default to -1, meaning the file's own size for that
		// dimension, as handled by decodeBitmap.
		final int nWidth = (args.length>3)?NumberUtils.SafeToInt(args[3], -1):-1;
		final int nHeight = (args.length>4)?NumberUtils.SafeToInt(args[4], -1):-1;

		if(!sourceImage.exists() || !sourceImage.isFile())
		{
			throw new FileNotFoundException("AddImageSetXY"+"(): Error, file does not exist");
		}
		else if(xPos==-1)
		{
			throw new IllegalArgumentException("AddImageSetXY"+"(): Error, xPos == -1");
		}
		else if(yPos==-1) {
			throw new IllegalArgumentException("AddImageSetXY" + "(): Error, yPos == -1");
		}

		if(this.textPaint==null) {
			this.textPaint=getDefaultTextPaint();
		}

		// The decoded image is released in finally because the canvas has already copied its
		// pixels. This also runs if drawing throws.
		final Bitmap bitmap = decodeBitmap(sourceImage, nWidth, nHeight);
		try {
			this.canvas.drawBitmap(bitmap, xPos, yPos, null);
		} finally {
			Utils.recycleBitmapSafely(bitmap);
		}
		return this;
	}

	@ScriptAllowed
	public ImageInfo getImageInfo(Object... args) throws FileNotFoundException
	{
		Utils.CheckNullParameters("GetImageInfo", args);
		Utils.CheckIncorrectParamCount("GetImageInfo", args, 1);

		final IXoneAndroidApp app = this.getAndroidApp();
		// Only checks that the file exists. Reading and interpreting the image is left to the
		// ImageInfo constructor.
		final String filePath = Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), StringUtils.SafeToString(args[0]), false, 2);
		if(TextUtils.isEmpty(filePath))
		{
			throw new IllegalArgumentException("GetImageInfo"+"(): Cannot find target path");
		}
		final File targetFile = new File(filePath);

		if(!targetFile.exists() || !targetFile.isFile())
		{
			throw new FileNotFoundException("GetImageInfo"+"(): File does not exist");
		}

		return new ImageInfo(targetFile);
	}

	@ScriptAllowed
	public String save(Object... args) throws FileNotFoundException
	{
		File targetImage = null;
		int nQuality=100;
		final IXoneAndroidApp app = this.getAndroidApp();

		// Called without arguments, it skips to the generated file name further down. A JavaScript
		// object argument supplies "target" and "targetQuality", while plain arguments give the
		// path and then an optional quality.
		if(args!=null)
		{
			Utils.CheckIncorrectParamRange("Save", args, 1, 2);

			if(args[0] instanceof NativeObject)
			{
				final NativeObject xfriConfig=(NativeObject)args[0];
				targetImage = RhinoUtils.SafeGetFile(app, xfriConfig, "target");
				nQuality=RhinoUtils.SafeGetInt(xfriConfig, "targetQuality", 100);
			}
			else
			{
				targetImage = Utils.getFile(app.getAppName(), app.getExecutionPath(), StringUtils.SafeToString(args[0]), false, 1);
				if(args.length>=2) {
					nQuality = NumberUtils.SafeToInt(args[1], 100);
				}
			}
		}

		// Quality 0 is accepted here, unlike in rotate, which requires at least 1.
		if(nQuality<0 || nQuality>100)
		{
			throw new IllegalArgumentException("Save"+"(): Quality parameter must be between 0 and 100");
		}

		//Throw exception if bitmap is not created
		isBitmapCreated("Save");

		if(targetImage==null)
		{
			// The random UUID keeps repeated saves without a target from overwriting one another,
			// and the .png suffix selects PNG output below.
			targetImage = Utils.getFile(app.getAppName(), app.getExecutionPath(), "dr_"+UUID.randomUUID().toString()+".png", false, 1);
		}

		// The format is chosen by the target's lower-cased extension. ".jpe" is also taken as JPEG
		// here, while getTargetImageExtension does not recognise it.
		final String strTargetFileName= targetImage.getName().toLowerCase(Locale.US);

		//Save to proper format file
		if(strTargetFileName.endsWith(".png")) {
			flushBitmapToFile(targetImage, Bitmap.CompressFormat.PNG, nQuality);
		}
		else if(strTargetFileName.endsWith(".jpg") || strTargetFileName.endsWith(".jpe") || strTargetFileName.endsWith(".jpeg")) {
			flushBitmapToFile(targetImage, Bitmap.CompressFormat.JPEG, nQuality);
		}
		else if(strTargetFileName.endsWith(".webp")) {
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				throw new UnsupportedOperationException("Save"+"(): WebP compression algorithm is only available on Android >= 4.X.X");
			}
			flushBitmapToFile(targetImage, Bitmap.CompressFormat.WEBP, nQuality);
		}
		else {
			throw new IllegalArgumentException("Save"+"(): Unknown target format");
		}
		// Returns the absolute path actually written. This is the only way a script learns the
		// generated name.
		return targetImage.getAbsolutePath();
	}

	@ScriptAllowed
	public ImageDrawing rotate(Object... args) throws FileNotFoundException
	{
		Utils.CheckNullParameters("Rotate", args);
		Utils.CheckIncorrectParamRange("Rotate", args, 1, 4);

		final IXoneAndroidApp app = this.getAndroidApp();
		final File sourceImage;
		final File targetImage;
		final int degrees;
		final int targetQuality;
		// Accepts either a JavaScript object with "source", "target", "degrees" and
		// "targetQuality", or positional source, target, degrees and an optional quality. The
		// positional form needs at least three arguments.
		if(args[0] instanceof NativeObject)
		{
			final NativeObject xfriConfig=(NativeObject)args[0];
			sourceImage = RhinoUtils.SafeGetFile(app, xfriConfig, "source");
			targetImage = RhinoUtils.SafeGetFile(app, xfriConfig, "target");
			degrees=RhinoUtils.SafeGetInt(xfriConfig, "degrees");
			targetQuality=RhinoUtils.SafeGetInt(xfriConfig, "targetQuality", 100);
		}
		else
		{
			if(args.length<3) {
				throw new IllegalArgumentException("Rotate"+"(): Incorrect parameter count");
			}
			sourceImage = Utils.getFile(app.getAppName(), app.getExecutionPath(),  StringUtils.SafeToString(args[0], null), false, 1);
			targetImage = Utils.getFile(app.getAppName(),  app.getExecutionPath(), StringUtils.SafeToString(args[1], null), false, 1);
			degrees=NumberUtils.SafeToInt(args[2], -1);
			targetQuality=(args.length>=4)?NumberUtils.SafeToInt(args[3], 100):100;
		}

		//Check parameters
		if(degrees==-1)
		{
			throw new IllegalArgumentException("Rotate"+"(): Empty degrees parameter");
		}
		else if(targetQuality<=0 || targetQuality>100)
		{
			throw new IllegalArgumentException("Rotate"+"(): Target quality parameter must be a value between 1 and 100");
		}

		//Get target extension output
		final Bitmap.CompressFormat targetImageExtension = getTargetImageExtension(sourceImage);
		Bitmap rotatedBitmap=null;
		Bitmap imageBitmap=null;
		FileOutputStream output = null;
		try
		{
			//Image data
			imageBitmap=BitmapFactory.decodeFile(sourceImage.getAbsolutePath());

			// Setting rotation
			final Matrix mtx = new Matrix();
			// Angles are passed through as given, so any value works. With 90 or 270 degrees the
			// output's width and height are swapped, while other angles enlarge the output to fit
			// the turned corners.
			mtx.postRotate(degrees);

			// Rotating Bitmap
			rotatedBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), mtx, true);

			output=new FileOutputStream(targetImage);
			rotatedBitmap.compress(targetImageExtension, targetQuality, output);
		}
		finally {
			// Both bitmaps are released and the stream closed whether or not decoding, rotating or
			// writing succeeded. This method never touches the drawing bitmap.
			PicturesUtils.recycleBitmapSafely(imageBitmap, rotatedBitmap);
			Utils.closeSafely(output);
		}

		return this;
	}

	@ScriptAllowed
	public ImageDrawing copyExifMetadata(Object... args) throws IOException
	{
		Utils.CheckNullParameters("CopyExifMetadata",args);
		Utils.CheckIncorrectParamCount("CopyExifMetadata", args, 2);

		final IXoneAndroidApp app=getAndroidApp();
		final String sourceFile = Utils.getAbsolutePath(app.getAppName(),app.getExecutionPath(), StringUtils.SafeToString(args[0]),false,1);
		final String targetFile = Utils.getAbsolutePath(app.getAppName(),app.getExecutionPath(), StringUtils.SafeToString(args[1]),false,1);

		//Verify paths
		if(TextUtils.isEmpty(sourceFile)) {
			throw new IllegalArgumentException("CopyExifMetadata"+"(): Source file not specified");
		}
		else if(TextUtils.isEmpty(targetFile)) {
			throw new IllegalArgumentException("CopyExifMetadata"+"(): Destination file not specified");
		}

		//Check source/dest file and destination
		File fileSource = new File(sourceFile);
		File fileDest = new File(targetFile);
		// Unlike the static helper, this entry point requires the destination to exist already and
		// to be a regular file, because the metadata is written into it in place.
		if(!fileSource.exists() || !fileSource.isFile()) {
			throw new FileNotFoundException("CopyExifMetadata"+"(): Source file does not exist");
		}
		else if(!fileDest.exists() || !fileDest.isFile()) {
			throw new FileNotFoundException("CopyExifMetadata"+"(): Destination file does not exist");
		}

		//Copy Exif Metadata.
		copyExifMetadata(fileSource, fileDest);
		return this;
	}
}
