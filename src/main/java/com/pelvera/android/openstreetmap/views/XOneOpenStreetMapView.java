/*
 * Embeds an osmdroid MapView in a drawer layout for the scripting runtime: the map sits in an
 * inner frame, and a list of points of interest slides in from the start edge. createView reads
 * the field's properties, builds the map, adds the standard overlays and starts an asynchronous
 * marker load from the bound collection. Refresh later clears the data overlays, reloads markers
 * and re-adds the stored routes, lines, areas and persisted markers. Script-callable methods add
 * and remove markers, areas, lines and routes, keep them in id-keyed maps and insert their
 * overlays at fixed list positions. Map taps, long presses, marker clicks and drags become script
 * events or selected-item actions, run on a serial executor. Many entry points move their map work
 * onto the UI thread when called from another thread.
 */
package com.pelvera.android.openstreetmap.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.DiscretePathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.SumPathEffect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.openstreetmap.R;
import com.pelvera.android.openstreetmap.adapters.OpenStreetPoisListAdapter;
import com.pelvera.android.openstreetmap.callbacks.OnMapActivityLifecycleCallback;
import com.pelvera.android.openstreetmap.callbacks.OnMouseWheelCallback;
import com.pelvera.android.openstreetmap.data.OpenStreetMarkerData;
import com.pelvera.android.openstreetmap.osmdroidbonuspack.OSRMRoadManager;
import com.pelvera.android.openstreetmap.osmdroidbonuspack.Road;
import com.pelvera.android.openstreetmap.osmdroidbonuspack.RoadManager;
import com.pelvera.android.openstreetmap.other.DottedPathEffect;
import com.pelvera.android.openstreetmap.other.LinePattern;
import com.pelvera.android.openstreetmap.other.OpenStreetTools;
import com.pelvera.android.openstreetmap.other.Osm2PoRouteTools;
import com.pelvera.android.openstreetmap.runnables.OpenStreetInitialZoomRunnable;
import com.pelvera.android.openstreetmap.script.OpenStreetMarkerScriptWrapper;
import com.pelvera.android.openstreetmap.threads.OpenStreetExecuteSelectedItemNodeAsyncTask;
import com.pelvera.android.openstreetmap.threads.OpenStreetLoadMarkersAsyncTask;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnMapClicked;
import com.pelvera.android.script.events.EventOnMapLongClicked;
import com.pelvera.android.script.events.EventOnMarkerDragEnd;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IMapScriptObject;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.MinimapOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.XOneAreaPolygon;
import org.osmdroid.views.overlay.XOneMarker;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import xone.runtime.core.CXoneNameValuePair;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Acts as its own map-event receiver, marker click and drag listener, and click listener for the
 * POIs button. DrawerLayout supplies the sliding POIs list: the first child added in init is the
 * content, and the list is the drawer.
 */
