/*
 * Converts map coordinates between the forms scripts and services supply and osmdroid geo points.
 * Those forms are Rhino JavaScript objects and arrays, "lat,lon" text, space-separated point lists
 * and encoded polylines. It also validates coordinates and HTTP responses, computes bounding boxes
 * and renders drawables to bitmaps. safeGetPolygon is the polygon entry point: it picks the
 * native-array reader, the space-separated reader or decode by the input's type and content. The
 * toLatLng overloads dispatch by runtime type and back toLatLngList and toGeoPointList. The only
 * field is a constant log tag, so the static methods need no call order.
 */
package com.pelvera.android.openstreetmap.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.utils.HttpStatusCodes;
import com.pelvera.android.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import xone.utils.NumberUtils;

public class OpenStreetTools
{
	public static void validate(@NonNull IGeoPoint geoPoint)
	{
		validate(geoPoint.getLatitude(), geoPoint.getLongitude());
	}

	public static void validate(double latitude, double longitude)
	{
		// Ranges are inclusive, so -90, 90, -180 and 180 all pass, and each check throws
		// IllegalArgumentException naming the bound. A NaN coordinate fails every comparison and
		// so passes.
		if(latitude < -90) throw new IllegalArgumentException("Latitude cannot be smaller than -90");
		if(latitude > 90) throw new IllegalArgumentException("Latitude cannot be bigger than 90");
		if(longitude < -180) throw new IllegalArgumentException("Longitude cannot be smaller than -180");
		if(longitude > 180) throw new IllegalArgumentException("Longitude cannot be bigger than 180");
	}

	public static void validateHttpStatusCode(@NonNull HttpURLConnection conn) throws IOException
	{
		// getResponseCode sends the request if needed and reads the status. Any code other than
		// exactly 200, including other 2xx codes such as 204, becomes an IOException. Its message
		// carries the code, its text from HttpStatusCodes and the server's status message when
		// that is non-empty. Callers run this before reading the body.
		int nHttpStatus = conn.getResponseCode();
		if (nHttpStatus != 200)
		{
			String strServerResponse = conn.getResponseMessage();
			StringBuilder sb = new StringBuilder();

			sb.append("HTTP status code: ");
			sb.append(nHttpStatus);
			sb.append("\nDescription: ");
			sb.append(HttpStatusCodes.getStatusText(nHttpStatus));

			if(!TextUtils.isEmpty(strServerResponse))
			{
				sb.append("\nServer response: ");
				sb.append(strServerResponse);
			}

			throw new IOException(sb.toString());
		}
	}

	/**
	 * Each element goes through toLatLng(Object), so it may be a NativeObject, a NativeArray or
	 * "lat,lon" text. Text that does not split into two parts adds a null entry, and any other
	 * type throws IllegalArgumentException.
	 */
	@SuppressWarnings({"unused"})
	public static ArrayList<IGeoPoint> toGeoPointList(final Object[] alPoints)
	{
		ArrayList<IGeoPoint> outPutList = new ArrayList<>(alPoints.length);

		for (Object alPoint : alPoints)
			outPutList.add(toLatLng(alPoint));

		return outPutList;
	}

	public static ArrayList<IGeoPoint> toGeoPointList(NativeArray alPoints)
	{
		final ArrayList<IGeoPoint> outPutList = new ArrayList<>();

		for (int nCont = 0; nCont < alPoints.size(); nCont++)
		{
			// The casts require every element to be a NativeObject whose latitude and longitude
			// properties hold Double values; any other shape throws here instead of being skipped.
			final NativeObject obj = (NativeObject) alPoints.get(nCont);
            final double lat = (double) obj.get("latitude");
            final double lon = (double) obj.get("longitude");
			outPutList.add(new GeoPoint(lat, lon));
		}

		return outPutList;
	}

