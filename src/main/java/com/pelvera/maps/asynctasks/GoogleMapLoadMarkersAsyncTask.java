/*
 * Loads map markers for one data collection on a background thread and hands them to two list
 * adapters on the UI thread. onPreExecute empties both adapters. doInBackground finds which
 * collection properties hold the address, coordinates, icons and description styling, then walks
 * the rows either through a full load or by browsing, turning each row into a MarkerData that is
 * published one at a time. A row's position comes from its latitude/longitude fields, or else from
 * geocoding its address with the platform Geocoder or an HTTPS request. The map view is held
 * weakly, and once it is gone every step treats the task as cancelled.
 */
package com.pelvera.maps.asynctasks;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.maps.adapters.MapsListAdapter;
import com.pelvera.maps.adapters.PoisListAdapter;
import com.pelvera.maps.data.MarkerData;
import com.pelvera.maps.exceptions.LocationNotFoundException;
import com.pelvera.maps.tools.GoogleMapTools;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class GoogleMapLoadMarkersAsyncTask extends AsyncTask<Void, MarkerData, Exception>
{
	private static final String TAG = "GoogleMapLoadMarkersAsyncTask";

	/**
	 * Geocoding request URL with the API key appended, built on the first HTTP geocode and then
	 * shared by every instance for the life of the process.
	 */
	private static String sGeocoderJsonHttpsUrl;

	/**
	 * Held weakly so a running task does not keep the view alive; when the reference clears,
	 * isCancelledExtended reports true and the remaining work stops.
	 */
	private final WeakReference<XoneMapsViewEmbed> weakReferenceMapView;
	private final PoisListAdapter poisListAdapter;
	private final MapsListAdapter mapsListAdapter;
	private final IXoneCollection dataCollection;
	/**
	 * When true, a row with no findable location makes processItem return null, which
	 * onProgressUpdate ignores. When false, that row throws LocationNotFoundException, which ends
	 * the whole load and reaches onPostExecute.
	 */
	private final boolean bIgnoreGeocodingErrors;

	/**
	 * Names of the collection properties that hold each value, filled in doInBackground before any
	 * row is processed; null when no property carries the matching mapview-* flag.
	 */
	private String sPropAddress;
	private String sPropLatitude;
	private String sPropLongitude;
	/**
	 * Every property flagged as a description, kept in order so their values can be joined line by
	 * line.
	 */
	private IXmlNodeList lstPropDescription;
	private String sPropMarkerIcon;
	private String sPropRouteIcon;
	private String sPropDescriptionForecolor;
	private String sPropDescriptionFontsize;
	private String sPropDescriptionFont;

	public GoogleMapLoadMarkersAsyncTask(XoneMapsViewEmbed mapView, MapsListAdapter mapsListAdapter, PoisListAdapter poisListAdapter, IXoneCollection dataCollection, boolean bIgnoreGeocodingErrors) 
	{
		this.weakReferenceMapView = new WeakReference<XoneMapsViewEmbed>(mapView);
		this.mapsListAdapter = mapsListAdapter;
		this.poisListAdapter = poisListAdapter;
		this.dataCollection = dataCollection;
		this.bIgnoreGeocodingErrors = bIgnoreGeocodingErrors;
	}

	/**
	 * Runs on the UI thread before the background work, so the adapters are already empty when the
	 * first marker is published.
	 */
	@Override
	protected void onPreExecute()
	{
		try
		{
			poisListAdapter.reset();
			mapsListAdapter.clear();
		} 
		catch (Exception e)
		{
			handleError(e);
		} 
	}

	@Override
	protected Exception doInBackground(Void... arg0)
	{
		// With no collection the task finishes with no markers and no error, and onPostExecute
		// still runs.
		if(dataCollection == null)
			return null;

		// The thread name carries the collection name so this load can be told apart in thread
		// dumps.
		Thread.currentThread().setName(TAG + "::" + dataCollection.getName());

		try
		{
			if(isCancelledExtended())
				return null;

			// Each lookup takes the prop node flagged with one mapview-* attribute and keeps only
			// its name attribute, through GetNodeName.
			IXmlNode props = dataCollection.getProperties();

			sPropAddress               = GetNodeName(props.SelectSingleNode("prop", "mapview-address", "true"));				
			sPropLatitude              = GetNodeName(props.SelectSingleNode("prop", "mapview-latitude", "true"));
			sPropLongitude             = GetNodeName(props.SelectSingleNode("prop", "mapview-longitude", "true"));
			lstPropDescription         = props.SelectNodes("prop", "mapview-description", "true");				
			sPropMarkerIcon            = GetNodeName(props.SelectSingleNode("prop", "mapview-marker-icon", "true"));
			sPropRouteIcon             = GetNodeName(props.SelectSingleNode("prop", "mapview-route-icon", "true"));
			sPropDescriptionForecolor  = GetNodeName(props.SelectSingleNode("prop", "mapview-description-forecolor", "true"));
			sPropDescriptionFontsize   = GetNodeName(props.SelectSingleNode("prop", "mapview-description-fontsize", "true"));
			sPropDescriptionFont       = GetNodeName(props.SelectSingleNode("prop", "mapview-description-font", "true"));

			if(isCancelledExtended())
				return null;

			// loadall defaults to true. Browsing is used only when it is explicitly false and the
			// owner is not a new object, so new owners always take the load-all path.
			if(StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("loadall"), true) || isNewContentObject(dataCollection))
				loadItemsWithLoadAll();
			else
				loadItemsWithStartBrowse();

			return null;
		} 
		catch (Exception e)
		{
			// The exception is returned rather than thrown, so onPostExecute can report it on the
			// UI thread through handleError.
			return e;
		}
	}

	@Override
	protected void onProgressUpdate(MarkerData... values) 
	{
		// Markers published after cancellation or after the view is lost are dropped.
		if(isCancelledExtended())
			return;

		try
		{
			// add item to listviews:
			for(MarkerData item : values)
			{
				// Null entries come from processItem for rows that were skipped or interrupted by
				// cancellation.
				if(item != null)
				{
					mapsListAdapter.addItem(item);
					poisListAdapter.add(item);
				}
			}
		} 
		catch (Exception e)
		{
			handleError(e);
		}
	}
	
	@Override
	protected void onPostExecute(Exception ex)
	{
		if(ex != null)
		{
			handleError(ex);
			return;
		}

		try
		{
			XoneMapsViewEmbed mapView = getMapView();
			if(mapView == null)
				return;
			
			// Zooming and the drawer lock are applied only while the view is alive and the task is
			// not cancelled.
			if(!isCancelledExtended())
			{
				if(mapView.isZoomToPois())
					mapView.zoomToCoverAllMarkers(poisListAdapter.getPoisLocationCopy());

				if(poisListAdapter.getCount() > 0)
				{
					// Drawer unlocked
					mapView.setDrawerLockMode(0);
					poisListAdapter.notifyDataSetChanged();
				}
				else
					// Drawer locked closed
					mapView.setDrawerLockMode(1);
			}
		} 
		catch (Exception e)
		{
			handleError(e);
		}
	}

	private XoneMapsViewEmbed getMapView()
	{
		return weakReferenceMapView.get();
	}

	/**
	 * True only when check-owner (default true) is on, an owner object exists and its id string is
	 * empty. For example, with check-owner absent and an owner id of "" it returns true. An error
	 * while reading the id counts as not new.
	 */
	private static boolean isNewContentObject(IXoneCollection iCollection) throws Exception
	{
		if(iCollection == null)
			return false;

		if(!StringUtils.ParseBoolValue(iCollection.CollPropertyValue("check-owner"), true))
			return false;

		if(iCollection.getOwnerObject() == null)
			return false;

		try
		{
			return TextUtils.isEmpty(iCollection.getOwnerObject().GetObjectIdString());
		} 
		catch (Exception e)
		{
			return false;
		}
	}

	private void loadItemsWithLoadAll() throws Exception
	{
		if(isCancelledExtended())
			return;

		// LoadAll runs only when the collection is not already full, the owner is not new and
		// manual-load is not true. Otherwise the rows already in memory are used as they are.
		if(!dataCollection.getFull() && !isNewContentObject(dataCollection) && !StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("manual-load"), false))
			dataCollection.LoadAll();

		if(isCancelledExtended())
			return;

		long lCount = dataCollection.getCount();

		for(int i=0; i<lCount; i++)
		{
			// One publishProgress per row makes markers appear as they are found; a null result is
			// still published and filtered on the UI side.
			publishProgress(processItem(dataCollection.get(i)));
			if(isCancelledExtended())
				return;
		}
	}

	private void loadItemsWithStartBrowse() throws Exception
	{
		if(isCancelledExtended())
			return;

		// StartBrowse is paired with EndBrowse in the finally block, so browsing ends even on a
		// cancellation return or an exception.
		dataCollection.StartBrowse();

		try
		{
			if(isCancelledExtended())
				return;

			IXoneObject item = dataCollection.getCurrentItem();

			while(item != null)
			{
				publishProgress(processItem(item));
				if(isCancelledExtended())
					return;

				// A false result from MoveNext means there is no next row, which ends the loop.
				if(!dataCollection.MoveNext())
					break;

				item = dataCollection.getCurrentItem();
			}
		} 
		finally
		{
			dataCollection.EndBrowse();
		}	
	}

	/**
	 * Stored coordinates are tried first and the address second. A cancellation check follows each
	 * step, because geocoding can block on the network.
	 */
	private MarkerData processItem(IXoneObject item) throws Exception
	{
		String address = item.GetRawStringField(sPropAddress);

		LatLng location = findLocationByLatitudeLongitude(item);

		if(isCancelledExtended())
			return null;

		if(location == null)
			location = findLocationByAddress(address);

		if(isCancelledExtended())
			return null;

		if(location == null)
		{
			if (!bIgnoreGeocodingErrors)
				throw new LocationNotFoundException("Error, cannot find location on map");
			else
				return null;
		}

		MarkerData markerData = new MarkerData();

		markerData.setDataObject(item);
		markerData.setAddress(address);
		markerData.setLocation(location);

		addMarkerIcon(markerData);			
		addRouteIcon(markerData);
		addDescriptionForecolor(markerData);
		addDescriptionFontsize(markerData);
		addDescriptionFont(markerData);
		addDescription(markerData);

		return markerData;
	}

	/**
	 * Returns null when either property name is unset or both values parse to 0, since empty or
	 * unparsable text becomes 0. For example, lat "40.4" with lng "" gives (40.4, 0), while both
	 * empty gives null and falls back to the address.
	 */
	private LatLng findLocationByLatitudeLongitude(IXoneObject item) throws Exception
	{
		if(TextUtils.isEmpty(sPropLatitude) || TextUtils.isEmpty(sPropLongitude))
			return null;

		String sCurLatitude = item.GetRawStringField(sPropLatitude);
		String sCurLongitude = item.GetRawStringField(sPropLongitude);

		if(TextUtils.isEmpty(sCurLatitude))
			sCurLatitude = "0";

		if(TextUtils.isEmpty(sCurLongitude))
			sCurLongitude = "0";

		double dLatitude = NumberUtils.SafeToDouble(sCurLatitude, 0.0);
		double dLongitude = NumberUtils.SafeToDouble(sCurLongitude, 0.0);

		if(dLatitude == 0 && dLongitude == 0)
			return null;

		return new LatLng(dLatitude, dLongitude);
	}

	/**
	 * The view is needed only for its Context; a missing view or an empty address gives null
	 * without geocoding.
	 */
	private LatLng findLocationByAddress(String address)
	{
		XoneMapsViewEmbed mapView = getMapView();
		if(mapView == null)
			return null;
		
		if(TextUtils.isEmpty(address))
			return null;
		
		return getLatLngWithGeocoder(mapView.getContext(), address);
	}

	/**
	 * The icon field is resolved against the application path. An empty field or a path that
	 * cannot be resolved leaves the marker icon unset.
	 */
	private void addMarkerIcon(MarkerData markerData) throws Exception
	{
		if(TextUtils.isEmpty(sPropMarkerIcon))
			return;

		IXoneApp xoneApp = getAppData();
		if(xoneApp == null)
			return;

		String sIcon = StringUtils.SafeToString(markerData.getDataObject().GetRawStringField(sPropMarkerIcon));
		if(TextUtils.isEmpty(sIcon))
			return;

		String sAbsoluteIconPath = Utils.getAbsolutePath(xoneApp.getApplicationName(), xoneApp.getAppPath(), sIcon, false, 2);
		if(TextUtils.isEmpty(sAbsoluteIconPath))
			return;

		markerData.setMarkerIcon(new File(sAbsoluteIconPath));			
	}

	private void addRouteIcon(MarkerData markerData) throws Exception 
	{
		if(TextUtils.isEmpty(sPropRouteIcon))
			return;

		IXoneApp xoneApp = getAppData();
		if(xoneApp == null)
			return;				

		String sRouteIcon = StringUtils.SafeToString(markerData.getDataObject().GetRawStringField(sPropRouteIcon));
		if(TextUtils.isEmpty(sRouteIcon))
			return;

		String sAbsoluteRouteIconPath = Utils.getAbsolutePath(xoneApp.getApplicationName(), xoneApp.getAppPath(), sRouteIcon, false, 2);
		if(TextUtils.isEmpty(sAbsoluteRouteIconPath))
			return;

		markerData.setRouteIcon(new File(sAbsoluteRouteIconPath));
	}

	private void addDescriptionForecolor(MarkerData markerData) throws Exception 
	{
		if(TextUtils.isEmpty(sPropDescriptionForecolor))
			return;

		IXoneApp xoneApp = getAppData();
		if(xoneApp == null)
			return;
		
		String sColor = StringUtils.SafeToString(markerData.getDataObject().GetRawStringField(sPropDescriptionForecolor));
		if(TextUtils.isEmpty(sColor))
			return;

		// Black is passed to SafeToColor as the fallback when the color text cannot be parsed.
		markerData.setDescriptionForecolor(StringUtils.SafeToColor(sColor, Color.BLACK));
	}

	private void addDescriptionFontsize(MarkerData markerData) throws Exception
	{
		if(TextUtils.isEmpty(sPropDescriptionFontsize))
			return;

		IXoneApp xoneApp = getAppData();
		if(xoneApp == null)
			return;				

		String sFontsize = StringUtils.SafeToString(markerData.getDataObject().GetRawStringField(sPropDescriptionFontsize));
		if(TextUtils.isEmpty(sFontsize))
			return;

		// Unparsable size text becomes 0.
		markerData.setDescriptionFontsize(NumberUtils.SafeToInt(sFontsize, 0));
	}

	private void addDescriptionFont(MarkerData markerData) throws Exception
	{
		if(TextUtils.isEmpty(sPropDescriptionFont))
			return;

		IXoneApp xoneApp = getAppData();
		if(xoneApp == null)
			return;				

		String sFont = StringUtils.SafeToString(markerData.getDataObject().GetRawStringField(sPropDescriptionFont));
			String sAbsoluteFontPath = Utils.getAbsolutePath(xoneApp.getApplicationName(), xoneApp.getAppPath(), sFont, false, 3);

		if(TextUtils.isEmpty(sAbsoluteFontPath))
			return;

		// Any exception raised while loading the font file propagates through processItem and ends
		// the load in doInBackground.
		markerData.setDescriptionFont(Typeface.createFromFile(new File(sAbsoluteFontPath)));
	}

	/**
	 * Values are joined with newlines and no trailing separator, so "Name" and "City" give
	 * "Name\nCity". Because the separator depends on the builder's length, an empty first value
	 * gives "City" alone.
	 */
	private void addDescription(MarkerData markerData) throws Exception
	{
		StringBuilder sbDescription = new StringBuilder();

		for(int i=0; i<lstPropDescription.count(); i++)
		{
			if(sbDescription.length() > 0)
				sbDescription.append("\n");

			sbDescription.append(markerData.getDataObject().GetRawStringField(GetNodeName(lstPropDescription.get(i))));
		}

		markerData.setDescription(sbDescription.toString());
	}

	/**
	 * Blocking call that returns the first match for the address, or null when there is no match
	 * or on an IOException. It must run off the UI thread, as doInBackground does.
	 */
	public static LatLng getLatLngWithGeocoder(Context context, String address)
	{
		try
		{
    		// Geocoder.isPresent exists only from GINGERBREAD on, so older platforms always use
    		// the HTTP request.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			{
    			if (!Geocoder.isPresent()) 
    			{
    				return getLatLngWithGeocoderHttpRequest(context, address);
    			} 
    			else 
    			{
    				Geocoder geocoder = new Geocoder(context);

    				List<Address> addresses = geocoder.getFromLocationName(address, 1);

    				if(addresses == null || addresses.size() == 0)
    					return null;

    				Address add = addresses.get(0);			

    				return new LatLng(add.getLatitude(), add.getLongitude());
    			}
			}
			else
			{
				return getLatLngWithGeocoderHttpRequest(context, address);
			}	    				
		} 
		catch (IOException e)
		{
			e.printStackTrace();

			return null;
		}

	}

	private static LatLng getLatLngWithGeocoderHttpRequest(Context context, String address)
	{
		// The key is fetched only while the cached URL is empty, so later calls reuse the first
		// URL that was built.
		if(TextUtils.isEmpty(sGeocoderJsonHttpsUrl))
		{
			String apiKey = GoogleMapTools.getApiKey(context);
			
			sGeocoderJsonHttpsUrl = "https://maps.googleapis.com/maps/api/geocode/json?key=" + apiKey + "&address=";
		}

		if(TextUtils.isEmpty(sGeocoderJsonHttpsUrl))
			return null;

		OutputStream os = null;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        HttpsURLConnection conn = null;

        try
		{
        	final String CHARSET = "UTF-8";

        	// The address goes into a query parameter, so it must be URL-encoded
        	String query = sGeocoderJsonHttpsUrl + (address == null ? null : URLEncoder.encode(address, CHARSET));

        	final URL url = new URL(query);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestProperty("Accept-Charset", CHARSET);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + CHARSET);
            is = conn.getInputStream();
            int nStatusCode = conn.getResponseCode();

            // Any status code outside 200..300 is a failure
            if (nStatusCode < 200 || nStatusCode > 300)
               	return null;

        	isr = new InputStreamReader(is);
        	reader = new BufferedReader(isr);

     		StringBuilder sb = new StringBuilder();
	        String line;

		   	while ((line = reader.readLine()) != null)
		   		sb.append(line).append('\n');

		   	// The whole body is read into one string, because the JSON parser needs the complete
		   	// text.
		   	JSONObject result = new JSONObject(sb.toString());

		    String status = result.getString("status");

		    if (TextUtils.isEmpty(status))
		   		return null;

		   	// Any status other than OK, compared without case, means no usable result.
		   	if (status.compareToIgnoreCase("OK") != 0)
		   		return null;

		   	JSONArray results = result.getJSONArray("results");
		   	// Only the first result's geometry.location is used. An empty results array raises a
		   	// JSONException, which the catch below turns into null.
		   	JSONObject location = results.getJSONObject(0).getJSONObject("geometry").getJSONObject("location");

		   	return new LatLng(location.getDouble("lat"), location.getDouble("lng"));
		}
		catch (IOException e)
		{
			e.printStackTrace();

			return null;
		}
		catch (JSONException e)
		{
			e.printStackTrace();

			return null;
		}
		finally
		{
			// The streams and the connection are released on every exit path, including the early
			// returns.
			Utils.closeSafely(os, is, isr, reader);
			Utils.disconnectSafely(conn);
		}
	}

	private IXoneAndroidApp getAndroidApp()
	{
		XoneMapsViewEmbed mapView = getMapView();
		if(mapView == null)
			return null;
		
		// This cast requires the view's application object to implement IXoneAndroidApp.
		return (IXoneAndroidApp)mapView.getContext().getApplicationContext();
	}
	
	private IXoneApp getAppData()
	{
		IXoneAndroidApp androidApp = getAndroidApp();
		if(androidApp == null)
			return null;
		
		return androidApp.appData();
	}
	
	private IXoneActivity getActivity()
	{
		XoneMapsViewEmbed mapView = getMapView();
		if(mapView == null)
			return null;
		
		// This cast requires the view's context to be an activity that implements IXoneActivity.
		return (IXoneActivity)mapView.getContext();
	}
	
	/**
	 * A lost view counts as cancelled, so every check in this class also stops once the view is
	 * gone.
	 */
	private boolean isCancelledExtended()
	{
		if(getMapView() == null)
			return true;
		else
			return isCancelled();
	}
	
	/**
	 * A null node gives a null name, so a property that is not flagged leaves its field null and
	 * the matching add step skips it.
	 */
	private static String GetNodeName(IXmlNode node)
	{
		if(node == null)
			return null;

		return node.getAttrValue("name");
	}	
	
	/**
	 * After cancellation or view loss the error is only printed; otherwise the hosting activity
	 * handles it, and without an activity it is printed.
	 */
	private void handleError(Exception e)
	{
		if(e == null)
			return;
		
		if(isCancelledExtended())
		{
			e.printStackTrace();
			return;
		}
		
		IXoneActivity activity = getActivity();
		if(activity != null)
			activity.handleError(e);
		else
			e.printStackTrace();
	}
}