@ScriptAllowed
public class XOneOpenStreetMapView
		extends DrawerLayout
		implements
		IXoneView,
		IMapScriptObject,
		Marker.OnMarkerClickListener,
		View.OnClickListener,
		MapEventsReceiver,
		Marker.OnMarkerDragListener
{
	/**
	 * Positions in osmdroid's overlay list that addNewOverlay inserts at, from the map events
	 * overlay at 0 through the minimap at 9. Each later kind sits one index higher, and later list
	 * entries draw above earlier ones.
	 */
	public static final int MARKER_OVERLAY_INDEX_START_POSITION    = 1;
	private static final int MAP_EVENTS_OVERLAY_INDEX_START_POSITION = 0;
	private static final int AREA_OVERLAY_INDEX_START_POSITION     = MARKER_OVERLAY_INDEX_START_POSITION + 1;
	private static final int LINE_OVERLAY_INDEX_START_POSITION     = AREA_OVERLAY_INDEX_START_POSITION + 1;
	private static final int ROUTE_OVERLAY_INDEX_START_POSITION    = LINE_OVERLAY_INDEX_START_POSITION + 1;
	private static final int LOCATION_OVERLAY_INDEX_START_POSITION = ROUTE_OVERLAY_INDEX_START_POSITION + 1;
	private static final int ROTATION_OVERLAY_INDEX_START_POSITION = LOCATION_OVERLAY_INDEX_START_POSITION + 1;
	private static final int COMPASS_OVERLAY_INDEX_START_POSITION  = ROTATION_OVERLAY_INDEX_START_POSITION + 1;
	private static final int SCALE_OVERLAY_INDEX_START_POSITION    = COMPASS_OVERLAY_INDEX_START_POSITION + 1;
	private static final int MINIMAP_OVERLAY_INDEX_START_POSITION  = SCALE_OVERLAY_INDEX_START_POSITION + 1;

	/**
	 * Package names used by doApplicationInstalledCheck and bound to the navigation intent; each
	 * one has its own not-installed message.
	 */
	private static final String PACKAGE_NAME_GOOGLE_MAPS	= "com.google.android.apps.maps";

	private static final String PACKAGE_NAME_OSMAND			= "net.osmand";

	private static final String PACKAGE_NAME_OSMAND_PLUS	= "net.osmand.plus";

	/**
	 * Size of the POIs button in dp. The width is also how far the compass is moved right, so the
	 * two don't overlap.
	 */
	private static final float POIS_BUTTON_WIDTH_DP     = 80.0f;
	private static final float POIS_BUTTON_HEIGHT_DP    = 45.0f;

	/**
	 * Parent container from createView. doCreateView needs its activity to be a FragmentActivity
	 * and registers this view with it.
	 */
	private IEditBaseContent vParent;
	/**
	 * Collection named by the field's contents attribute. It feeds the marker loader and is
	 * returned to script by getContentCollection.
	 */
	private IXoneCollection dataCollection;
	/**
	 * zoom-to-my-location, default false: zoom to the first location fix once it arrives.
	 */
	private boolean bZoomToMyLocation;
	/**
	 * zoom-to-pois, default true; exposed through isZoomToPois.
	 */
	private boolean bZoomToPois;
	/**
	 * show-pois, default true. It adds the POIs button and moves the compass right; when false the
	 * drawer is locked closed instead.
	 */
	private boolean bShowPois;
	/**
	 * Set only at the very end of a complete doCreateView; while it is false, Refresh builds the
	 * view again.
	 */
	private boolean bIsCreated;
	/**
	 * Route polylines per route id. One id can hold several polylines when drawRoute is called
	 * again with it; clearRoute removes them and Refresh re-adds them.
	 */
	private HashMap<String, ArrayList<Polyline>> mapRoutePolylines = new HashMap<String, ArrayList<Polyline>>();
	/**
	 * Line polylines per line id, filled by addPointToLine; used for drawLine the way the route
	 * map is used for drawRoute.
	 */
	private HashMap<String, ArrayList<Polyline>> mapLinePolylines = new HashMap<String, ArrayList<Polyline>>();
	/**
	 * Markers added by script with persist set, keyed by marker id. Refresh re-adds them unless
	 * clear-markers-on-refresh is set; a ConcurrentHashMap, so script and UI threads can reach it
	 * without extra locking.
	 */
	private ConcurrentHashMap<String, OpenStreetMarkerScriptWrapper> mapExternalMarkers = new ConcurrentHashMap<String, OpenStreetMarkerScriptWrapper>();
	/**
	 * Script-drawn areas keyed by area id; drawing again with an existing id replaces the old
	 * polygon on the map.
	 */
	final ConcurrentHashMap<String, Polygon> mapExternalAreas = new ConcurrentHashMap<String, Polygon>();
	private final ConcurrentHashMap<String, Polyline> mapExternalPolylines = new ConcurrentHashMap<String, Polyline>();
	private XoneDataLayout dataLayout;
	/**
	 * The marker loader currently running; loadMarkers cancels it before starting another, and
	 * detaching cancels it.
	 */
	private OpenStreetLoadMarkersAsyncTask loadMarkersAsyncTask;
	/**
	 * Created in doOpenStreetMapCreate and null until then, which many methods check before
	 * touching the map.
	 */
	MapView openStreetMap;
	/**
	 * clear-lines-on-refresh, default true: when set, Refresh does not re-add routes, lines or
	 * areas.
	 */
	private boolean bClearLinesOnRefresh;
	/**
	 * clear-markers-on-refresh, default false: when unset, Refresh re-adds the persisted script
	 * markers.
	 */
	private boolean bClearMarkersOnRefresh;
	/**
	 * Drawer list of POIs, backed by poisListAdapter.
	 */
	private ListView navList;
	/**
	 * The collection's autocreatefill, default true; gates the marker load at map creation.
	 */
	private boolean bAutoCreateFill;
	/**
	 * Result of refreshVisibility; true hides the view and stops doRefreshInternal before any
	 * redraw.
	 */
	private boolean bDisableVisible;

	/**
	 * Reported by getZoom before the map exists, and used for the zoom to the first location fix.
	 */
	public static final double DEFAULT_ZOOM_LEVEL = 16.0;

	/**
	 * Passed to the marker loader; forced to true unless the app is debuggable.
	 */
	private boolean bIgnoreGeocodingErrors;
	private boolean bAllowRotate;
	private boolean bShowCompass;
	private boolean bShowScale;
	private boolean bShowMinimap;
	private boolean bOfflineMaps;
	/**
	 * storage-path property; when set, it replaces the default osmdroid base directory under the
	 * app cache.
	 */
	private String sStoragePath;
	private String sUserLocationIcon;
	private String sDirectionArrowIcon;
	/**
	 * Parent and screen sizes from createView or Refresh, used by refreshSize to resolve the width
	 * and height properties.
	 */
	private int nParentWidth;
	private int nParentHeight;
	private int nScreenWidth;
	private int nScreenHeight;
	/**
	 * Holds one entry per marker added through addMarkerInternal; onMarkerClick finds marker data
	 * here by id.
	 */
	private OpenStreetPoisListAdapter poisListAdapter;
	/**
	 * Typed as Object and created lazily on first attach; the instanceof check on detach skips
	 * unregistering when it was never created.
	 */
	private Object lifecycleCallback;
	private Button vShowPoisButton;
	/**
	 * Holds the MapView and the POIs button; it is the drawer's content child.
	 */
	private FrameLayout innerFrameLayout;
	/**
	 * Created without condition in addOverlays, so script methods that use it can count on it once
	 * the map is built.
	 */
	MyLocationNewOverlay myLocationOverlay;
	/**
	 * follow-location-on-background, default false; its negation is handed to the location
	 * overlay.
	 */
	private boolean bFollowLocationOnBackground;
	private RotationGestureOverlay rotationGestureOverlay;
	private CompassOverlay compassOverlay;
	private MinimapOverlay minimapOverlay;
	private ScaleBarOverlay scaleBarOverlay;
	/**
	 * Marker anchor fractions from marker-anchor-width and marker-anchor-height, passed to the
	 * marker loader. They default to 0.5 and 1.0, the icon's horizontal centre and its bottom
	 * edge.
	 */
	private float nMarkerAnchorWidth;
	private float nMarkerAnchorHeight;
	/**
	 * Data object of the field; read for its properties and event callbacks.
	 */
	private IXoneObject dataObject;
	/**
	 * Property name of the field; it keys every property and event lookup.
	 */
	private String sPropName;
	/**
	 * never, always, or anything else for show-and-fade; applied once in doOpenStreetMapCreate.
	 */
	private String sZoomButtonsVisibility;
	/**
	 * Collection-level repetition flags, default true, applied to the MapView.
	 */
	private boolean bVerticalMapRepetition;
	private boolean bHorizontalMapRepetition;
    /**
     * Bounds string from encoded-initial-bounds; when present, a posted runnable zooms to it after
     * the map is built.
     */
    private String sEncodedInitialBounds;

	/**
	 * The constructors only build the empty DrawerLayout; children are added later in init, which
	 * createView calls.
	 */
	public XOneOpenStreetMapView(Context context)
	{
		super(context);
    }

	public XOneOpenStreetMapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
    }

	public XOneOpenStreetMapView(Context context,
	                             AttributeSet attrs,
			                     int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
    }

	/**
	 * Runs the marker loader on the serial executor, so loads run one after another in the order
	 * they were started.
	 */
	@SuppressLint("NewApi")
	private static void executeTask(OpenStreetLoadMarkersAsyncTask task)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			//noinspection unchecked
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}
		else
		{
			//noinspection unchecked
			task.execute();
		}
	}

	/**
	 * Registers an activity lifecycle callback with the Application each time the view is
	 * attached. The same callback object is reused across attach cycles, which matches the
	 * unregister in onDetachedFromWindow.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		if (lifecycleCallback == null)
			lifecycleCallback = new OnMapActivityLifecycleCallback(this);

		((Application) getApplicationContext()).registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) lifecycleCallback);
	}

	/**
	 * Tears down in order: cancel the marker loader (true asks it to interrupt), strip the padding
	 * nulls, detach the map, then unregister the lifecycle callback.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		if (loadMarkersAsyncTask != null)
		{
			loadMarkersAsyncTask.cancel(true);
			loadMarkersAsyncTask = null;
		}

		if (openStreetMap != null)
		{
			// osmdroid's onDetach does not skip the empty slots that addNewOverlay leaves.
			openStreetMap.getOverlays().removeAll(java.util.Collections.singleton(null));
			openStreetMap.onDetach();
		}

		if (!(lifecycleCallback instanceof Application.ActivityLifecycleCallbacks))
			return;

		((Application) getApplicationContext()).unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) lifecycleCallback);
	}

	/**
	 * Only the POIs button is handled. A drawer locked closed means there is no POIs list to show,
	 * so the click only logs.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == vShowPoisButton)
		{
			if (getDrawerLockMode(Gravity.START) == LOCK_MODE_LOCKED_CLOSED)
			{
				OpenStreetTools.DebugLog("No POIs to show.");
				return;
			}

			openDrawer(Gravity.START);
		}
	}

	/**
	 * Builds the view from scratch. init creates a fresh inner frame and POIs list, the layout
	 * arguments are stored for refreshSize, the view is tagged with the property name, and
	 * doCreateView does the rest. Throws when the field lacks contents or its collection is
	 * missing.
	 */
	@Override
	public void createView(final Context context,
	                       final IXoneAndroidApp app,
	                       final IEditBaseContent vParent,
	                       final IXoneObject data,
	                       final XoneDataLayout dataLayout,
	                       final Boolean bResizeWidth,
	                       final Boolean bResizeHeight,
	                       final Boolean bHorzRepositionForResize,
	                       final Boolean bVertRepositionForResize,
	                       final IXoneCSSBaseObject cssBaseObject,
	                       final int nParentWidth,
	                       final int nParentHeight,
	                       final int nScreenWidth,
	                       final int nScreenHeight,
	                       final int nPointSize,
	                       final List<FrameBitmapData> bitmapFrames,
	                       final int nMaxMemory,
	                       final int nClassesToRecycle) throws Exception
	{
		init();

		this.vParent = vParent;
		this.dataObject = data;
		this.dataLayout = dataLayout;
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		this.sPropName = dataLayout.getPropData().getPropName();

		innerFrameLayout.removeAllViews();

		setTag(sPropName);

		doCreateView();
	}

	/**
	 * Stores the new layout arguments, then either builds the view, when creation never finished,
	 * or redraws in place through doRefreshInternal. When delegating to createView, it passes
	 * false for both resize flags and for horizontal repositioning.
	 */
	@Override
	public void Refresh(final Context context,
	                    final IXoneAndroidApp app,
	                    final IEditBaseContent vParent,
	                    final IXoneObject data,
	                    final XoneDataLayout dataLayout,
	                    final Boolean bResizeRepositionForResize,
	                    final IXoneCSSBaseObject cssBaseObject,
	                    final int nParentWidth,
	                    final int nParentHeight,
	                    final int nScreenWidth,
	                    final int nScreenHeight,
	                    final int nPointSize,
	                    final List<FrameBitmapData> bitmapFrames,
	                    final int nMaxMemory,
	                    final int nClassesToRecycle) throws Exception
	{
		this.vParent = vParent;
		this.dataObject = data;
		this.dataLayout = dataLayout;
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;

		if (!isCreated())
		{
			createView(context,
			           app,
			           vParent,
			           data,
			           dataLayout,
			           false,
			           false,
			           false,
			           bResizeRepositionForResize,
			           cssBaseObject,
			           nParentWidth,
			           nParentHeight,
			           nScreenWidth,
			           nScreenHeight,
			           nPointSize,
			           bitmapFrames,
			           nMaxMemory,
			           nClassesToRecycle);

			return;
		}

		doRefreshInternal();
	}

	// Until createView gives it its exact size, the view sits in its frame at wrap_content, which
	// DrawerLayout cannot measure (a dispatcher builds it later): it takes no room till then.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else
			setMeasuredDimension(0, 0);
	}

	@Override
	public boolean isCreated()
	{
		return bIsCreated;
	}

	@Override
	public IXoneCSSBaseObject getCSSItem()
	{
		return null;
	}

	/**
	 * Maps the clicked marker to its POIs entry by id. Returning false when there is no entry or
	 * no data object leaves the click unconsumed; true means a selected-item task was started.
	 */
	@SuppressWarnings("RedundantThrows")
	@Override
	public boolean onMarkerClick(Marker marker, MapView map)
	{
		try
		{
			OpenStreetMarkerData ob = poisListAdapter.findMarkerDataById(marker.getId());

			if (ob == null)
				return false;

			if (ob.getDataObject() == null)
				return false;

			return executeSelectedItem(ob.getDataObject());
		}
		catch (Exception ex)
		{
			handleError(ex);
		}

		return false;
	}

	@Override
	public void onMarkerDrag(Marker marker)
	{

	}

	/**
	 * addMarker sets this listener only on draggable XOneMarker instances, and the wrapper cast
	 * below relies on getting one. When the field defines onmarkerdragend, the final position and
	 * a marker wrapper go to the script as argument e; without a handler the drag end is ignored.
	 */
	@SuppressWarnings("RedundantThrows")
	@Override
	public void onMarkerDragEnd(Marker marker)
	{
		GeoPoint pt;

		pt = marker.getPosition();

		EventHolderList callback = dataObject.getEventCallback("onmarkerdragend", sPropName);

		if (callback != null)
		{
			Object[] evtargs;
			List<CXoneNameValuePair> evtArgList = new ArrayList<CXoneNameValuePair>();

			EventOnMarkerDragEnd evt = new EventOnMarkerDragEnd(dataObject.getOwnerApp(),
			                                                    dataObject,
			                                                    sPropName,
			                                                    pt.getLatitude(),
			                                                    pt.getLongitude(),
			                                                    null);

			evt.marker = new OpenStreetMarkerScriptWrapper(openStreetMap,
			                                               (XOneMarker) marker);

			evtArgList.add(new CXoneNameValuePair("e", evt));
			evtargs = evtArgList.toArray();

			EventCallbackAsyncTask asyncTask = new EventCallbackAsyncTask((IXoneActivity) getActivity(),
			                                                              dataObject,
			                                                              ((IXoneActivity) getActivity()).getHandler(),
			                                                              callback,
			                                                              evtargs,
			                                                              null,
			                                                              null);

			// The serial executor runs event callbacks one at a time, in the order the events
			// happened.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				//noinspection unchecked
				asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			}
			else
			{
				//noinspection unchecked
				asyncTask.execute();
			}
		}
	}

	@Override
	public void onMarkerDragStart(Marker marker)
	{
	}

	/**
	 * Called by the MapEventsOverlay at position 0 for a confirmed single tap. It returns true,
	 * consuming the tap, only when the field has an onmapclicked handler; that handler receives
	 * argument e with the tapped latitude and longitude.
	 */
	@Override
	public boolean singleTapConfirmedHelper(GeoPoint geoPoint)
	{
		EventHolderList callback = dataObject.getEventCallback("onmapclicked", sPropName);

		if (callback != null)
		{
			Object[] evtargs;
			List<CXoneNameValuePair> evtArgList = new ArrayList<CXoneNameValuePair>();

			EventOnMapClicked evt = new EventOnMapClicked(dataObject.getOwnerApp(),
			                                              dataObject,
			                                              sPropName,
			                                              geoPoint.getLatitude(),
			                                              geoPoint.getLongitude());

			evtArgList.add(new CXoneNameValuePair("e", evt));
			evtargs = evtArgList.toArray();

			EventCallbackAsyncTask asyncTask = new EventCallbackAsyncTask((IXoneActivity) getActivity(),
			                                                              dataObject,
			                                                              ((IXoneActivity) getActivity()).getHandler(),
			                                                              callback,
			                                                              evtargs,
			                                                              null,
			                                                              null);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				//noinspection unchecked
				asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			}
			else
			{
				//noinspection unchecked
				asyncTask.execute();
			}

			return true;
		}

		return false;
	}

	/**
	 * Same flow as a single tap, for onmaplongclicked; without that handler the long press returns
	 * false and is left to other overlays.
	 */
	@Override
	public boolean longPressHelper(GeoPoint geoPoint)
	{
		EventHolderList callback = dataObject.getEventCallback("onmaplongclicked", sPropName);

		if (callback != null)
		{
			Object[] evtargs;
			List<CXoneNameValuePair> evtArgList = new ArrayList<CXoneNameValuePair>();

			EventOnMapLongClicked evt = new EventOnMapLongClicked(dataObject.getOwnerApp(),
			                                                      dataObject,
			                                                      sPropName,
			                                                      geoPoint.getLatitude(),
			                                                      geoPoint.getLongitude());

			evtArgList.add(new CXoneNameValuePair("e", evt));
			evtargs = evtArgList.toArray();

			EventCallbackAsyncTask asyncTask = new EventCallbackAsyncTask((IXoneActivity) getActivity(),
			                                                              dataObject,
			                                                              ((IXoneActivity) getActivity()).getHandler(),
			                                                              callback,
			                                                              evtargs,
			                                                              null,
			                                                              null);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				//noinspection unchecked
				asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			}
			else
			{
				//noinspection unchecked
				asyncTask.execute();
			}

			return true;
		}

		return false;
	}

	/**
	 * Before the map exists, the default 16 is reported instead of a real level.
	 */
	@ScriptAllowed
	@Override
	public double getZoom()
	{
		if (openStreetMap == null)
			return DEFAULT_ZOOM_LEVEL;

		return openStreetMap.getZoomLevelDouble();
	}

	/**
	 * Takes latitude, longitude and an optional zoom, each parsed from its string form, so a
	 * non-numeric value throws NumberFormatException. Example: zoomTo(40.4, -3.7) animates to that
	 * point with the zoom capped at 16.
	 */
	@ScriptAllowed
	@Override
	public void zoomTo(Object... args)
	{
		Utils.CheckNullParameters("ZoomTo", args);
		Utils.CheckIncorrectParamRange("ZoomTo", args, 2, 3);

		double dlat = Double.parseDouble(StringUtils.SafeToString(args[0]));
		double dlon = Double.parseDouble(StringUtils.SafeToString(args[1]));
		double dzoom = 16.0;

		if (args.length > 2)
			dzoom = Double.parseDouble(StringUtils.SafeToString(args[2]));

		showLocation(new GeoPoint(dlat,
		                          dlon),
		             dzoom);
	}

	/**
	 * Turns all arguments into points and fits the map to their bounding box with animation. When
	 * called off the UI thread it hops to it, and errors on that path go to handleError instead of
	 * the caller.
	 */
	@ScriptAllowed
	@Override
	public void zoomToBounds(Object... args)
	{
		Utils.CheckNullParameters("ZoomToBounds", args);

		final BoundingBox box = OpenStreetTools.getBoundingBox(OpenStreetTools.toGeoPointList(args));

		if (Utils.isUiThread())
			openStreetMap.zoomToBoundingBox(box, true);
		else
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						openStreetMap.zoomToBoundingBox(box, true);
					}
					catch (Exception ex)
					{
						handleError(ex);
					}
				}
			});
	}

	/**
	 * Convenience overload; a null location or a missing map does nothing.
	 */
	public void showLocation(final Location location, final double dZoom)
	{
		if ((openStreetMap == null) || (location == null))
			return;
		
		showLocation(new GeoPoint(location.getLatitude(), location.getLongitude()), dZoom);
	}

	/**
	 * Fits a box around the single point with a 20 dp border and a two-second animation. dZoom is
	 * passed as the maximum zoom, so it caps how far the fit zooms in. At density 3.0 the border
	 * is 60 px.
	 */
	public void showLocation(final GeoPoint geoPoint, final double dZoom)
	{
		if ((openStreetMap == null) || (geoPoint == null))
			return;

		final BoundingBox box = OpenStreetTools.getBoundingBox(geoPoint);

		if (Utils.isUiThread())
			openStreetMap.zoomToBoundingBox(box,
			                                true,
			                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getDisplayMetrics()),
			                                dZoom,
			                                2000L);
		else
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						openStreetMap.zoomToBoundingBox(box,
						                                true,
						                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getDisplayMetrics()),
						                                dZoom,
						                                2000L);
					}
					catch (Exception ex)
					{
						handleError(ex);
					}
				}
			});
	}

	/**
	 * Returns null without moving the map when the location overlay is missing, disabled or has no
	 * fix yet. Otherwise it zooms to the last fix, at zoom 14 or the first argument, and returns
	 * an object with latitude and longitude.
	 */
	@ScriptAllowed
	@Override
	public Object zoomToMyLocation(Object... args)
	{
		if (myLocationOverlay == null)
			return null;

		if (!myLocationOverlay.isMyLocationEnabled())
			return null;

		Location loc = myLocationOverlay.getLastFix();

		if (loc == null)
			return null;

		double dzoom = 14.0;
		double dlat = loc.getLatitude();
		double dlon = loc.getLongitude();

		if (args.length > 0)
			dzoom = Double.parseDouble(StringUtils.SafeToString(args[0]));

		showLocation(new GeoPoint(dlat,
		                          dlon),
		             dzoom);

		NativeObject rv = new NativeObject();

		ScriptableObject.putProperty(rv, "latitude", dlat);
		ScriptableObject.putProperty(rv, "longitude", dlon);

		return rv;
	}

	@SuppressWarnings("RedundantThrows")
	@ScriptAllowed
	@Override
	public void restrictMapToBounds(Object... args)
	{
		throw new UnsupportedOperationException("RestrictMapToBounds" + "(): Not implemented yet");
	}

	/**
	 * Opening the drawer is view work, so it is moved onto the UI thread when the script runs
	 * elsewhere.
	 */
	@ScriptAllowed
	@Override
	public void showPoisMenu()
	{
		if (Utils.isUiThread())
			showDrawer();
		else
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					showDrawer();
				}
			});
	}

	/**
	 * Same thread handling as showPoisMenu, closing the drawer instead.
	 */
	@ScriptAllowed
	@Override
	public void hidePoisMenu()
	{
		if (Utils.isUiThread())
			hideDrawer();
		else
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					hideDrawer();
				}
			});
	}

	/**
	 * Same thread handling as showPoisMenu, switching the drawer between open and closed.
	 */
	@ScriptAllowed
	@Override
	public void togglePoisMenu()
	{
		if (Utils.isUiThread())
			toggleDrawer();
		else
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					toggleDrawer();
				}
			});
	}
	
	/**
	 * Takes an array of encoded polyline strings from script; a failed conversion returns false.
	 */
	@ScriptAllowed
	public boolean zoomToEncodeData(NativeArray pts)
	{
		String[] polylines = TypeConverter.toJava(pts, String[].class);
		
		if(polylines == null)
			return false;
		
		return internalZoomToEncodeData(polylines);
	}

	/**
	 * Varargs form of the same call; the arguments are converted to a string array first.
	 */
	@SuppressWarnings("unchecked")
	@ScriptAllowed
	@Override
	public boolean zoomToEncodeData(final Object... args)
	{
		Utils.CheckNullParameters("ZoomToEncodeData", args);
		
		String[] polylines = TypeConverter.toJava(args, String.class, String[].class);
		
		if(polylines == null)
			return false;
		
		return internalZoomToEncodeData(polylines);
	}

	@SuppressWarnings("RedundantThrows")
	@ScriptAllowed
	@Override
	public boolean removePolylines(Object... args)
	{
		throw new UnsupportedOperationException("RemovePolylines" + "(): Not implemented yet");
	}

	/**
	 * Returns false for an empty or unknown id. Otherwise it drops the area from the map and from
	 * mapExternalAreas, on the calling thread.
	 */
	@ScriptAllowed
	@Override
	public boolean removeArea(Object... args)
	{
		Utils.CheckNullParameters("RemoveArea", args);
		Utils.CheckIncorrectParamCount("RemoveArea", args, 1);

		String id = StringUtils.SafeToString(args[0]);

		if (TextUtils.isEmpty(id))
			return false;

		if (!mapExternalAreas.containsKey(id))
			return false;

		Polygon poly = mapExternalAreas.remove(id);

		if (poly != null)
			openStreetMap.getOverlays().remove(poly);

		return true;
	}

	@SuppressWarnings("RedundantThrows")
	@ScriptAllowed
	@Override
	public String drawEncode(Object... args)
	{
		throw new UnsupportedOperationException("DrawEncode" + "(): Not implemented yet");
	}

	/**
	 * Only an object argument is drawn; anything else returns an empty string instead of an id.
	 */
	@ScriptAllowed
	@Override
	public String drawEncodeArea(Object... args)
	{
		Utils.CheckNullParameters("DrawEncodeArea", args);
		Utils.CheckIncorrectParamCount("DrawEncodeArea", args, 1);

		if (args[0] instanceof NativeObject)
			return internalDrawEncodeArea((NativeObject) args[0]);

		return "";
	}

	/**
	 * Reads the polygon from the object's data key. An unreadable polygon becomes an empty point
	 * list, which is still drawn and registered; the area id is returned.
	 */
	@ScriptAllowed
	@Override
	public String drawArea(Object... args)
	{
		Utils.CheckNullParameters("DrawArea", args);
		Utils.CheckIncorrectParamCount("DrawArea", args, 1);

		if (!(args[0] instanceof NativeObject))
			return "";

		NativeObject ob = (NativeObject) args[0];

		Object points = RhinoUtils.SafeGetObject(ob, "data", null);

		List<GeoPoint> pts = OpenStreetTools.safeGetPolygon(points);

		if (pts == null)
			pts = new ArrayList<GeoPoint>();

		return internalDrawArea(ob, pts);
	}

	@SuppressWarnings("RedundantThrows")
	@ScriptAllowed
	@Override
	public void clearAllPolylines()
	{
		throw new UnsupportedOperationException("ClearAllPolylines" + "(): Not implemented yet");
	}

	/**
	 * Takes every stored area off the overlay list, then forgets them all. Synchronized like the
	 * overlay insert helpers.
	 */
	@ScriptAllowed
	@Override
	public synchronized void clearAllAreas()
	{
		if (mapExternalAreas.size() <= 0)
			return;

		List<Overlay> overlays = openStreetMap.getOverlays();

		for(Map.Entry<String, Polygon> entry: mapExternalAreas.entrySet())
			overlays.remove(entry.getValue());

		mapExternalAreas.clear();
	}

	@SuppressWarnings("RedundantThrows")
	@ScriptAllowed
	@Override
	public void startDistanceMeter(Object... args)
	{
		throw new UnsupportedOperationException("StartDistanceMeter" + "(): Not implemented yet");
	}

	@SuppressWarnings("RedundantThrows")
	@ScriptAllowed
	@Override
	public void stopDistanceMeter()
	{
		throw new UnsupportedOperationException("StopDistanceMeter" + "(): Not implemented yet");
	}

	/**
	 * A second call while rotation is on does nothing, since the overlay field is already set.
	 */
	@ScriptAllowed
	@Override
	public void enableRotation()
	{
		if (rotationGestureOverlay != null)
			return;

        rotationGestureOverlay = new RotationGestureOverlay(openStreetMap);
        rotationGestureOverlay.setEnabled(true);

		addNewOverlay(ROTATION_OVERLAY_INDEX_START_POSITION, rotationGestureOverlay);
	}

	/**
	 * Clearing the field lets enableRotation build a fresh overlay next time.
	 */
	@ScriptAllowed
	@Override
	public void disableRotation()
	{
		if (rotationGestureOverlay == null)
			return;

		removeOverlaySafe(rotationGestureOverlay);
		rotationGestureOverlay = null;
	}

	/**
	 * Sized to one fifth of the screen in each direction, e.g. 216 x 384 px on a 1080 x 1920
	 * display, and shares the map's tile-request handler.
	 */
	@ScriptAllowed
	@Override
	public void showMinimap()
	{
		if (minimapOverlay != null)
			return;

		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

		minimapOverlay = new MinimapOverlay(getContext(), openStreetMap.getTileRequestCompleteHandler());
		minimapOverlay.setWidth(dm.widthPixels / 5);
		minimapOverlay.setHeight(dm.heightPixels / 5);

		addNewOverlay(MINIMAP_OVERLAY_INDEX_START_POSITION, minimapOverlay);
	}

	/**
	 * Unlike hideCompass, the overlay is discarded rather than disabled.
	 */
	@ScriptAllowed
	@Override
	public void hideMinimap()
	{
		if (minimapOverlay == null)
			return;

		openStreetMap.getOverlays().remove(minimapOverlay);
		minimapOverlay = null;
	}

	/**
	 * A centred bar, offset by half the screen width horizontally and 10 px vertically.
	 */
	@ScriptAllowed
	@Override
	public void showScale()
	{
		if (scaleBarOverlay != null)
			return;

		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

		scaleBarOverlay = new ScaleBarOverlay(openStreetMap);
		scaleBarOverlay.setCentred(true);
		scaleBarOverlay.setScaleBarOffset(dm.widthPixels / 2, 10);

		addNewOverlay(SCALE_OVERLAY_INDEX_START_POSITION, scaleBarOverlay);
	}

	@ScriptAllowed
	@Override
	public void hideScale()
	{
		if (scaleBarOverlay == null)
			return;

		openStreetMap.getOverlays().remove(scaleBarOverlay);
		scaleBarOverlay = null;
	}

	/**
	 * The first call builds and adds the compass. Later calls only re-enable the existing one,
	 * which hideCompass disables without removing it.
	 */
	@ScriptAllowed
	@Override
	public void showCompass()
	{
		if (compassOverlay == null)
		{
			compassOverlay = new CompassOverlay(getContext(), new InternalCompassOrientationProvider(getContext()), openStreetMap);

			if (bShowPois)
			{
				// The compass centre is in dp: the default 35 dp becomes 115 dp, clear of the 80
				// dp button.
				float cx = getCompassCenterX(compassOverlay);
				float cy = getCompassCenterY(compassOverlay);

				// Move the compass to the right of the POIs button
				compassOverlay.setCompassCenter(cx + POIS_BUTTON_WIDTH_DP, cy);
			}

			compassOverlay.enableCompass();
			addNewOverlay(COMPASS_OVERLAY_INDEX_START_POSITION, compassOverlay);
		}
		else
			compassOverlay.enableCompass();
	}

	/**
	 * Keeps the overlay in the list so that showCompass can turn it back on.
	 */
	@ScriptAllowed
	@Override
	public void hideCompass()
	{
		if (compassOverlay == null)
			return;

		compassOverlay.disableCompass();
	}
	
	@Override
	public void setMapType(final Object... args)
	{
		throw new UnsupportedOperationException("SetMapType" + "(): Not implemented yet");
	}

	@ScriptAllowed
	@Override
	public IXoneCollection getContentCollection()
	{
		return dataCollection;
	}

	/**
	 * Accepts either one object (route id, waypoints or destination and source coordinates, mode,
	 * strokeColor, strokeWidth, urlType, url) or positional arguments: id, destination lat/lng,
	 * source lat/lng, mode and color. The chosen routing service returns a road, which becomes a
	 * polyline stored under the route id and added at the route position. The request runs on the
	 * calling thread. Throws on an unknown service type, on an empty url for osrm or osm2po, or
	 * when no road is found.
	 */
	@ScriptAllowed
	@Override
	public void drawRoute(final Object... args) throws IOException, JSONException
	{
		Utils.CheckNullParameters("DrawRoute", args);
		Utils.CheckIncorrectParamRange("DrawRoute", args, 1, 7);

		String routeId;
		String routeType = "default";
		String baseUrl = null;
		String mode = "driving";
		ArrayList<IGeoPoint> wPoints2 = null;

		int rColor = Color.BLUE;
		float width = 5.0f;

		if (args[0] instanceof NativeObject)
		{
			NativeObject ob = (NativeObject) args[0];

			routeId = RhinoUtils.SafeGetString(ob, "route", "");

			if (ob.containsKey("waypoints"))
			{
				wPoints2 = OpenStreetTools.toGeoPointList(RhinoUtils.SafeGetNativeArray(ob, "waypoints", null));
			}
			else if (ob.containsKey("destinationLatitude"))
			{
				wPoints2 = new ArrayList<IGeoPoint>();

				// The fallback -200 lies outside any valid latitude or longitude, so a missing
				// field gives validate an out-of-range point.
				double destLatitude = RhinoUtils.SafeGetDouble(ob, "destinationLatitude", -200);
				double destLongitude = RhinoUtils.SafeGetDouble(ob, "destinationLongitude", -200);
				GeoPoint destPoint = new GeoPoint(destLatitude, destLongitude);

				OpenStreetTools.validate(destPoint);
				wPoints2.add(destPoint);

				double srcLatitude = RhinoUtils.SafeGetDouble(ob, "sourceLatitude", -200);
				double srcLongitude = RhinoUtils.SafeGetDouble(ob, "sourceLongitude", -200);
				GeoPoint srcPoint = new GeoPoint(srcLatitude, srcLongitude);

				OpenStreetTools.validate(srcPoint);
				wPoints2.add(srcPoint);
			}
			else
				throw new IllegalArgumentException("DrawRoute" + "(): Error, empty destination latitude");

			mode = RhinoUtils.SafeGetString(ob, "mode", "driving");

			String bgColor = RhinoUtils.SafeGetString(ob, "strokeColor", "#0000FF");
			String sRouteType = RhinoUtils.SafeGetString(ob, "urlType", "default");

			baseUrl = RhinoUtils.SafeGetString(ob, "url", null);
			routeType = sRouteType;
			
			rColor = Color.parseColor(bgColor);
			width = RhinoUtils.SafeGetFloat(ob, "strokeWidth", 5);

		}
		else
		{
			routeId = StringUtils.SafeToString(args[0]);

			wPoints2 = new ArrayList<IGeoPoint>();

			// The same -200 fallback applies to positional coordinates.
			double destLatitude = NumberUtils.SafeToDouble(args[1], -200);
			double destLongitude = NumberUtils.SafeToDouble(args[2], -200);
			GeoPoint destPoint = new GeoPoint(destLatitude, destLongitude);

			OpenStreetTools.validate(destPoint);
			wPoints2.add(destPoint);

			double srcLatitude = NumberUtils.SafeToDouble(args[3], -200);
			double srcLongitude = NumberUtils.SafeToDouble(args[4], -200);
			GeoPoint srcPoint = new GeoPoint(srcLatitude, srcLongitude);

			OpenStreetTools.validate(srcPoint);
			wPoints2.add(srcPoint);

			if (args.length >= 6)
				mode = StringUtils.SafeToString(args[5]);

			if (args.length >= 7)
			{
				String bgColor = StringUtils.SafeToString(args[6]);
				rColor = Color.parseColor(bgColor);
			}
		}

		if (TextUtils.isEmpty(routeType))
			throw new IllegalArgumentException("Empty route service type");

		Road road;

		// default uses a built-in OSRM service address; osrm and osm2po need the url key.
		switch (routeType)
		{
			case "default":
			{
				road = getRoadFromOsrmServerInterface("DrawRoute",
				                                      "http://router.project-osrm.org/route/v1/",
				                                      mode,
				                                      wPoints2);

				break;
			}

			case "osrm":
			{
				road = getRoadFromOsrmServerInterface("DrawRoute",
				                                             baseUrl,
				                                             mode,
				                                             wPoints2);
				break;
			}

			case "osm2po":
			{
				road = getRoadFromOsm2PoServer("DrawRoute",
				                               baseUrl,
				                               wPoints2);
				break;
			}

			default:
				throw new IllegalArgumentException("DrawRoute" +
						                           "(): Unknown service type " +
						                           routeType);
		}

		if (road == null)
			throw new IOException("DrawRoute" + "(): Route not found");

		// buildRoadOverlay turns the road's shape into a polyline with the chosen color and width,
		// which defaults to 5.
		Polyline roadOverlay = RoadManager.buildRoadOverlay(road, rColor, width);

		roadOverlay.setId(routeId);

		// Drawing again with an existing id appends the new polyline rather than replacing the old
		// one, so clearRoute removes them together.
		ArrayList<Polyline> polyList = mapRoutePolylines.get(routeId);

		if (polyList == null)
			polyList = new ArrayList<Polyline>();

		polyList.add(roadOverlay);

		mapRoutePolylines.put(routeId, polyList);

		addNewOverlay(ROUTE_OVERLAY_INDEX_START_POSITION, roadOverlay);
	}
	
	/**
	 * osm2po routing uses only the first two points of the list.
	 */
	private Road getRoadFromOsm2PoServer(String functionName,
	                                     String url,
	                                     ArrayList<IGeoPoint> points) throws IOException, JSONException
	{
		if (TextUtils.isEmpty(url))
			throw new IllegalArgumentException(functionName + "(): Empty url argument");

		return Osm2PoRouteTools.getRoute(url, points.get(0), points.get(1));
	}
	
	/**
	 * Casts each point to GeoPoint, the element type OSRMRoadManager.getRoad takes; a point of
	 * another IGeoPoint type would throw ClassCastException.
	 */
	private Road getRoadFromOsrmServerInterface(String functionName,
	                                            String serviceUrl,
	                                            String mode,
	                                            ArrayList<IGeoPoint> points) throws IOException, JSONException
	{
		ArrayList<GeoPoint> wPoints2Route = new ArrayList<GeoPoint>(points.size());
		
		for (IGeoPoint pt : points)
		{
			wPoints2Route.add((GeoPoint) pt);
		}
		
		return getRoadFromOsrmServer(functionName,
		                             serviceUrl,
		                             mode,
		                             wPoints2Route);
	}
	
	/**
	 * Builds a fresh manager for each request with the service url, an app-name/1 user agent and
	 * the travel mode, then fetches the road.
	 */
	private Road getRoadFromOsrmServer(String functionName,
	                                   String serviceUrl,
	                                   String mode,
	                                   ArrayList<GeoPoint> points) throws IOException, JSONException
	{
		if (TextUtils.isEmpty(serviceUrl))
			throw new IllegalArgumentException(functionName + "(): Empty url argument");

		OSRMRoadManager roadManager = new OSRMRoadManager(getApplicationContext());

		roadManager.setService(serviceUrl);
		roadManager.setUserAgent(getAndroidApp().getAppName() + "/1");
		roadManager.setMode(mode);

		return roadManager.getRoad(points);
	}
	
	/**
	 * Removes each route's polylines from the map, directly on the UI thread or by posting to it,
	 * then forgets the route. Each posted runnable holds its own polyline, so clearing the list
	 * right away does not affect pending removals.
	 */
	@ScriptAllowed
	@Override
	public void clearRoute(final String... routeIds)
	{
		if (routeIds == null)
			return;

		if (routeIds.length <= 0)
			return;

		for (final String routeId : routeIds)
		{
			if (!mapRoutePolylines.containsKey(routeId))
				return;

			ArrayList<Polyline> polyList = mapRoutePolylines.get(routeId);

			if (polyList == null)
				return;

			for (final Polyline routeCurrentLine : polyList)
			{
				if (Utils.isUiThread())
					openStreetMap.getOverlays().remove(routeCurrentLine);
				else
					this.post(new Runnable()
					{
						@Override
						public void run()
						{
							openStreetMap.getOverlays().remove(routeCurrentLine);
						}
					});
			}

			polyList.clear();
			mapRoutePolylines.remove(routeId);
		}
	}

	/**
	 * Copies the keys to an array first, since clearRoute removes entries from the map that would
	 * otherwise be iterated.
	 */
	@ScriptAllowed
	@Override
	public void clearAllRoutes()
	{
		if (mapRoutePolylines.size() <= 0)
			return;

		clearRoute(mapRoutePolylines.keySet().toArray(new String[0]));
	}

	/**
	 * Needs one object; any other argument is ignored. source picks the navigation app: external
	 * shares the package of the case below it, the named cases map to fixed packages, other text
	 * is used as a package name, and an empty or missing value falls back to internal. The app
	 * must be installed, or IllegalArgumentException is thrown.
	 */
	@ScriptAllowed
	@Override
	public void routeTo(Object... args)
	{
		Utils.CheckNullParameters("RouteTo", args);
		Utils.CheckIncorrectParamCount("RouteTo", args, 1);

		if (!(args[0] instanceof NativeObject))
			return;

		NativeObject ob = (NativeObject) args[0];

		String source = RhinoUtils.SafeGetString(ob, "source", "internal");

		if (TextUtils.isEmpty(source))
			source = "internal";

		switch (source)
		{

			case "internal":
			{
				ob.remove("source");
				break;
			}

			case "external":
			case "google_maps":
			{
				doApplicationInstalledCheck("RouteTo",
				                            PACKAGE_NAME_GOOGLE_MAPS);

				launchRouteToIntent(ob,
				                    PACKAGE_NAME_GOOGLE_MAPS);
				break;
			}

			case "osmand":
			{
				doApplicationInstalledCheck("RouteTo",
				                            PACKAGE_NAME_OSMAND);

				launchRouteToIntent(ob,
				                    PACKAGE_NAME_OSMAND);
				break;
			}

			case "osmand_plus":
			{
				doApplicationInstalledCheck("RouteTo",
				                            PACKAGE_NAME_OSMAND_PLUS);

				launchRouteToIntent(ob,
				                    PACKAGE_NAME_OSMAND_PLUS);
				break;
			}

			default:
			{
				doApplicationInstalledCheck("RouteTo",
				                            source);

				launchRouteToIntent(ob,
				                    source);
				break;
			}
		}

	}

	/**
	 * The object form reads locations, line, strokeColor and mode. The positional form is id,
	 * color and mode, then either one array of numbers or the remaining arguments as flat
	 * latitude, longitude pairs. An empty point list throws before anything is drawn, and drawing
	 * happens on the UI thread, posted when called from elsewhere.
	 */
	@ScriptAllowed
	@Override
	public void drawLine(Object... args)
	{
		Utils.CheckNullParameters("DrawLine", args);
		Utils.CheckIncorrectParamRange("DrawLine", args, 1, -1);

		String lineId;
		int color;
		String mode;
		Object[] lData;
		final ArrayList<GeoPoint> lstPoints;

		if (args[0] instanceof NativeObject)
		{
			final NativeObject ob = (NativeObject) args[0];

			lstPoints = OpenStreetTools.toLatLngList(RhinoUtils.SafeGetNativeArray(ob,
			                                                                       "locations",
			                                                                       null));

			lineId = RhinoUtils.SafeGetString(ob, "line", "");

			String bgColor = RhinoUtils.SafeGetString(ob, "strokeColor", "");
			color = Color.parseColor(bgColor);

			mode = RhinoUtils.SafeGetString(ob, "mode", "normal");
		}
		else
		{
			lineId = StringUtils.SafeToString(args[0]);

			String bgColor = StringUtils.SafeToString(args[1]);
			color = Color.parseColor(bgColor);

			mode = StringUtils.SafeToString(args[2], "normal");

			if (args[3] instanceof NativeArray)
				lData = TypeConverter.toJava((NativeArray) args[3], Double[].class);
			else
			{
				lData = new Object[args.length - 3];
				System.arraycopy(args, 3, lData, 0, args.length - 3);
			}

			lstPoints = new ArrayList<GeoPoint>();
			
			// Coordinates come as consecutive latitude/longitude pairs
			for (int i = 0; i <= lData.length - 2; i += 2)
			{
				// An odd count drops the last value: [40.1, -3.2, 40.2, -3.3, 40.3] yields two
				// points. Unparsable values become -1.
				final double lat = NumberUtils.SafeToDouble(lData[i], -1);
				final double lng = NumberUtils.SafeToDouble(lData[i + 1], -1);
				GeoPoint nPoint = new GeoPoint(lat, lng);
				
				lstPoints.add(nPoint);
			}
		}

		if (lstPoints.size() <= 0)
			throw new IllegalArgumentException("DrawLine" + "(): List of points is empty");

		final String sMode = mode;
		final String sLine = lineId;
		final int nColor = color;

		Runnable draw = new Runnable()
		{
			@Override
			public void run()
			{
				// dashed, dotted and mixed each pick a pattern; any other mode text draws a normal
				// line.
				if (sMode.compareTo("dashed") == 0)
					drawLineOnMap(sLine, nColor, LinePattern.DASHED, lstPoints);
				else if (sMode.compareTo("dotted") == 0)
					drawLineOnMap(sLine, nColor, LinePattern.DOTTED, lstPoints);
				else if (sMode.compareTo("mixed") == 0)
					drawLineOnMap(sLine, nColor, LinePattern.MIXED, lstPoints);
				else
					drawLineOnMap(sLine, nColor, LinePattern.NORMAL, lstPoints);
			}
		};

		if (Utils.isUiThread())
			draw.run();
		else
			this.post(draw);
	}

	/**
	 * Same removal scheme as clearRoute, but through removeOverlaySafe, which tolerates a missing
	 * map or an empty overlay list.
	 */
	@ScriptAllowed
	@Override
	public void clearLine(final String... lineIds)
	{
		if (mapLinePolylines.size() <= 0)
			return;

		if (lineIds == null)
			return;

		if (lineIds.length <= 0)
			return;

		for (final String lineId : lineIds)
		{
			if (!mapLinePolylines.containsKey(lineId))
				return;

			final List<Polyline> lines = mapLinePolylines.get(lineId);

			if (lines == null)
				return;

			for (final Polyline lineCurrentLine : lines)
			{
				if (Utils.isUiThread())
					removeOverlaySafe(lineCurrentLine);
				else
					this.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeOverlaySafe(lineCurrentLine);
						}
					});
			}

			lines.clear();
			mapLinePolylines.remove(lineId);
		}
	}

	/**
	 * Copies the keys first because clearLine removes entries while it loops.
	 */
	@ScriptAllowed
	@Override
	public void clearAllLines()
	{
		if (mapLinePolylines.size() <= 0)
			return;

		clearLine(mapLinePolylines.keySet().toArray(new String[0]));
	}

	/**
	 * Null when there is no overlay, location is disabled or there is no fix yet. Otherwise
	 * returns an object with latitude and longitude, without moving the map.
	 */
	@Override
	public Object getUserLocation()
	{
		if (myLocationOverlay == null)
			return null;

		if (!myLocationOverlay.isMyLocationEnabled())
			return null;

		Location loc = myLocationOverlay.getLastFix();

		if (loc == null)
			return null;

		NativeObject rv = new NativeObject();

		RhinoUtils.SafePutDouble(rv, "latitude", loc.getLatitude());
		RhinoUtils.SafePutDouble(rv, "longitude", loc.getLongitude());

		return rv;
	}

	@ScriptAllowed
	@Override
	public boolean isUserLocationEnabled()
	{
		if (myLocationOverlay == null)
			return false;

		return myLocationOverlay.isMyLocationEnabled();
	}

	/**
	 * When the overlay was never created, it is built, given the icons, enabled and added on the
	 * calling thread. Otherwise only re-enabling is moved onto the UI thread.
	 */
	@ScriptAllowed
	@Override
	public void enableUserLocation()
	{
		if (myLocationOverlay == null)
		{
			myLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(getContext()), openStreetMap);

			applyIconAttributes(myLocationOverlay);

			myLocationOverlay.enableMyLocation();
			addNewOverlay(LOCATION_OVERLAY_INDEX_START_POSITION, myLocationOverlay);

			return;
		}

		if (Utils.isUiThread())
			myLocationOverlay.enableMyLocation();
		else
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						myLocationOverlay.enableMyLocation();
					}
					catch (Exception ex)
					{
						handleError(ex);
					}
				}
			});
	}

	@ScriptAllowed
	@Override
	public void disableUserLocation()
	{
		if (myLocationOverlay == null)
			return;

		myLocationOverlay.disableMyLocation();
	}

	/**
	 * Takes one boolean-like argument and turns following of the user's location on or off. It
	 * uses myLocationOverlay directly, which addOverlays creates when the map is built.
	 */
	@SuppressWarnings("WeakerAccess")
	@ScriptAllowed
	@Override
	public void setFollowUserLocation(Object... args)
	{
		Utils.CheckIncorrectParamCount("SetFollowUserLocation", args, 1);

		final boolean bFollow = StringUtils.UnsafeParseBoolValue(args[0]);

		if (Utils.isUiThread())
		{
			if (bFollow)
				myLocationOverlay.enableFollowLocation();
			else
				myLocationOverlay.disableFollowLocation();
		}
		else
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (bFollow)
						myLocationOverlay.enableFollowLocation();
					else
						myLocationOverlay.disableFollowLocation();
				}
			});
	}

	/**
	 * The object form reads latitude and longitude (both required), icon, draggable, persist,
	 * alpha, rotation, tag as the id, and onClick or else callback. The positional form takes only
	 * latitude and longitude, defaulting to 0, with the stock icon. The marker goes into both the
	 * overlay list and the POIs list.
	 */
	@ScriptAllowed
	@Override
	public Object addMarker(Object... args)
	{
		Utils.CheckNullParameters("AddMarker", args);
		Utils.CheckIncorrectParamRange("AddMarker", args, 1, 2);
		
		GeoPoint pt;
		XOneMarker marker;
		Drawable icon = null;
		String id = null;
		boolean isDraggable = false;
		boolean persistMarker = true;
		float alpha = 1.0f;
		float angle = 0.0f;
		Function callback = null;

		// A single argument must be a script object; the cast throws otherwise.
		if (args.length == 1)
		{
			NativeObject ob = (NativeObject) args[0];

			double lat = RhinoUtils.UnsafeGetDouble(ob, "latitude");
			double lng = RhinoUtils.UnsafeGetDouble(ob, "longitude");

			String sMskIcon = RhinoUtils.SafeGetString(ob, "icon", "");

			String mskIcon = Utils.getAbsolutePath(getAndroidApp().getAppName(),
			                                       getAndroidApp().getExecutionPath(),
			                                       sMskIcon,
			                                       2);

			isDraggable = RhinoUtils.SafeGetBoolean(ob, "draggable", false);
			persistMarker = RhinoUtils.SafeGetBoolean(ob, "persist", true);

			alpha = RhinoUtils.SafeGetFloat(ob, "alpha", 1.0f);
			angle = RhinoUtils.SafeGetFloat(ob, "rotation", 0.0f);
			
			Object evt = RhinoUtils.SafeGetObject(ob, "tag", null);

			if (evt != null)
				id = evt.toString();

			callback = RhinoUtils.SafeGetFunction(ob, "onClick", null);

			if (callback == null)
				callback = RhinoUtils.SafeGetFunction(ob, "callback", null);

			pt = new GeoPoint(lat, lng);
			marker = new XOneMarker(openStreetMap);
			marker.setPosition(pt);

			File f = null;

			if (!TextUtils.isEmpty(mskIcon))
				f = new File(mskIcon);

			// The icon file is used only when the resolved path names an existing regular file;
			// anything else falls back to the stock POI drawable.
			if ((f != null) && (f.exists() && f.isFile()))
				icon = Drawable.createFromPath(f.getAbsolutePath());
			else
			{
				// The two-argument getDrawable, which takes a theme, exists from Lollipop on;
				// older versions use the deprecated form.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					icon = getResources().getDrawable(R.drawable.ic_spotlight_poi, null);
				else
					//noinspection deprecation
					icon = getResources().getDrawable(R.drawable.ic_spotlight_poi);
			}

			marker.setIcon(icon);
			marker.setDraggable(isDraggable);

			if (isDraggable)
				marker.setOnMarkerDragListener(this);

			marker.setAlpha(alpha);
			marker.setRotation(angle);

			if (id != null)
				marker.setId(id);
		}
		else
		{
			pt = new GeoPoint(NumberUtils.SafeToDouble(args[0], 0),
			                  NumberUtils.SafeToDouble(args[1], 0));
			marker = new XOneMarker(openStreetMap);
			marker.setPosition(pt);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				icon = getResources().getDrawable(R.drawable.ic_spotlight_poi, null);
			else
				//noinspection deprecation
				icon = getResources().getDrawable(R.drawable.ic_spotlight_poi);

			marker.setIcon(icon);
		}

		addMarkerInternal(marker);

		// The wrapper is returned even when not persisted, and it can still be passed to
		// removeMarker.
		OpenStreetMarkerScriptWrapper wrapper = new OpenStreetMarkerScriptWrapper(openStreetMap, marker, callback, getSelfObject());

		if (persistMarker)
			mapExternalMarkers.put(marker.getId(), wrapper);

		return wrapper;
	}

	/**
	 * By id: false when no persisted marker has that id. By wrapper: the marker is taken off the
	 * map even if it was never persisted, and true is returned either way.
	 */
	@SuppressWarnings("RedundantThrows")
	@ScriptAllowed
	@Override
	public boolean removeMarker(Object... args)
	{
		Utils.CheckNullParameters("removeMarker", args);
		Utils.CheckIncorrectParamCount("removeMarker", args, 1);

		String sMarkerId;

		if (args[0] instanceof CharSequence)
		{
			sMarkerId = args[0].toString();

			if (!mapExternalMarkers.containsKey(sMarkerId))
				return false;

			OpenStreetMarkerScriptWrapper wrapper = mapExternalMarkers.remove(sMarkerId);

			if (wrapper != null)
				removeMarkerInternal(wrapper.getMarker());

			return true;
		}
		
		if (args[0] instanceof OpenStreetMarkerScriptWrapper)
		{
			OpenStreetMarkerScriptWrapper wrapper = (OpenStreetMarkerScriptWrapper) args[0];
			// values().remove finds the entry by value and drops one entry mapped to this wrapper.
			mapExternalMarkers.values().remove(wrapper);
			removeMarkerInternal(wrapper.getMarker());
			return true;
		}

		return false;
	}

	@ScriptAllowed
	@Override
	public String toString()
	{
		StringBuilder rv = new StringBuilder();

		rv.append("OpenStreetMap view object.");

		if (dataObject != null)
		{
			rv.append("\nData object: ");
			rv.append(dataObject.toString());
		}

		if (dataCollection != null)
		{
			rv.append("\nData collection: ");
			rv.append(dataCollection.toString());
		}

		return rv.toString();
	}

	private void removeMarkerInternal(Marker marker)
	{
		if (openStreetMap == null)
			return;

		marker.remove(openStreetMap);
	}

	/**
	 * bDisableVisible takes the result of ControlsUtils.isPropertyVisible. True sets the view to
	 * GONE and makes doRefreshInternal stop before touching overlays.
	 */
	private void refreshVisibility() throws InterruptedException
	{
		bDisableVisible = ControlsUtils.isPropertyVisible(dataObject, dataLayout, sPropName);

		if (bDisableVisible)
			XOneOpenStreetMapView.this.setVisibility(View.GONE);
		else
			XOneOpenStreetMapView.this.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs only when the field has a property name and its contents collection exists and declares
	 * a selecteditem node. The task then gets a weak activity reference and the activity handler,
	 * and runs serially. True tells onMarkerClick that the click was handled.
	 */
	private boolean executeSelectedItem(IXoneObject data) throws Exception
	{
		if (TextUtils.isEmpty(sPropName))
			return false;

		IXoneCollection coll = getContentCollectionInternal();

		if (coll == null)
			return false;

		if (coll.getProperties().SelectSingleNode("selecteditem") == null)
			return false;

		final IXoneActivity activity = (IXoneActivity) getActivity();
		OpenStreetExecuteSelectedItemNodeAsyncTask task = new OpenStreetExecuteSelectedItemNodeAsyncTask(getAndroidApp(),
		                                                                                                 new WeakReference<IXoneActivity>(activity),
		                                                                                                 data,
		                                                                                                 activity.getHandler());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			//noinspection unchecked
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}
		else
		{
			//noinspection unchecked
			task.execute();
		}

		return true;
	}

	/**
	 * Name of the collection in the field's contents attribute; null when there is no data object
	 * or property name.
	 */
	public String getContentName() throws Exception
	{
		if ((dataObject == null) || TextUtils.isEmpty(sPropName))
			return null;

		return dataObject.FieldPropertyValue(sPropName, "contents");
	}

	private IXoneCollection getContentCollectionInternal() throws Exception
	{
		String sContents = getContentName();

		if (TextUtils.isEmpty(sContents))
			return null;

		return dataObject.Contents(sContents);
	}

	/**
	 * The Application object must implement IXoneAndroidApp; the cast fails otherwise.
	 */
	private IXoneAndroidApp getAndroidApp()
	{
		return (IXoneAndroidApp) getApplicationContext();
	}

	/**
	 * Rejects API levels below 14, marks the view uncreated and adds two children: the inner frame
	 * as drawer content, then the POIs list. The list becomes the start drawer only once
	 * refreshSize gives it START gravity, so refreshSize must run before the drawer is used.
	 */
	private void init()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			throw new UnsupportedOperationException("OpenStreetMap is not available on API levels lower than 14 (Ice Cream Sandwich)");

		bIsCreated = false;

		innerFrameLayout = new FrameLayout(getContext());

		navList = new ListView(getContext());
		navList.setBackgroundColor(Color.WHITE);
		poisListAdapter = new OpenStreetPoisListAdapter(this);
		navList.setAdapter(poisListAdapter);

		addView(innerFrameLayout,
		        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		                                     ViewGroup.LayoutParams.MATCH_PARENT));
		addView(navList);
	}

	/**
	 * Resolves width and height from the field's properties against the base, parent and screen
	 * sizes. The drawer list gets two thirds of the width: 900 px gives 600 px.
	 */
	private void refreshSize() throws Exception
	{
		int nWidth = Utils.getDimensionFromString(getContext(),
		                                          dataObject.FieldPropertyValue(sPropName, "width"),
		                                          getAndroidApp().getBaseWidth(),
		                                          nParentWidth,
		                                          nScreenWidth);

		int nHeight = Utils.getDimensionFromString(getContext(),
		                                           dataObject.FieldPropertyValue(sPropName, "height"),
		                                           getAndroidApp().getBaseHeight(),
		                                           nParentHeight,
		                                           nScreenHeight);

		setLayoutParams(new LinearLayout.LayoutParams(nWidth, nHeight));

		DrawerLayout.LayoutParams lp;

		lp = new LayoutParams((int) (nWidth / 1.5), nHeight);
		lp.gravity = GravityCompat.START;

		navList.setLayoutParams(lp);
	}

	/**
	 * Order matters: size first, then the contents name and collection (both required), then all
	 * field and collection properties, and only then the map, which reads them.
	 */
	private void doCreateView() throws Exception
	{
		refreshSize();

		String sContents = getContentName();

		if (TextUtils.isEmpty(sContents))
			throw new IllegalArgumentException("Property " +
					                           sPropName +
					                           " in collection " +
					                           dataObject.getOwnerCollection().getName() +
					                           " has not declared contents attribute");


		dataCollection = dataObject.Contents(sContents);

		if (dataCollection == null)
			throw new IllegalArgumentException("Collection " +
					                           sContents +
					                           " not found");

		bZoomToMyLocation = NumberUtils.SafeToBool(dataObject.FieldPropertyValue(sPropName,
		                                                                        "zoom-to-my-location"),
		                                          false);

		bZoomToPois = NumberUtils.SafeToBool(dataObject.FieldPropertyValue(sPropName,
		                                                                   "zoom-to-pois"),
		                                     true);

		bShowPois = NumberUtils.SafeToBool(dataObject.FieldPropertyValue(sPropName,
		                                                                 "show-pois"),
		                                   true);

		bClearLinesOnRefresh = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName,
		                                                                                "clear-lines-on-refresh"),
		                                                  true);

		bClearMarkersOnRefresh = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName,
		                                                                                  "clear-markers-on-refresh"),
		                                                    false);

		bAllowRotate = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName,
		                                                                        "allow-rotate"),
		                                          false);

		bShowCompass = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName,
		                                                                        "show-compass"),
		                                          true);

		bShowScale = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName,
		                                                                      "show-scale"),
		                                        true);

		bShowMinimap = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName,
		                                                                        "show-minimap"),
		                                          true);

		bOfflineMaps = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName,
		                                                                        "offline-maps"),
		                                          false);

		sStoragePath = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName,
		                                                                      "storage-path"),
		                                        null);

		sUserLocationIcon = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName,
		                                                                           "user-location-icon"),
		                                             null);

		sDirectionArrowIcon = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName,
		                                                                             "direction-arrow-icon"),
		                                               null);

		// Outside debuggable builds the property is ignored, and geocoding errors are always
		// ignored.
		if (Utils.isDebuggable(getApplicationContext()))
			bIgnoreGeocodingErrors = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName,
			                                                                                  "ignore-geocoding-errors"),
			                                                    false);
		else
			bIgnoreGeocodingErrors = true;

		// Accepts words or numbers, as parsed by toMarkerAnchor.
		nMarkerAnchorWidth = toMarkerAnchor(dataObject.FieldPropertyValue(sPropName,
		                                                                  "marker-anchor-width"),
		                                    Marker.ANCHOR_CENTER);

		nMarkerAnchorHeight = toMarkerAnchor(dataObject.FieldPropertyValue(sPropName,
		                                                                   "marker-anchor-height"),
		                                     Marker.ANCHOR_BOTTOM);

		bFollowLocationOnBackground = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName,
		                                                                                       "follow-location-on-background"),
		                                                         false);

		sZoomButtonsVisibility = StringUtils
				.SafeToString(
						dataObject.FieldPropertyValue(
								sPropName,
								"zoom-buttons-visibility"),
						"show_and_fade");

		// This and the two repetition flags come from the collection's properties, not the
		// field's.
		final boolean autoColl = StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("autocreatefill"), true);

		bAutoCreateFill = autoColl;
		
		final boolean repetitionH = StringUtils
				.ParseBoolValue(
						dataCollection.CollPropertyValue("horizontal-map-repetition"),
						true);

		bHorizontalMapRepetition = repetitionH;
		
		final boolean repetitionV = StringUtils
				.ParseBoolValue(
						dataCollection.CollPropertyValue("vertical-map-repetition"),
						true);

		bVerticalMapRepetition = repetitionV;

        sEncodedInitialBounds = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName,
		                                                                  "encoded-initial-bounds"),
		                                    null);

		// Without a FragmentActivity the method stops here with bIsCreated still false, so the
		// next Refresh calls createView again.
		if (!(vParent.getXoneActivity() instanceof FragmentActivity))
			return;

		innerFrameLayout.setId(getAndroidApp().getId());
		vParent.addViewToContentList(this);

		// With POIs hidden there is no button, and the drawer is locked closed so that neither
		// swipes nor the drawer helpers open it.
		if (arePoisVisible())
			addShowPoisButton();
		else
			setDrawerLockMode(LOCK_MODE_LOCKED_CLOSED, Gravity.START);

		doOpenStreetMapCreate();

		bIsCreated = true;
	}

	/**
	 * osmdroid's shared configuration gets its base path and tile cache (under storage-path or the
	 * app cache) and the app name as user agent, all before the MapView is constructed. The map
	 * then gets its tile source, offline setting, world limits, repetition flags, zoom-button mode
	 * and overlays, and finally the marker load and the first-fix zoom.
	 */
	private void doOpenStreetMapCreate()
	{
		final IXoneAndroidApp app = getAndroidApp();
		final IConfigurationProvider config = Configuration.getInstance();

		File basePath;

		if (!TextUtils.isEmpty(sStoragePath))
			basePath = Utils.getFile(app.getAppName(),
			                         app.getExecutionPath(),
			                         sStoragePath,
			                         false,
			                         1);
		else
			basePath = new File(app.getCacheDir(), "openStreetMap");

		config.setOsmdroidBasePath(basePath);

		final File tileCache = new File(basePath, "tiles");
		config.setOsmdroidTileCache(tileCache);
		config.setUserAgentValue(app.getAppName());

		openStreetMap = new MapView(getContext());

        // Posted, so it runs after this method finishes, including after the zoom of 3 set by
        // limitMapToKnownWorld.
        if (!TextUtils.isEmpty(sEncodedInitialBounds))
            post(new OpenStreetInitialZoomRunnable(openStreetMap, sEncodedInitialBounds));

		// The map is not torn down automatically when detached; onDetachedFromWindow calls
		// onDetach itself after stripping the null padding.
		openStreetMap.setDestroyMode(false);

		openStreetMap.setTileSource(TileSourceFactory.MAPNIK);
		// Offline maps turn off network tile downloads.
		openStreetMap.setUseDataConnection(!bOfflineMaps);
		limitMapToKnownWorld();

		openStreetMap.setHorizontalMapRepetitionEnabled(bHorizontalMapRepetition);
		openStreetMap.setVerticalMapRepetitionEnabled(bVerticalMapRepetition);

		innerFrameLayout.addView(openStreetMap,
		                         ViewGroup.LayoutParams.MATCH_PARENT,
		                         ViewGroup.LayoutParams.MATCH_PARENT);

		// setOnGenericMotionListener exists from API 12 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
			openStreetMap.setOnGenericMotionListener(new OnMouseWheelCallback(openStreetMap));

		CustomZoomButtonsController controller = openStreetMap.getZoomController();

		// Values not listed fall through to show-and-fade.
		switch (sZoomButtonsVisibility)
		{

			case "never":
			{
				controller.setVisibility(CustomZoomButtonsController.Visibility.NEVER);
				break;
			}

			case "always":
			{
				controller.setVisibility(CustomZoomButtonsController.Visibility.ALWAYS);
				break;
			}

			case "show_and_fade":
			default:
				controller.setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT);

				break;
		}

		// Multi-touch zoom is on, and tiles are drawn at their pixel size rather than scaled to
		// screen density.
		openStreetMap.setMultiTouchControls(true);
		//noinspection deprecation
		openStreetMap.setTilesScaledToDpi(false);

		addOverlays();

		if (bAutoCreateFill)
			loadMarkers();

		showMyLocationIfFirstTime();
	}

	/**
	 * Adds the map-events overlay at position 0 first, which addNewOverlay requires there. Then
	 * comes the location overlay, created and enabled without condition, followed by rotation,
	 * compass, scale and minimap as their properties allow.
	 */
	private void addOverlays()
	{
		final DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

		addNewOverlay(MAP_EVENTS_OVERLAY_INDEX_START_POSITION, new MapEventsOverlay(this));

		// Built even when the user's location is not wanted, so other methods can use it later.
		myLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(getContext()), openStreetMap);

		applyIconAttributes(myLocationOverlay);

		// The overlay receives the negation of follow-location-on-background, so a true property
		// passes false here.
		// Stock osmdroid has no setFollowLocationOnBackground; it is called only where the overlay has it.
		WrapReflection.SafeInvoke(myLocationOverlay, WrapReflection.SafeGetMethod(myLocationOverlay.getClass(), "setFollowLocationOnBackground", boolean.class), !bFollowLocationOnBackground);
		myLocationOverlay.enableMyLocation();
		addNewOverlay(LOCATION_OVERLAY_INDEX_START_POSITION, myLocationOverlay);

		if (bAllowRotate)
		{
            rotationGestureOverlay = new RotationGestureOverlay(openStreetMap);
            rotationGestureOverlay.setEnabled(true);

			addNewOverlay(ROTATION_OVERLAY_INDEX_START_POSITION, rotationGestureOverlay);
		}

		if (bShowCompass)
		{
			compassOverlay = new CompassOverlay(getContext(), new InternalCompassOrientationProvider(getContext()), openStreetMap);

			if (bShowPois)
			{
				final float centerX = getCompassCenterX(compassOverlay);
				final float centerY = getCompassCenterY(compassOverlay);

				// Move the compass to the right of the POIs button
				compassOverlay.setCompassCenter(centerX + POIS_BUTTON_WIDTH_DP, centerY);
			}

			compassOverlay.enableCompass();
			addNewOverlay(COMPASS_OVERLAY_INDEX_START_POSITION, compassOverlay);
		}

		if (bShowScale)
		{
			scaleBarOverlay = new ScaleBarOverlay(openStreetMap);
			scaleBarOverlay.setCentred(true);
			scaleBarOverlay.setScaleBarOffset(dm.widthPixels / 2, 10);

			addNewOverlay(SCALE_OVERLAY_INDEX_START_POSITION, scaleBarOverlay);
		}

		if (bShowMinimap)
		{
			minimapOverlay = new MinimapOverlay(getContext(), openStreetMap.getTileRequestCompleteHandler());
			minimapOverlay.setWidth(dm.widthPixels / 5);
			minimapOverlay.setHeight(dm.heightPixels / 5);

			addNewOverlay(MINIMAP_OVERLAY_INDEX_START_POSITION, minimapOverlay);
		}
	}

	// Markers are placed right after the last area polygon, so they are drawn above the areas
	private synchronized int findLastPolygonIndex()
	{
		// Example: [events, null, area, area] gives 4; with no XOneAreaPolygon the result is 1,
		// the marker position.
		int last = -1;

		List<Overlay> overlays = openStreetMap.getOverlays();

		for (int i = 0, t = overlays.size(); i < t; ++i)
		{
			if (overlays.get(i) instanceof XOneAreaPolygon)
				last = i;
		}

		if (last != -1)
			return last + 1;
		else
			return 1;
	}

	/**
	 * Inserts right after the last area, padding with nulls when that index is past the list end,
	 * as addNewOverlay does.
	 */
	public synchronized void addNewMarker(XOneMarker marker)
	{
		int p = findLastPolygonIndex();
		List<Overlay> overlays = openStreetMap.getOverlays();

		if (p > overlays.size())
		{
			for (int i = 0, t = p - overlays.size(); i < t; ++i)
				overlays.add(null);
		}

		// Every marker is inserted at the same index, so each new one goes before the earlier
		// markers in the list and draws beneath them.
		overlays.add(p, marker);
	}

	/**
	 * Inserts at a fixed list position. Example: with 2 entries and index 5, three nulls are
	 * added, then the overlay lands at 5. An overlay added later at the same index goes in before
	 * the earlier one and draws beneath it. Position 0 accepts only the map-events overlay, and
	 * the null padding is removed on detach and on Refresh.
	 */
	@SuppressWarnings("UnusedParameters")
	public synchronized void addNewOverlay(int index, Overlay overlay)
	{
		List<Overlay> overlays = openStreetMap.getOverlays();

		if (index == MAP_EVENTS_OVERLAY_INDEX_START_POSITION)
			if (!(overlay instanceof MapEventsOverlay))
				throw new IllegalArgumentException("Overlay at index " + MAP_EVENTS_OVERLAY_INDEX_START_POSITION + " can only be the maps event overlay");

		// Pad with empty slots so the overlay can be inserted at its fixed position
		if (index > overlays.size())
		{
			for (int i = 0, t = index - overlays.size(); i < t; ++i)
				overlays.add(null);
		}

		overlays.add(index, overlay);
	}

	/**
	 * Either icon may be missing; the overlay's icons are replaced only when at least one file
	 * decodes.
	 */
	private void applyIconAttributes(MyLocationNewOverlay overlay)
	{
		Bitmap userLocationIcon = getIcon(sUserLocationIcon);
		Bitmap arrowDirectionIcon = getIcon(sDirectionArrowIcon);

		if ((userLocationIcon != null) || (arrowDirectionIcon != null))
			overlay.setDirectionArrow(userLocationIcon, arrowDirectionIcon);
	}

	/**
	 * Null for an empty path or an unresolved file, or for one that is missing, not a regular file
	 * or unreadable. BitmapFactory also returns null for data it cannot decode.
	 */
	private Bitmap getIcon(String iconPath)
	{
		if (TextUtils.isEmpty(iconPath))
			return null;

		File file = Utils.getFile(getAndroidApp().getAppName(),
		                          getAndroidApp().getExecutionPath(),
		                          iconPath,
		                          false,
		                          2);

		if (file == null)
			return null;

		if (!file.exists() || !file.isFile() || !file.canRead())
			return null;

		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * With zoom-to-my-location set, waits for the location overlay's first fix and zooms there at
	 * the default level. showLocation moves to the UI thread itself when needed, so the thread the
	 * overlay runs this on does not matter.
	 */
	private void showMyLocationIfFirstTime()
	{
		if (!bZoomToMyLocation)
			return;


		myLocationOverlay.runOnFirstFix(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					showLocation(myLocationOverlay.getLastFix(), DEFAULT_ZOOM_LEVEL);
				}
				catch (Exception ex)
				{
					handleError(ex);
				}
			}
		});
	}

	private boolean arePoisVisible()
	{
		return bShowPois;
	}

	/**
	 * An 80 x 45 dp button placed 10 dp from the left and 9 dp from the top of the map frame. At
	 * density 2.0 that is 160 x 90 px, with 20 and 18 px margins.
	 */
	private void addShowPoisButton()
	{
		vShowPoisButton = new Button(getContext());
		vShowPoisButton.setBackgroundResource(R.drawable.bg_map_mode_button);
		vShowPoisButton.setTextColor(Color.parseColor("#777777"));
		vShowPoisButton.setText(R.string.pois);
		vShowPoisButton.setOnClickListener(this);
		final int w = toPixels(POIS_BUTTON_WIDTH_DP);
		final int h = toPixels(POIS_BUTTON_HEIGHT_DP);

		final FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(w, h);
		int leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
		                                                 10,
		                                                 getContext().getResources().getDisplayMetrics());
		int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
		                                                9,
		                                                getContext().getResources().getDisplayMetrics());
		flp.setMargins(leftMargin, topMargin, 0, 0);

		innerFrameLayout.addView(vShowPoisButton, flp);
	}

	/**
	 * Truncates toward zero: 45 dp at density 1.5 is 67.5 px, which gives 67.
	 */
	private int toPixels(float dp)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
		                                       dp,
		                                       getContext().getResources().getDisplayMetrics());
	}

	/**
	 * Covers the full longitude range, with latitude stopped at 85 degrees north and south.
	 */
	private BoundingBox getWorldBoundingBox()
	{
		ArrayList<IGeoPoint> lstPts = new ArrayList<IGeoPoint>();

		lstPts.add(new GeoPoint(85.0, -180.0));
		lstPts.add(new GeoPoint(-85.0, 180.0));

		return OpenStreetTools.getBoundingBox(lstPts);
	}

	/**
	 * Limits scrolling and zoom-out, then starts at zoom 3; an encoded initial bounds, when
	 * present, replaces that zoom afterwards.
	 */
	private void limitMapToKnownWorld()
	{
		limitMap(getWorldBoundingBox());
		openStreetMap.getController().setZoom(3.0);
	}

	/**
	 * Stops scrolling outside the box and zooming out below 1.1.
	 */
	private void limitMap(BoundingBox box)
	{
		openStreetMap.setScrollableAreaLimitDouble(box);
		openStreetMap.setMinZoomLevel(1.1);
	}

	/**
	 * Cancels any running load first so that only the newest stays active. The new loader gets the
	 * POIs adapter, the collection, the geocoding flag and the anchors, and runs on the serial
	 * executor.
	 */
	private void loadMarkers()
	{
		if (loadMarkersAsyncTask != null)
			loadMarkersAsyncTask.cancel(true);

		if (openStreetMap == null)
			return;

		loadMarkersAsyncTask = new OpenStreetLoadMarkersAsyncTask(this,
		                                                          poisListAdapter,
		                                                          dataCollection,
		                                                          bIgnoreGeocodingErrors,
		                                                          nMarkerAnchorWidth,
		                                                          nMarkerAnchorHeight);

		executeTask(loadMarkersAsyncTask);
	}

	/**
	 * Does nothing until addOverlays has created the overlay.
	 */
	public void enableMyLocation()
	{
		if (myLocationOverlay == null)
			return;

		myLocationOverlay.enableMyLocation();
	}

	public void disableMyLocation()
	{
		if (myLocationOverlay == null)
			return;

		myLocationOverlay.disableMyLocation();
	}

	/**
	 * Fits all given points with a 20 dp border, capped only by the map's maximum zoom. Null or
	 * empty input, or a missing map, does nothing; errors go to handleError.
	 */
	public void zoomToCoverAllMarkers(List<IGeoPoint> pts)
	{
		if (pts == null)
			return;

		try
		{
			if (pts.size() == 0)
				return;

			if (openStreetMap == null)
				return;

			final BoundingBox box = OpenStreetTools.getBoundingBox(pts);

			//pad box by 20 dp
			openStreetMap.zoomToBoundingBox(box, true, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getDisplayMetrics()), openStreetMap.getMaxZoomLevel(), 2000L);
		}
		catch (Exception ex)
		{
			handleError(ex);
		}
	}

	private Context getApplicationContext()
	{
		return getContext().getApplicationContext();
	}

	DisplayMetrics getDisplayMetrics()
	{
		return getResources().getDisplayMetrics();
	}

	public boolean isZoomToPois()
	{
		return bZoomToPois;
	}

	/**
	 * Order matters. The clear removes markers, routes, lines, areas and padding but keeps the
	 * navigation overlays. Markers then reload from the collection, and persisted script markers
	 * return unless clear-markers-on-refresh is set. With clear-lines-on-refresh set, the default,
	 * routes, lines and areas stay off the map while their maps still hold them.
	 */
	private void doRefreshInternal() throws InterruptedException
	{
		refreshVisibility();

		if (bDisableVisible)
			return;

		clearNonNavigationOverlays();
		loadMarkers();

		if (!bClearMarkersOnRefresh)
			redrawExternalMarkers();

		if (bClearLinesOnRefresh)
			return;

		redrawAllRoutes();
		redrawAllLines();
		redrawAllExternalsPolylines();
		redrawAllExternalsAreas();
	}

	/**
	 * Collects everything that is not a rotation, compass, scale, minimap, location or map-events
	 * overlay, then removes it all in one call.
	 */
	private void clearNonNavigationOverlays()
	{
		if (openStreetMap == null)
			return;

		List<Overlay> lst = openStreetMap.getOverlays();

		if (lst == null)
			return;

		if (lst.size() <= 0)
			return;

		List<Overlay> tmpLst = new ArrayList<Overlay>();

		for (Overlay ov : lst)
		{
			if (ov instanceof RotationGestureOverlay)
				continue;

			if (ov instanceof CompassOverlay)
				continue;

			if (ov instanceof ScaleBarOverlay)
				continue;

			if (ov instanceof MinimapOverlay)
				continue;

			if (ov instanceof MyLocationNewOverlay)
				continue;

			if (ov instanceof MapEventsOverlay)
				continue;

			tmpLst.add(ov);
		}

		// A padding null fails every instanceof check, so it was collected too, and removeAll
		// drops every occurrence of it.
		lst.removeAll(tmpLst);
		tmpLst.clear();
	}

	public MapView getOpenStreetMap()
	{
		return openStreetMap;
	}

	/**
	 * The context is cast, unchecked, to whatever Activity type the caller expects; a mismatch
	 * shows up as ClassCastException at the call site.
	 */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T getActivity()
	{
		return (T) getContext();
	}

	@Override
	public void setExternalEnabled(final boolean bEnable)
	{

	}

	/**
	 * Hands errors to the activity as an IErrorHandler; when there is no context, the stack trace
	 * is printed instead.
	 */
	public void handleError(Throwable ex)
	{
		IErrorHandler handler = (IErrorHandler) getActivity();

		if (handler == null)
		{
			ex.printStackTrace();
			return;
		}

		handler.handleError(ex);
	}

	/**
	 * An open ring with more than two points is closed by repeating its first point: A, B, C
	 * becomes A, B, C, A. Without an id, the id is the point list's hash code as text, so the same
	 * points give the same id and replace the earlier area. The map update runs on the UI thread,
	 * but the id is returned at once.
	 */
	private String internalDrawArea(NativeObject ob, List<GeoPoint> pts)
	{
		if (!pts.isEmpty() && !OpenStreetTools.isClosedPolygon(pts))
			if (pts.size() > 2)
				pts.add(new GeoPoint(pts.get(0).getLatitude(), pts.get(0).getLongitude()));

		final String sPolyId = RhinoUtils.SafeGetString(ob,
		                                                "id",
		                                                StringUtils.SafeToString(pts.hashCode()));

		final XOneAreaPolygon area = new XOneAreaPolygon();

		area.addPoints(pts);
		area.setStrokeColor(Color.parseColor(RhinoUtils.SafeGetString(ob, "color", "#000000")));
		area.getOutlinePaint().setPathEffect(getPattern(RhinoUtils.SafeGetString(ob, "pattern", "")));
		area.setFillColor(Color.parseColor(RhinoUtils.SafeGetString(ob, "fillcolor", "#339966")));
		area.setStrokeWidth(NumberUtils.SafeToFloat(RhinoUtils.SafeGetString(ob, "width", "2")));

		if (Utils.isUiThread())
		{
			// An area with the same id is taken off the map first, so the new one replaces it.
			if (mapExternalAreas.containsKey(sPolyId))
			{
				Polygon poly = mapExternalAreas.get(sPolyId);

				if (poly != null)
					openStreetMap.getOverlays().remove(poly);
			}

			addNewOverlay(AREA_OVERLAY_INDEX_START_POSITION, area);
			mapExternalAreas.put(sPolyId, area);
		}
		else
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (mapExternalAreas.containsKey(sPolyId))
					{
						Polygon poly = mapExternalAreas.get(sPolyId);

						if (poly != null)
							openStreetMap.getOverlays().remove(poly);
					}

					addNewOverlay(AREA_OVERLAY_INDEX_START_POSITION, area);
					mapExternalAreas.put(sPolyId, area);
				}
			});

		return sPolyId;
	}

	/**
	 * An empty array returns false. Otherwise one box covering all encoded strings is fitted with
	 * no border, capped by the map's maximum zoom; the null speed leaves the animation at
	 * osmdroid's default.
	 */
	private boolean internalZoomToEncodeData(final String[] pts)
	{
		if (pts.length <= 0)
			return false;

		final BoundingBox box = OpenStreetTools.getBoundingBox(pts);

		if (Utils.isUiThread())
			openStreetMap.zoomToBoundingBox(box, true, 0, Double.valueOf(openStreetMap.getMaxZoomLevel()), null);
		else
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						openStreetMap.zoomToBoundingBox(box,
						                                true,
						                                0,
						                                Double.valueOf(openStreetMap.getMaxZoomLevel()),
						                                null);
					}
					catch (Exception ex)
					{
						handleError(ex);
					}
				}
			});

		return true;
	}

	/**
	 * Quietly ignores a missing map, a null overlay or an empty overlay list.
	 */
	void removeOverlaySafe(Overlay ov)
	{
		if (openStreetMap == null)
			return;

		if (ov == null)
			return;

		List<Overlay> ovs = openStreetMap.getOverlays();

		if (ovs == null)
			return;

		if (ovs.size() <= 0)
			return;

		ovs.remove(ov);
	}

	/**
	 * All three drawer helpers do nothing when the drawer is locked closed, which doCreateView
	 * sets when POIs are hidden; they must run on the UI thread.
	 */
	void showDrawer()
	{
		if (getDrawerLockMode(Gravity.START) == LOCK_MODE_LOCKED_CLOSED)
			return;

		openDrawer(Gravity.START);
	}

	void hideDrawer()
	{
		if (getDrawerLockMode(Gravity.START) == LOCK_MODE_LOCKED_CLOSED)
			return;

		closeDrawer(Gravity.START);
	}

	void toggleDrawer()
	{
		if (getDrawerLockMode(Gravity.START) == LOCK_MODE_LOCKED_CLOSED)
			return;

		if (isDrawerOpen(Gravity.START))
			closeDrawer(Gravity.START);
		else
			openDrawer(Gravity.START);
	}

	/**
	 * Re-adds every stored line polyline at the line position after Refresh cleared them.
	 */
	private void redrawAllLines()
	{
		if (mapLinePolylines.size() <= 0)
			return;

		if (openStreetMap == null)
			return;

		for (String key : mapLinePolylines.keySet())
		{
			ArrayList<Polyline> lst = mapLinePolylines.get(key);

			if (lst == null)
				continue;

			for (Polyline v : lst)
				addNewOverlay(LINE_OVERLAY_INDEX_START_POSITION, v);
		}
	}

	private void redrawAllExternalsPolylines()
	{
		if (mapExternalPolylines.size() <= 0)
			return;

		if (openStreetMap == null)
			return;

		Set<String> keys = mapExternalPolylines.keySet();
        String[] values = keys.toArray(new String[0]);

		Polyline v;

		for (String val : values)
		{
			v = mapExternalPolylines.get(val);

			if (v == null)
				continue;

			mapExternalPolylines.put(val, v);
		}
	}

	/**
	 * Loops over a copy of the keys and re-adds each stored area at the area position; an id
	 * removed in the meantime gives null and is skipped.
	 */
	private void redrawAllExternalsAreas()
	{
		if (mapExternalAreas.size() <= 0)
			return;

		if (openStreetMap == null)
			return;

		Set<String> keys = mapExternalAreas.keySet();
		String[] values = keys.toArray(new String[0]);

		Polygon v;

		for (String val : values)
		{
			v = mapExternalAreas.get(val);

			if (v == null)
				continue;

			addNewOverlay(AREA_OVERLAY_INDEX_START_POSITION, v);
		}
	}

	/**
	 * Keys are copied to an array before the loop. Each wrapper stays in mapExternalMarkers while
	 * its marker is redrawn.
	 */
	private void redrawExternalMarkers()
	{
		Set<String> keys = mapExternalMarkers.keySet();
        String[] values = keys.toArray(new String[0]);

		for (String markerId : values)
		{
			OpenStreetMarkerScriptWrapper wrapper = mapExternalMarkers.get(markerId);

			if (wrapper != null)
				addMarkerInternal(wrapper.getMarker());
		}
	}

	/**
	 * Same as redrawAllLines, for routes at the route position.
	 */
	private void redrawAllRoutes()
	{
		if (mapRoutePolylines.size() <= 0)
			return;

		if (openStreetMap == null)
			return;

		for (String key : mapRoutePolylines.keySet())
		{
			ArrayList<Polyline> lst = mapRoutePolylines.get(key);

			if (lst == null)
				continue;

			for (Polyline v : lst)
				addNewOverlay(ROUTE_OVERLAY_INDEX_START_POSITION, v);
		}
	}

	/**
	 * Every marker added here appears both on the map and as an entry in the POIs list, which
	 * onMarkerClick later searches by marker id.
	 */
	private void addMarkerInternal(XOneMarker marker)
	{
		addNewMarker(marker);
		poisListAdapter.add(new OpenStreetMarkerData(marker));
	}

	/**
	 * Stores a whole polyline under its line id, creating the list on first use; drawing the same
	 * id again keeps the older polyline as well.
	 */
	public void addPointToLine(String lineId, Polyline line)
	{
		ArrayList<Polyline> pLine = mapLinePolylines.get(lineId);

		if (pLine == null)
		{
			pLine = new ArrayList<Polyline>();
			mapLinePolylines.put(lineId, pLine);
		}

		pLine.add(line);
	}

	/**
	 * Builds a 5 px geodesic polyline in the given color, applies the dashed or dotted effect,
	 * adds it at the line position and records it under the line id. It must run on the UI thread,
	 * which drawLine ensures.
	 */
	void drawLineOnMap(String lineId, int color, LinePattern mode, ArrayList<GeoPoint> lstPoints)
	{
		if (openStreetMap == null)
			return;

		Polyline line = new Polyline();
		line.setPoints(lstPoints);
		line.setWidth(5.0f);
		line.setColor(color);
		line.setGeodesic(true);

		Paint pPaint = line.getPaint();

		PathEffect effect = null;

		switch (mode)
		{
			case DASHED:
				effect = getDashedPathEffect();
				break;

			case DOTTED:
				effect = getDottedPathEffect();
				break;

				default:
					break;
		}

		if (effect != null)
			pPaint.setPathEffect(effect);

		addNewOverlay(LINE_OVERLAY_INDEX_START_POSITION, line);
		addPointToLine(lineId, line);
	}

	/**
	 * Maps a pattern name to a path effect for area outlines; an empty or unknown name gives null,
	 * a plain stroke.
	 */
	private static PathEffect getPattern(final String pattern)
	{
		if (TextUtils.isEmpty(pattern))
			return null;

		switch (pattern)
		{
			case "dotted":
				return getDottedPathEffect();

			case "dashed":
				return getDashedPathEffect();

			case "corner":
				return getCornerPathEffect();

			case "discrete":
				return getDiscretePathEffect();

			case "mixed":
				return getMixedPathEffect();

			default:
				break;
		}

		return null;
	}

	// osmdroid keeps the compass centre private (35 dp unless set); it is read back here.
	private static float getCompassCenterX(CompassOverlay overlay)
	{
		Object value = WrapReflection.SafeInvokeGetField(overlay, "mCompassCenterX");
		return value instanceof Float ? (Float) value : 35.0f;
	}

	private static float getCompassCenterY(CompassOverlay overlay)
	{
		Object value = WrapReflection.SafeInvokeGetField(overlay, "mCompassCenterY");
		return value instanceof Float ? (Float) value : 35.0f;
	}

	/**
	 * 10 px drawn, then a 20 px gap.
	 */
	private static PathEffect getDashedPathEffect()
	{
		return new DashPathEffect(new float[]{10, 20}, 0);
	}

	private static PathEffect getDottedPathEffect()
	{
		return new DottedPathEffect(40);
	}

	/**
	 * Rounds the corners with a 10 px radius.
	 */
	private static PathEffect getCornerPathEffect()
	{
		return new CornerPathEffect(10);
	}

	/**
	 * Cuts the path into 20 px segments, each moved off the path by up to 10 px.
	 */
	private static PathEffect getDiscretePathEffect()
	{
		return new DiscretePathEffect(20, 10);
	}

	/**
	 * Draws both the dashed and the dotted result of the same path, one over the other.
	 */
	private static PathEffect getMixedPathEffect()
	{
		return new SumPathEffect(getDashedPathEffect(), getDottedPathEffect());
	}

	/**
	 * Decodes the data string into points, then draws exactly as drawArea does.
	 */
	private String internalDrawEncodeArea(NativeObject ob)
	{
		String encodeArea = RhinoUtils.SafeGetString(ob,
		                                             "data",
		                                             "");

		List<GeoPoint> pts = OpenStreetTools.decode(encodeArea);

		return internalDrawArea(ob, pts);
	}

	/**
	 * -1 marks a missing coordinate: a point is built when either value differs from -1, otherwise
	 * the address is used. The mode keeps only its first letter, so walking becomes w and an empty
	 * mode becomes d.
	 */
	private void launchRouteToIntent(NativeObject ob, String pkgName)
	{
		double destLatitude = RhinoUtils.SafeGetDouble(ob,
		                                               "destinationLatitude",
		                                               -1);

		double destLongitude = RhinoUtils.SafeGetDouble(ob,
		                                                "destinationLongitude",
		                                                -1);

		String address = RhinoUtils.SafeGetString(ob,
		                                          "address",
		                                          null);

		String mode = RhinoUtils.SafeGetString(ob,
		                                       "mode",
		                                       "driving");

		// Navigation intents take the travel mode as its first letter
		mode = TextUtils.isEmpty(mode) ? "d" : mode.substring(0, 1);

		IGeoPoint pt = null;

		if ((Double.compare(destLatitude, -1) != 0) || (Double.compare(destLongitude, -1) != 0))
			pt = new GeoPoint(destLatitude, destLongitude);

		launchRouteToIntent(address, pt, mode, pkgName);
	}

	/**
	 * getApplicationInfo throws NameNotFoundException for a package that is not installed. That
	 * becomes an IllegalArgumentException whose message names the app, or the raw package name for
	 * any other source.
	 */
	private void doApplicationInstalledCheck(String functionName, String packageName)
	{
		if (TextUtils.isEmpty(functionName))
			throw new IllegalArgumentException("Empty function name argument");

		if (TextUtils.isEmpty(packageName))
			throw new IllegalArgumentException(functionName + "(): Empty package name argument");

		final Context context = getContext().getApplicationContext();
		final PackageManager pm = context.getPackageManager();

		try
		{
			pm.getApplicationInfo(packageName, 0);
		}
		catch (PackageManager.NameNotFoundException exc)
		{
			switch (packageName)
			{
				case PACKAGE_NAME_GOOGLE_MAPS:
				{
					throw new IllegalArgumentException(functionName +
							                                   "(): Google Maps is not installed on this device");
				}

				case PACKAGE_NAME_OSMAND:
				{
					throw new IllegalArgumentException(functionName +
							                                   "(): OsmAnd is not installed on this device");
				}

				case PACKAGE_NAME_OSMAND_PLUS:
				{
					throw new IllegalArgumentException(functionName +
							                                   "(): OsmAnd+ is not installed on this device");
				}

				default:
				{
					throw new IllegalArgumentException(functionName +
							                                   "(): Map application " +
							                                   packageName +
							                                   " is not installed on this device");
				}
			}

		}
	}

	/**
	 * Builds a navigation URI with q set to lat,lng, where the point wins over the address, plus
	 * an optional mode, e.g. q=40.4,-3.7&mode=w. It is opened with an ACTION_VIEW intent bound to
	 * the package; nothing is launched when there is neither a point nor an address.
	 */
	private void launchRouteToIntent(String address,
	                                 IGeoPoint point,
	                                 String mode,
	                                 String packageName)
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append("google.navigation:q=");

		if (point != null)
		{
			buffer.append(point.getLatitude());
			buffer.append(",");
			buffer.append(point.getLongitude());
		}
		else
		{
			if (TextUtils.isEmpty(address))
				return;

			buffer.append(address);
		}

		if (!TextUtils.isEmpty(mode))
		{
			buffer.append("&mode=");
			buffer.append(mode);
		}

		Uri navigation = Uri.parse(buffer.toString());
		Intent navigationIntent = new Intent(Intent.ACTION_VIEW, navigation);

		navigationIntent.setPackage(packageName);

		getActivity().startActivity(navigationIntent);
	}

	/**
	 * Prefers the script's global self when it is an IXoneObject, otherwise the field's data
	 * object; the result is handed to the marker wrapper.
	 */
	private IXoneObject getSelfObject()
	{
		Object self = XOneJavascript.getGlobalScope().get("self");

		if (self instanceof IXoneObject)
			return (IXoneObject) self;

		return dataObject;
	}

	/**
	 * A number is used as is, so 0.25 stays 0.25. Otherwise, after trimming and lowercasing, left
	 * and top give 0, center gives 0.5, and right and bottom give 1, so Top works too. Null, blank
	 * or unknown words give the default.
	 */
	private static float toMarkerAnchor(final String value, final float contDefault)
	{
		if (value == null)
			return contDefault;

		final String val = value.trim().toLowerCase(Locale.US);

		if (TextUtils.isEmpty(val))
			return contDefault;

		float res = contDefault;

		try
		{
			res = Float.parseFloat(val);
		}
		catch (NumberFormatException ignore)
		{
			switch (val)
			{
				case "left":
				case "top":
					res = 0.0f;
					break;

				case "right":
					res = 1.0f;
					break;

				case "center":
					res = 0.5f;
					break;

				case "bottom":
					res = 1.0f;
					break;

				default:
					break;
			}
		}

		return res;
	}
}