	// Decodes an encoded polyline string into a list of points
	@NonNull
	public static ArrayList<GeoPoint> decode(@NonNull final String encoded)
	{
		final int len = encoded.length();

		// Each pair of varints is an offset from the previous point in units of 1e-5 degrees, so
		// lat and lng hold running totals across the whole string.
		int index = 0;
		int lat = 0;
		int lng = 0;

		final ArrayList<GeoPoint> ret = new ArrayList<>();

		while (index < len)
		{
			int b;
			int shift = 0;
			// Starting result at 1 and subtracting 64 rather than 63 cancel out. A continuation
			// chunk adds its value bits plus 0x1f at its shift, and those bits carry with the
			// initial 1 into the bit the final chunk's minus one removes. Example: '?' gives b =
			// -1, result 0, delta 0; 'A' gives b = 1, result 2, delta +1; '@' gives b = 0, result
			// 1, delta -1.
			int result = 1;

			do
			{
				b = encoded.charAt(index++) - 63 - 1;
				result += b << shift;
				shift += 5;
			} while (b >= 0x1f);
			// The low bit of the zigzag value marks a negative delta, which ~(result >> 1)
			// restores, so result 3 gives -2 and result 4 gives +2.
			lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

			shift = 0;
			result = 1;

			// A string that ends after a latitude or inside a chunk makes charAt throw
			// StringIndexOutOfBoundsException, while an empty string returns an empty list.
			do
			{
				b = encoded.charAt(index++) - 63 - 1;
				result += b << shift;
				shift += 5;
			} while (b >= 0x1f);
			lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

			// Example: "??" yields one point at (0, 0), and "A@" yields (0.00001, -0.00001).
			ret.add(new GeoPoint(lat * 1e-5, lng * 1e-5));
		}

		return ret;
	}

	@Nullable
	private static ArrayList<GeoPoint> internalSafeGetFromString(@NonNull final String strPolygon)
	{
        final ArrayList<GeoPoint> list = new ArrayList<>();
        // Points are separated by single spaces and each is "lat,lon". A token with fewer than two
        // comma parts, such as the empty token between two spaces, is skipped. Parts after the
        // second are ignored, and non-numeric text throws NumberFormatException.
        final String[] s = strPolygon.split(" ");

        for (String ss : s)
        {
            String[] pos = TextUtils.split(ss, ",");
            if (pos.length < 2) continue;
            final double lat = Double.parseDouble(pos[0]);
            final double lon = Double.parseDouble(pos[1]);
            list.add(new GeoPoint(lat, lon));
        }

        return list;
	}

	private static ArrayList<GeoPoint> internalSafeGetFromNativeArrays(@NonNull NativeArray arrPolygon)
	{
        final ArrayList<GeoPoint> list = new ArrayList<>();
		for(Object objGeoPoint : arrPolygon)
        {
            // Object elements are read by property name, while anything else is turned to text and
            // read as "lat,lon" like one token of the space-separated form.
            if(objGeoPoint instanceof NativeObject)
            {
                list.add(internalSafeGetLocationFromNativeObject((NativeObject) objGeoPoint));
                continue;
            }

            String[] pos = TextUtils.split(objGeoPoint.toString(), ",");
            if(pos.length < 2) continue;
            final double lat = Double.parseDouble(pos[0]);
            final double lon = Double.parseDouble(pos[1]);
            list.add(new GeoPoint(lat, lon));
        }

        return list;
	}

	public static boolean isClosedPolygon(@NonNull final List<GeoPoint> polygon)
	{
		// An empty list makes get(0) throw, and a one-point list counts as closed because its
		// first and last element are the same object.
		final GeoPoint geoFirstPoint = polygon.get(0);
		final GeoPoint lastFirstPoint = polygon.get(polygon.size() - 1);

		return geoFirstPoint.equals(lastFirstPoint);
	}

    @Nullable
    private static GeoPoint internalSafeGetLocationFromNativeObject(@NonNull final NativeObject locationObject)
    {
        // Missing or non-numeric properties read as 0, so the latitud/longitud names are tried
        // only when both latitude and longitude values are 0.
        double lat = RhinoUtils.SafeGetDouble(locationObject, "latitude", 0d);
        double lon = RhinoUtils.SafeGetDouble(locationObject, "longitude", 0d);

        if(lat != 0 || lon != 0)
            return new GeoPoint(lat, lon);

        lat = RhinoUtils.SafeGetDouble(locationObject, "latitud", 0d);
        lon = RhinoUtils.SafeGetDouble(locationObject, "longitud", 0d);

        // Returns null when both pairs read as 0, which includes a point that really lies at (0,
        // 0).
        return(lat != 0 || lon != 0 ? new GeoPoint(lat, lon) : null);
    }

	@Nullable
	public static List<GeoPoint> safeGetPolygon(Object objPolygon)
	{
		if(objPolygon instanceof NativeArray)
		{
			final NativeArray arrPolygon = (NativeArray) objPolygon;
			// An empty script array gives null rather than an empty list, so callers must test for
			// null.
			if(arrPolygon.getLength() < 1) return null;

			return internalSafeGetFromNativeArrays(arrPolygon);
		}
		if(objPolygon instanceof CharSequence)
		{
			final String strPolygon = objPolygon.toString();
			// A space after the first character selects the space-separated "lat,lon" form, so
			// "40.1,-3.5 40.2,-3.6" is read as two points. Other text, including text whose only
			// space is at index 0, goes to decode, so "??" gives (0, 0). Types other than a script
			// array or text give null.
			if(strPolygon.indexOf(" ") > 0) return internalSafeGetFromString(strPolygon);

			return decode(strPolygon);
		}

		return null;
	}

