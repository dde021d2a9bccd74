/*
 * Finds a road route between two points through a routing service over HTTP GET. getRoute checks
 * its inputs, then asks for the graph vertex closest to each point (cmd=fv). Only then does it
 * request the route between those vertices (cmd=fr) as GeoJSON, which becomes a Road, so the order
 * is fixed. Both requests normalise the base URL, check the status, read the body in chunks,
 * decode it as UTF-8, and close stream and connection in finally.
 */
package com.pelvera.android.openstreetmap.other;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.openstreetmap.data.Osm2poResponseData;
import com.pelvera.android.openstreetmap.geojson.GeoJson;
import com.pelvera.android.openstreetmap.osmdroidbonuspack.Road;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;

import xone.utils.ByteArrayBuffer;
import xone.utils.JsonUtils;

public class Osm2PoRouteTools
{
	@Nullable
	public static Road getRoute(
		@NonNull final String baseServiceUrlString,
			@NonNull final IGeoPoint origin,
				@NonNull final IGeoPoint destination) throws IOException, JSONException
	{
		// An empty base URL or an out-of-range point throws IllegalArgumentException before any
		// network work. Network and parse failures surface as IOException or JSONException.
		if(TextUtils.isEmpty(baseServiceUrlString)) throw new IllegalArgumentException("Empty base URL");
		OpenStreetTools.validate(origin);
		OpenStreetTools.validate(destination);

		final Osm2poResponseData source = getClosestVertex(baseServiceUrlString, origin);
		final Osm2poResponseData target = getClosestVertex(baseServiceUrlString, destination);

		return downloadRoute(baseServiceUrlString, source, target);
	}

	@Nullable
	private static Osm2poResponseData getClosestVertex(@NonNull final String serviceUrlString,
		@NonNull final IGeoPoint geoPoint) throws IOException
	{

		final double latitude = geoPoint.getLatitude();
		final double longitude = geoPoint.getLongitude();

		InputStream input = null;
		HttpURLConnection urlConnection = null;
		try
		{
			// A slash is added only when missing, so "base" and "base/" both become
			// "base/?cmd=fv&lat=40.4&lon=-3.7" for the point (40.4, -3.7).
			final String baseUrl = serviceUrlString.endsWith("/") ? serviceUrlString :
				serviceUrlString + "/";

			final String strUrlString = baseUrl +
				"?cmd=fv&lat=" + latitude +
				"&lon=" + longitude;

			URL url = new URL(strUrlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");

			// The status is checked before the body is read, so an error page is never parsed as a
			// vertex.
			OpenStreetTools.validateHttpStatusCode(urlConnection);

			input = urlConnection.getInputStream();
			ByteArrayBuffer baf = new ByteArrayBuffer(0);
			byte[] buffer = getDataBuffer();

			int current;
			// read returns -1 only at end of stream, and each pass appends just the count actually
			// read, which may be less than the buffer size.
			while (-1 != (current = input.read(buffer)))
				baf.append(buffer, 0, current);

			byte[] result = baf.toByteArray();

			// A body that is empty, or empty after decoding, is an IOException rather than a null
			// result.
			if (result != null && result.length > 0)
			{
				String strResponse = getString(result);

				if (TextUtils.isEmpty(strResponse))
					throw new IOException("Empty response from server");

				return new Osm2poResponseData(strResponse);
			}
			throw new IOException("Empty byte array response from server");
		} finally
		{
			// Runs on success and on every exception, so stream and connection are released even
			// when the status check throws.
			Utils.closeSafely(input);
			Utils.disconnectSafely(urlConnection);
		}
	}

	@Nullable
	private static Road downloadRoute(@NonNull final String serviceUrlString,
		@NonNull final Osm2poResponseData source,
			@NonNull final Osm2poResponseData target)
				throws IOException, JSONException
	{
		InputStream input = null;
		HttpURLConnection urlConnection = null;
		try
		{
			final String baseUrl = serviceUrlString.endsWith("/") ? serviceUrlString :
				serviceUrlString + "/";

			// Vertex ids from the two earlier answers go into a fixed query. It honours
			// restrictions and one-way streets, uses router 0 and asks for GeoJSON for the parser
			// below.
			final String strUrlString = baseUrl +
				"?cmd=fr&source=" + source.getVertex() +
				"&target=" + target.getVertex() +
				"&findShortestPath=false" +
				"&ignoreRestrictions=false" +
				"&ignoreOneWays=false" +
				"&routerId=0" +
				"&heuristicFactor=0.0" +
				"&maxCost=0.0" +
				"&hull=false" +
				"&format=geojson";

			URL url = new URL(strUrlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");

			OpenStreetTools.validateHttpStatusCode(urlConnection);

			input = urlConnection.getInputStream();
			ByteArrayBuffer baf = new ByteArrayBuffer(0);
			byte[] buffer = getDataBuffer();

			int current;
			while (-1 != (current = input.read(buffer)))
				baf.append(buffer, 0, current);

			byte[] result = baf.toByteArray();

			if (result != null && result.length > 0)
			{
				String strResponse = getString(result);

				if (TextUtils.isEmpty(strResponse))
					throw new IOException("Empty response from server");

                // Text that is not a JSON object yields null here and becomes an IOException
                // carrying the raw body.
                final JSONObject routeResponse = JsonUtils.SafeNewJsonObject(strResponse);
                if(routeResponse == null)
                    throw new IOException("Invalid response from server: " + strResponse);

                return new GeoJson(routeResponse).toRoad();
			}
			throw new IOException("Empty byte array response from server");
		} finally
		{
			Utils.closeSafely(input);
			Utils.disconnectSafely(urlConnection);
		}
	}

	private static String getString(final byte[] result)
	{
		String strResponse;
		// Both branches decode as UTF-8, with the charset-name form used before KitKat. Its
		// checked exception is rethrown unchecked, since every Java platform must support UTF-8.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			strResponse = new String(result, StandardCharsets.UTF_8);
		else
		{
			try
			{
				strResponse = new String(result, "UTF-8");
			} catch (UnsupportedEncodingException e)
			{
				throw ExceptionUtils.throwUnchecked(e);
			}
		}

		return strResponse;
	}

	private static byte[] getDataBuffer()
	{
		// A new 8192-byte buffer per call means concurrent downloads never share one.
		return new byte[8192];
	}
}