	@Nullable
	public static BoundingBox getBoundingBox(@NonNull final IGeoPoint geoPoint)
	{
		// Each coordinate is clamped to the int range, which no valid coordinate reaches, so the
		// result is a zero-size box whose every edge sits on the given point.
		final double maxLatitude = geoPoint.getLatitude() < Integer.MAX_VALUE ?
			geoPoint.getLatitude() : Integer.MAX_VALUE;

		final double minLatitude = geoPoint.getLatitude() > Integer.MIN_VALUE ?
			geoPoint.getLatitude() : Integer.MIN_VALUE;

		final double maxLongitude = geoPoint.getLongitude() < Integer.MAX_VALUE ?
			geoPoint.getLongitude() : Integer.MAX_VALUE;

		final double minLongitude = geoPoint.getLongitude() > Integer.MIN_VALUE ?
			geoPoint.getLongitude() : Integer.MIN_VALUE;

		return new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
	}

	@Nullable
	public static BoundingBox getBoundingBox(String[] strArray)
	{
		// Every polyline is decoded into one list, so the box covers all points of all strings.
		ArrayList<IGeoPoint> lstPoints = new ArrayList<>();
		for(String strPolygon : strArray)
			lstPoints.addAll(decode(strPolygon));

		return getBoundingBox(lstPoints);
	}

	@Nullable
	public static BoundingBox getBoundingBox(@NonNull final String strPolygon)
	{
		return getBoundingBoxFromGeoPoints(decode(strPolygon));
	}

	@Nullable
	public static BoundingBox getBoundingBox(@NonNull final List<IGeoPoint> lstPoints)
	{
		// Starting values are inverted extremes so the first point replaces all four; with an
		// empty list they reach BoundingBox unchanged.
		double maxLatitude = Integer.MIN_VALUE;
		double minLatitude = Integer.MAX_VALUE;
		double maxLongitude = Integer.MIN_VALUE;
		double minLongitude = Integer.MAX_VALUE;

		for (IGeoPoint geoPoint : lstPoints)
		{
			double latitude = geoPoint.getLatitude();
			double longitude = geoPoint.getLongitude();

			if (latitude < minLatitude)
				minLatitude = latitude;

			if (latitude > maxLatitude)
				maxLatitude = latitude;

			if (longitude < minLongitude)
				minLongitude = longitude;

			if (longitude > maxLongitude)
				maxLongitude = longitude;
		}

		// Arguments follow osmdroid's BoundingBox order of north, east, south, west. Example:
		// points (1, 5) and (3, 2) give north 3, east 5, south 1 and west 2.
		return new BoundingBox(maxLatitude, maxLongitude, minLatitude, minLongitude);
	}

	/**
	 * Same scan as getBoundingBox(List<IGeoPoint>). It is kept separate because a List<GeoPoint>
	 * is not a List<IGeoPoint> in Java generics, and this form takes decode's result directly.
	 */
	public static BoundingBox getBoundingBoxFromGeoPoints(@NonNull final List<GeoPoint> lstPoints)
	{
		double maxLatitude = Integer.MIN_VALUE;
		double minLatitude = Integer.MAX_VALUE;
		double maxLongitude = Integer.MIN_VALUE;
		double minLongitude = Integer.MAX_VALUE;

		for (IGeoPoint geoPoint : lstPoints)
		{
			double latitude = geoPoint.getLatitude();
			double longitude = geoPoint.getLongitude();

			if (latitude < minLatitude)
				minLatitude = latitude;

			if (latitude > maxLatitude)
				maxLatitude = latitude;

			if (longitude < minLongitude)
				minLongitude = longitude;

			if (longitude > maxLongitude)
				maxLongitude = longitude;
		}

		return new BoundingBox(maxLatitude, maxLongitude, minLatitude, minLongitude);
	}

	@NonNull
	public static ArrayList<GeoPoint> toLatLngList(NativeArray jsList)
	{
		final ArrayList<GeoPoint> lstNewArray = new ArrayList<>();

		if(jsList == null) return lstNewArray;

		int nPointsCount;
		// A null or empty script array gives an empty list, never null. Each element goes through
		// toLatLng(Object), so unreadable text adds a null entry.
		if((nPointsCount = jsList.size()) == 0) return lstNewArray;

		for (int nCont = 0; nCont < nPointsCount; nCont++)
			lstNewArray.add(toLatLng(jsList.get(nCont)));

		return lstNewArray;
	}

	public static GeoPoint toLatLng(final Object objLatLng)
	{

		// Null gives null and the three script and text forms go to their overloads; any other
		// type, such as a Double, throws IllegalArgumentException.
		if (objLatLng == null) return null;

		if (objLatLng instanceof NativeObject) return toLatLng((NativeObject) objLatLng);
		if (objLatLng instanceof NativeArray) return toLatLng((NativeArray) objLatLng);
		if (objLatLng instanceof CharSequence) return toLatLng((CharSequence) objLatLng);

		throw new IllegalArgumentException("Unknown argument of type " + objLatLng.getClass().getSimpleName());
	}

	public static GeoPoint toLatLng(final NativeObject jsLatLng)
	{
		if (jsLatLng == null) return null;

        // Missing or non-numeric fields become 0, so an object without coordinates yields (0, 0)
        // rather than null.
        final double latitude = RhinoUtils.SafeGetDouble(jsLatLng, "latitude", 0d);
        final double longitude = RhinoUtils.SafeGetDouble(jsLatLng, "longitude", 0d);

		return new GeoPoint(latitude, longitude);
	}

	public static GeoPoint toLatLng(final NativeArray jsLatLng)
	{
		if (jsLatLng == null) return null;

        // Reads the named properties latitude and longitude of the array object, defaulting each
        // to 0 when missing or not numeric.
        final double latitude = NumberUtils.SafeToDouble(jsLatLng.get("latitude"), 0d);
        final double longitude = NumberUtils.SafeToDouble(jsLatLng.get("longitude"), 0d);

		return new GeoPoint(latitude, longitude);
	}

	public static GeoPoint toLatLng(final CharSequence jsLatLng)
	{
		if (TextUtils.isEmpty(jsLatLng)) return null;

        // Text must split on commas into exactly two parts, else the result is null. Each part is
        // trimmed before parsing, so " 40.4 , -3.7" gives (40.4, -3.7) while "40.4,-3.7,10" gives
        // null. A non-numeric part throws NumberFormatException.
        final String[] values = jsLatLng.toString().split(",");

        if (values == null) return null;
        if (values.length != 2) return null;

        final String strLatitude = values[0].trim();
        final String strLongitude = values[1].trim();

		return new GeoPoint(Double.parseDouble(strLatitude), Double.parseDouble(strLongitude));
	}

	@Nullable
	public static Bitmap getBitmapFromDrawable(@NonNull final Context context, @DrawableRes final int id)
	{
		// Resource id 0 never names a drawable, so it gives null without a lookup.
		if (id == 0) return null;
		return getBitmapFromDrawable(ContextCompat.getDrawable(context, id));
	}

	@Nullable
	public static Bitmap getBitmapFromDrawable(final Drawable drawable)
	{
		if (drawable == null) return null;
		// A BitmapDrawable already holds a bitmap, which is returned as is rather than redrawn.
		if (drawable instanceof BitmapDrawable)  return ((BitmapDrawable) drawable).getBitmap();

		// Before Lollipop the drawable is wrapped and mutated, so drawing it here does not change
		// state shared with other users of the same resource.
		final Drawable drawTmp = Build.VERSION.SDK_INT <  Build.VERSION_CODES.LOLLIPOP ?
			DrawableCompat.wrap(drawable).mutate(): drawable;

		// Other drawables are drawn at their intrinsic size into a new ARGB_8888 bitmap whose
		// whole area the bounds cover. A drawable without an intrinsic size reports -1, and
		// createBitmap then throws IllegalArgumentException.
		final Bitmap bitmap = Bitmap.createBitmap(drawTmp.getIntrinsicWidth(), drawTmp.getIntrinsicHeight(),
			Bitmap.Config.ARGB_8888);

		final Canvas canvas = new Canvas(bitmap);
		drawTmp.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawTmp.draw(canvas);

		return bitmap;
	}

    /**
     * Messages passed to DebugLog go to Utils.DebugLog under this tag.
     */
    private static final String TAG = "XOneOpenStreetMap";

    public static void DebugLog(final CharSequence msg)
    {
        Utils.DebugLog(TAG, msg);
    }
}
