/*
 * Embeds a Google map in a DrawerLayout and exposes drawing, zoom and routing calls to scripts;
 * the layout's content child is a frame holding the map fragment, and its start drawer is a list
 * of points of interest. One of three entry points (createView with a layout panel, createView
 * with a PropData, or createViewWithPreloadedData) reads sizes and flags, checks Play services and
 * adds the map fragment. onMapReady then wires the listeners and loads markers, either from the
 * bound content collection through an async task or from preloaded parallel lists. Map gestures
 * and location updates become script events that run one after another on AsyncTask's serial
 * executor. Shapes drawn from script are kept in id-keyed maps so that a refresh, which clears the
 * whole map, can redraw them.
 */
package com.pelvera.maps.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.ButtCap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.SquareCap;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnDistanceMeter;
import com.pelvera.android.script.events.EventOnLineClicked;
import com.pelvera.android.script.events.EventOnLocationChanged;
import com.pelvera.android.script.events.EventOnLocationReady;
import com.pelvera.android.script.events.EventOnMapClicked;
import com.pelvera.android.script.events.EventOnMapLongClicked;
import com.pelvera.android.script.events.EventOnMapMoveEnded;
import com.pelvera.android.script.events.EventOnMapMoveStarted;
import com.pelvera.android.script.events.EventOnMapReady;
import com.pelvera.android.script.events.EventOnMarkerDragEnd;
import com.pelvera.android.script.runtimeobjects.GpsTools;
import com.pelvera.android.threading.RunnableWithException;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IMapScriptObject;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.maps.R;
import com.pelvera.maps.adapters.MapsListAdapter;
import com.pelvera.maps.adapters.PoisListAdapter;
import com.pelvera.maps.asynctasks.DrawRouteTask;
import com.pelvera.maps.asynctasks.ExecuteSelectedItemNodeAsyncTask;
import com.pelvera.maps.asynctasks.GoogleMapLoadMarkersAsyncTask;
import com.pelvera.maps.data.MarkerData;
import com.pelvera.maps.data.MarkerOptionsWrapper;
import com.pelvera.maps.runnables.AddMarkerRunnable;
import com.pelvera.maps.runnables.GetZoomRunnable;
import com.pelvera.maps.runnables.IsMyLocationEnabledRunnable;
import com.pelvera.maps.runnables.SetMyLocationEnabledRunnable;
import com.pelvera.maps.runnables.ShowLocationRunnable;
import com.pelvera.maps.script.MarkerScriptWrapper;
import com.pelvera.maps.tools.FragmentTools;
import com.pelvera.maps.tools.GoogleMapTools;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

import xone.runtime.core.CXoneNameValuePair;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Child 0 is the frame that hosts the map fragment and child 1 is the POI ListView used as the
 * start drawer. DrawerLayout counts a child as a drawer only once its LayoutParams carry a
 * gravity, which refreshSize, doCreateViewFramework2 or the runnable posted in
 * createViewWithPreloadedData sets. Script-facing methods may run off the main thread, so most of
 * them test Utils.isUiThread and either touch the map at once or hand the work to the activity's
 * UI thread or to this view's post queue.
 */
@ScriptAllowed
public class XoneMapsViewEmbed extends DrawerLayout implements
		IXoneView,
		IMapScriptObject,
		GoogleMap.OnMyLocationChangeListener,
		GoogleMap.OnMarkerClickListener,
		GoogleMap.OnMapClickListener,
		GoogleMap.OnMapLongClickListener,
		GoogleMap.OnInfoWindowClickListener,
		OnMapReadyCallback,
		GoogleMap.OnMarkerDragListener,
		GoogleMap.OnCameraIdleListener,
		GoogleMap.OnCameraMoveStartedListener
{
	/**
	 * Its id comes from getAndroidApp().getId() and must be set before FragmentTools.addFragment
	 * runs, because the fragment manager finds the container by that id.
	 */
	private FrameLayout innerFrameLayout = null;
	
	/**
	 * Record the view is bound to. Its property named sPropName supplies every configuration
	 * attribute and every script event handler, and most handlers return early while it is null.
	 */
	private IXoneObject dataObject;
	/**
	 * Collection named by the property's contents attribute, whose rows
	 * GoogleMapLoadMarkersAsyncTask turns into markers; scripts get it through
	 * getContentCollection.
	 */
	private IXoneCollection dataCollection;
	
	/**
	 * Property name of this control. It is the key for every FieldPropertyValue and
	 * getEventCallback lookup, and it becomes the view tag, bare or prefixed with ##ITEM##.
	 */
	private String sPropName = null;
	/**
	 * Used only on the preloaded path. loadMarkers loads the collection named here to resolve
	 * ##ID## descriptions, and the icon is applied to every preloaded marker.
	 */
	private String sContentName;
	private String sMarkerIcon;
	
	/**
	 * Set true only at the end of a successful creation. Refresh uses it to choose between a full
	 * createView and a lighter clear-and-reload.
	 */
	private boolean bIsCreated;
	/**
	 * Selects the marker source in loadMarkers and the selected-item handler in onMarkerClick:
	 * showMapWithPreloadedData sets it true and showMap sets it false.
	 */
	private boolean bIsDataPreloaded;
	/**
	 * Last value read through IsMyLocationEnabledRunnable; it is returned again when a later
	 * off-thread read yields null.
	 */
	private boolean bIsUserLocationEnabled;
	
	private IEditBaseContent vParent;
	private XoneDataLayout dataLayout = null;
	/**
	 * Most recent fix, taken from getMyLocation at map ready and then from onMyLocationChange. It
	 * is null until the first fix and is reset to null when a null location arrives, so the next
	 * fix counts as the first one again.
	 */
	private Location lastLocation;
	
	/**
	 * Built once and reused, so later showMap calls keep the options of the first creation and a
	 * changed map type or zoom-button flag does not reach the fragment.
	 */
	private XoneGoogleMapsFragment mapFragment;
	private GoogleMapLoadMarkersAsyncTask loadMarkersAsyncTask;
	
	/**
	 * Pixel size taken from the width and height attributes, or from the laid-out size on the
	 * preloaded path. moveToBounds uses it only when both values are positive, and MATCH_PARENT
	 * (-1) does not count.
	 */
	int nWidth;
	int nHeight;
	
	/**
	 * Parent and screen sizes kept from createView so that refreshSize can run
	 * getDimensionFromString again.
	 */
	private int nParentWidth;
	private int nParentHeight;
	private int nScreenWidth;
	private int nScreenHeight;
	
	/**
	 * Created in onMapReady around the ready map and handed to each marker loading task.
	 */
	private MapsListAdapter mapsListAdapter;
	
	/**
	 * Flags below are read from the property by doCreateView or doCreateViewFramework2; these
	 * initial values hold only until one of them runs or createViewWithPreloadedData overrides
	 * them.
	 */
	private boolean bZoomToMyLocation = false;
	
	private boolean bZoomToPois = true;
	
	private boolean bShowPois = false;
	
	private boolean bShowGoogleButtons = true;
	
	private boolean bShowZoomButtons = true;
	
	private boolean bShowMyLocationButton = true;
	
	/**
	 * When false, Refresh redraws the stored routes, lines, encoded polylines and areas after it
	 * clears the map; when true, they are not redrawn.
	 */
	private boolean bClearLinesOnRefresh = true;
	
	/**
	 * When false, Refresh re-adds every persisted script marker after it clears the map.
	 */
	private boolean bClearMarkersOnRefresh = true;
	
	/**
	 * Passed to the marker loading task. doCreateView forces it true on builds that are not
	 * debuggable.
	 */
	private boolean bIgnoreGeocodingErrors = false;
	
	/**
	 * Distance in meters, handed to PolyUtil.isLocationOnPath, within which a map tap counts as a
	 * tap on an encoded polyline.
	 */
	private float nCheckPolylineClickTolerance = 20f;
	
	/**
	 * Map type for the first fragment creation, converted from the map-type attribute by
	 * toMapType.
	 */
	private int nInitialMapType = GoogleMap.MAP_TYPE_NORMAL;
	
	/**
	 * Camera target bounds parsed from restrict-map-to-bounds and applied in doOnMapReady.
	 */
	private LatLngBounds latLngBoundsRestrictMap;
	
	/**
	 * Zoom that getZoom reports when there is no map or no camera position. It differs from
	 * ZOOM_DEFAULT, which is the zoom used when centering on a location.
	 */
	private static final double DEFAULT_ZOOM_LEVEL = 16;
	
	/**
	 * Drawer list and its params. The drawer width is the view width divided by 1.5, so a 900 px
	 * view gives a 600 px drawer.
	 */
	ListView navList = null;
	DrawerLayout.LayoutParams navListDrawerLayoutParams = null;
	private PoisListAdapter poisListAdapter = null;
	/**
	 * Route segments per route id, filled by addPointToRoute. clearRoute removes them from the map
	 * and from this map.
	 */
	private final HashMap<String, ArrayList<Polyline>> mapRoutePolylines = new HashMap<>();
	/**
	 * Polylines per line name, filled through drawLine and addPointToLine; redrawAllLines rebuilds
	 * them after a clear.
	 */
	private final HashMap<String, ArrayList<Polyline>> mapLinePolylines = new HashMap<>();
	/**
	 * Encoded polylines per id from drawEncode, concurrent because script threads and UI runnables
	 * both read and write it. isPolylineClick hit-tests only these polylines.
	 */
	final ConcurrentHashMap<String, Polyline> mapExternalPolylines = new ConcurrentHashMap<>();
	/**
	 * Script markers keyed by marker id, each holding options, tag and click callback, so they can
	 * be found on click and re-added after a clear. Only markers added with persist true are
	 * stored.
	 */
	private final ConcurrentHashMap<String, MarkerScriptWrapper> mapExternalMarkers = new ConcurrentHashMap<>();
	/**
	 * Either empty or holding the distance meter's start and end markers, in that order; the drag
	 * handlers read index 0 and index 1.
	 */
	private final ArrayList<Marker> lstDistanceMarkers = new ArrayList<>();
	private Polyline distanceLine = null;
	
	/**
	 * Polygons per id from drawArea and drawEncodeArea.
	 */
	final ConcurrentHashMap<String, Polygon> mapExternalAreas = new ConcurrentHashMap<>();
	
	/**
	 * Parallel lists for the preloaded path: index i of each list describes one marker, and
	 * loadMarkers iterates up to the size of lstCoordinates.
	 */
	private ArrayList<String> lstDescriptions;
	private ArrayList<String> lstCoordinates;
	private ArrayList<String> lstAddresses;
	/**
	 * Dash and gap lengths are in pixels. PATTERN_MIXED repeats dot, gap, dot, dash, gap.
	 */
	private static final int PATTERN_DASH_LENGTH_PX = 25;
	private static final int PATTERN_GAP_LENGTH_PX = 20;
	private static final Dot DOT = new Dot();
	private static final Dash DASH = new Dash(PATTERN_DASH_LENGTH_PX);
	private static final Gap GAP = new Gap(PATTERN_GAP_LENGTH_PX);
	private static final List<PatternItem> PATTERN_DOTTED = Arrays.asList(DOT, GAP);
	private static final List<PatternItem> PATTERN_DASHED = Arrays.asList(DASH, GAP);
	private static final List<PatternItem> PATTERN_MIXED = Arrays.asList(DOT, GAP, DOT, DASH, GAP);
	/**
	 * Package names that routeTo checks for installation and sets on the navigation intent.
	 */
	private static final String PACKAGE_NAME_GOOGLE_MAPS = "com.google.android.apps.maps";
	private static final String PACKAGE_NAME_OSMAND = "net.osmand";
	private static final String PACKAGE_NAME_OSMAND_PLUS = "net.osmand.plus";
	/**
	 * Zoom used when centering on a location unless the caller passes another level.
	 */
	private static final float ZOOM_DEFAULT = 14f;
	
	/**
	 * No constructor calls init. createView, createViewWithPreloadedData or getNewFrameV2Instance
	 * must do it before the child views are touched.
	 */
	public XoneMapsViewEmbed(Context context) {
		super(context);
	}
	
	public XoneMapsViewEmbed(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public XoneMapsViewEmbed(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Resets the created flag and builds the two children. The frame is added first because
	 * DrawerLayout requires the main content view to be its first child; the list becomes a drawer
	 * once it gets gravity START.
	 */
	private void init() {
		bIsCreated = false;
		innerFrameLayout = new FrameLayout(getContext());
		navList = new ListView(getContext());
		navList.setBackgroundColor(Color.WHITE);
		poisListAdapter = new PoisListAdapter(this);
		navList.setAdapter(poisListAdapter);
		addView(innerFrameLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(navList);
	}
	
	/**
	 * Reads the property's contents attribute. The result is null when there is no data object or
	 * property name, and callers treat null and empty alike through TextUtils.isEmpty.
	 */
	public String getContentName() throws Exception {
		String sContentName = null;
		
		IXoneObject dataObject = getDataObject();
		
		if (dataObject != null && !TextUtils.isEmpty(sPropName)) {
			sContentName = dataObject.FieldPropertyValue(sPropName, "contents");
		}
		
		return sContentName;
	}
	
	/**
	 * Resolves the content collection from the current data object each time instead of using
	 * dataCollection. It returns null when either the object or the contents name is missing.
	 */
	private IXoneCollection getContentCollectionInternal() throws Exception {
		IXoneObject dataObject = getDataObject();
		IXoneCollection contentCollection = null;
		
		if (dataObject == null) {
			return contentCollection;
		}
		
		String sContentName = getContentName();
		
		if (TextUtils.isEmpty(sContentName)) {
			return contentCollection;
		}
		
		contentCollection = dataObject.Contents(sContentName);
		
		return contentCollection;
	}
	
	/**
	 * Entry point with a layout panel. It runs init because the view came from a plain
	 * constructor, stores the sizes that refreshSize needs, and delegates to doCreateView, which
	 * throws when the property lacks a contents attribute or collection.
	 */
	@Override
	public void createView(Context context, IXoneAndroidApp xoneApplication, IEditBaseContent vParent,
	                       IXoneObject dataObject, XoneDataLayout dataPanel, Boolean bIsOmnibox, Boolean bIsNodeconfig,
	                       Boolean bIsMultiView, Boolean bIsDroptarget, IXoneCSSBaseObject cssBaseParent,
	                       int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nHeaderHeight,
	                       List<FrameBitmapData> lstFrameBitmaps, int emulatedScreenWidth,
	                       int emulatedScreenHeight) throws Exception {
		
		init();
		
		dataLayout = dataPanel;
		sPropName = dataPanel.getPropData().getPropName();
		this.vParent = vParent;
		this.dataObject = dataObject;
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		
		innerFrameLayout.removeAllViews();
		setTag(sPropName);
		
		doCreateView();
	}
	
	/**
	 * Sizes the view, binds the content collection, reads every map flag, parses the bound
	 * restriction, and only then checks the activity and Play services before it shows the map.
	 */
	private void doCreateView() throws Exception {
		IXoneObject dataObject = getDataObject();
		String sContentName;
		
		if (dataObject == null) {
			return;
		}
		
		// Sizing comes first, so the layout params are set even when a later check returns early.
		refreshSize();
		
		sContentName = getContentName();
		
		if (TextUtils.isEmpty(sContentName)) {
			throw new IllegalArgumentException("Property " + sPropName + " in collection "
					+ dataObject.getOwnerCollection().getName() + " has not declared contents attribute");
		}
		
		dataCollection = dataObject.Contents(sContentName);
		
		if (dataCollection == null) {
			throw new IllegalArgumentException("Collection " + sContentName + " not found");
		}
		
		// The first three flags go through NumberUtils.SafeToBool and the rest through
		// StringUtils.ParseBoolValue; the second argument of each call is that flag's default.
		bZoomToMyLocation = NumberUtils.SafeToBool(dataObject.FieldPropertyValue(sPropName, "zoom-to-my-location"), false);
		
		bZoomToPois = NumberUtils.SafeToBool(dataObject.FieldPropertyValue(sPropName, "zoom-to-pois"), true);
		
		bShowPois = NumberUtils.SafeToBool(dataObject.FieldPropertyValue(sPropName, "show-pois"), true);
		
		bShowGoogleButtons = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "show-google-buttons"), true);
		
		bShowZoomButtons = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "show-zoom-buttons"), true);
		
		bShowMyLocationButton = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "show-my-location-button"), true);
		
		bClearLinesOnRefresh = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "clear-lines-on-refresh"), true);
		
		bClearMarkersOnRefresh = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "clear-markers-on-refresh"), false);
		
		nCheckPolylineClickTolerance = NumberUtils.SafeToFloat(dataObject.FieldPropertyValue(sPropName, "line-click-tolerance"), 20);
		
		// Builds that are not debuggable ignore geocoding errors whatever the attribute says; only
		// debuggable builds read ignore-geocoding-errors.
		if (!Utils.isDebuggable(getApplicationContext())) {
			bIgnoreGeocodingErrors = true;
		} else {
			bIgnoreGeocodingErrors = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "ignore-geocoding-errors"), false);
		}
		
		// Read here but applied only in doOnMapReady, once the map exists.
		String sRestrictBounds = dataObject.FieldPropertyValue(sPropName, "restrict-map-to-bounds");
		
		// toMapType throws for an unknown name, so a bad map-type stops creation with
		// IllegalArgumentException.
		nInitialMapType = toMapType(StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName, "map-type"), "normal"));
		
		// The attribute is a flat comma list of latitude,longitude pairs and needs an even count;
		// otherwise the restriction is skipped. For example 40.0,-4.0,41.0,-3.0 gives bounds with
		// corners (40,-4) and (41,-3), while a non-numeric item throws NumberFormatException out
		// of this method.
		if (!TextUtils.isEmpty(sRestrictBounds)) {
			String[] arrLatLng = sRestrictBounds.split(",");
			if (arrLatLng.length > 0 && arrLatLng.length % 2 == 0) {
				LatLngBounds.Builder builderLatLngBounds = new LatLngBounds.Builder();
				
				for (int i = 0; i < arrLatLng.length; i += 2) {
					double nLat = Double.parseDouble(arrLatLng[i]);
					double nLng = Double.parseDouble(arrLatLng[i + 1]);
					LatLng latLng = new LatLng(nLat, nLng);
					builderLatLngBounds.include(latLng);
				}
				
				latLngBoundsRestrictMap = builderLatLngBounds.build();
			}
		}
		
		// The map fragment needs a FragmentActivity's support fragment manager; any other activity
		// leaves the view uncreated without an error.
		if (!(vParent.getXoneActivity() instanceof FragmentActivity)) {
			return;
		}
		
		innerFrameLayout.setId(getAndroidApp().getId());
		
		// When Play services cannot be used, bIsCreated stays false, so the next Refresh runs
		// createView again.
		if (isGoogleMapsApiUnavailable()) {
			return;
		}
		
		// The view is registered with its parent before the fragment is added.
		vParent.addViewToContentList(this);
		
		showMap();
		
		bIsCreated = true;
	}
	
	/**
	 * Framework 2 variant. It relies on init having run already and applies the disablevisible
	 * formula. It returns quietly when there is no contents attribute and throws when the
	 * collection is missing. It skips map-type, restrict-map-to-bounds and
	 * ignore-geocoding-errors, so those keep their field values.
	 */
	private void doCreateViewFramework2() throws Exception {
		IXoneObject dataObject = getDataObject();
		String sContentName;
		
		if (dataObject == null) {
			return;
		}
		
		// A formula that evaluates true hides the whole control.
		if (FormulaUtils.evalFormula(dataObject, dataObject.FieldPropertyValue(sPropName, "disablevisible"))) {
			setVisibility(GONE);
		} else {
			setVisibility(VISIBLE);
		}
		
		innerFrameLayout.removeAllViews();
		innerFrameLayout.setId(getAndroidApp().getId());
		// Framework 2 tags the view with ##ITEM## before the property name, whereas doCreateView
		// uses the bare name.
		setTag("##ITEM##" + sPropName);
		
		sContentName = getContentName();
		
		if (TextUtils.isEmpty(sContentName)) {
			return;
		}
		
		dataCollection = dataObject.Contents(sContentName);
		
		if (dataCollection == null) {
			throw new NullPointerException("XoneMapsViewEmbed(): Collection " + sContentName + " not found.");
		}
		
		bZoomToMyLocation = NumberUtils.SafeToBool(dataObject.FieldPropertyValue(sPropName, "zoom-to-my-location"), false);
		
		bZoomToPois = NumberUtils.SafeToBool(dataObject.FieldPropertyValue(sPropName, "zoom-to-pois"), true);
		
		bShowPois = NumberUtils.SafeToBool(dataObject.FieldPropertyValue(sPropName, "show-pois"), true);
		
		bShowGoogleButtons = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "show-google-buttons"), true);
		
		bShowZoomButtons = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "show-zoom-buttons"), true);
		
		bShowMyLocationButton = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "show-my-location-button"), true);
		
		bClearLinesOnRefresh = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "clear-lines-on-refresh"), true);
		
		bClearMarkersOnRefresh = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "clear-markers-on-refresh"), false);
		
		nCheckPolylineClickTolerance = NumberUtils.SafeToFloat(dataObject.FieldPropertyValue(sPropName, "line-click-tolerance"), 20);
		
		nWidth = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sPropName, "width"),
				getAndroidApp().getBaseWidth(), nParentWidth, nScreenWidth, nParentWidth);
		
		nHeight = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sPropName, "height"),
				getAndroidApp().getBaseHeight(), nParentHeight, nScreenHeight, nParentHeight);
		
		setLayoutParams(new LinearLayout.LayoutParams(nWidth, nHeight));
		
		// The drawer gets two thirds of the width and the full height at the start edge; the
		// gravity is what makes DrawerLayout treat the list as a drawer.
		navListDrawerLayoutParams = new DrawerLayout.LayoutParams((int) (nWidth / 1.5), nHeight);
		navListDrawerLayoutParams.gravity = Gravity.START;
		navList.setLayoutParams(navListDrawerLayoutParams);
		
		if (!(vParent.getXoneActivity() instanceof FragmentActivity)) {
			return;
		}
		
		if (isGoogleMapsApiUnavailable()) {
			return;
		}
		
		vParent.addViewToContentList(this);
		
		showMap();
		
		bIsCreated = true;
	}
	
	/**
	 * Recomputes the pixel size from the width and height attributes, applies it to this view, and
	 * sizes the drawer list to two thirds of that width.
	 */
	private void refreshSize() throws Exception {
		IXoneObject dataObject = getDataObject();
		
		if (dataObject == null) {
			return;
		}
		
		nWidth = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sPropName, "width"),
				getAndroidApp().getBaseWidth(), nParentWidth, nScreenWidth);
		
		nHeight = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sPropName, "height"),
				getAndroidApp().getBaseHeight(), nParentHeight, nScreenHeight);
		
		setLayoutParams(new LinearLayout.LayoutParams(nWidth, nHeight));
		
		navListDrawerLayoutParams = new DrawerLayout.LayoutParams((int) (nWidth / 1.5), nHeight);
		navListDrawerLayoutParams.gravity = Gravity.START;
		navList.setLayoutParams(navListDrawerLayoutParams);
	}
	
	/**
	 * Framework 2 entry point. Unlike the other createView it does not call init, so
	 * innerFrameLayout and navList must already exist, as they do after getNewFrameV2Instance.
	 */
	public void createView(IEditBaseContent vParent, IXoneObject dataObject, PropData prop,
	                       int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight) throws Exception {
		this.vParent = vParent;
		this.dataObject = dataObject;
		sPropName = prop.getPropName();
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		
		doCreateViewFramework2();
	}
	
	/**
	 * Builds the map from parallel lists instead of a data object. It sets no data object, so
	 * event handlers that start from getDataObject do nothing unless one was set earlier.
	 * Zoom-to-POIs and show-POIs are forced on.
	 */
	public void createViewWithPreloadedData(String sPropName, String sContentName,
	                                        ArrayList<String> lstDescriptions, ArrayList<String> lstCoordinates,
	                                        ArrayList<String> lstAddresses, String sMarkerIcon) {
		init();
		
		setVisibility(VISIBLE);
		innerFrameLayout.removeAllViews();
		innerFrameLayout.setId(getAndroidApp().getId());
		setTag("##ITEM##" + sPropName);
		
		if (TextUtils.isEmpty(sContentName)) {
			return;
		}
		
		bZoomToMyLocation = false;
		
		bZoomToPois = true;
		
		bShowPois = true;
		
		try {
			nWidth = LinearLayout.LayoutParams.MATCH_PARENT;
			nHeight = LinearLayout.LayoutParams.MATCH_PARENT;
			
			setLayoutParams(new LinearLayout.LayoutParams(nWidth, nHeight));
			
			// At this point the size is only MATCH_PARENT, so the drawer width waits for layout,
			// when getWidth and getHeight are real; a 1080 px wide view then gets a 720 px drawer.
			navList.post(new Runnable() {
				@Override
				public void run() {
					nWidth = getWidth();
					nHeight = getHeight();
					
					navListDrawerLayoutParams = new DrawerLayout.LayoutParams((int) (nWidth / 1.5), nHeight);
					navListDrawerLayoutParams.gravity = Gravity.START;
					navList.setLayoutParams(navListDrawerLayoutParams);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (isGoogleMapsApiUnavailable()) {
			return;
		}
		
		// The fields are stored only after the Play services check passes, because loadMarkers
		// reads them once the map is ready.
		this.sPropName = sPropName;
		this.lstDescriptions = lstDescriptions;
		this.lstCoordinates = lstCoordinates;
		this.lstAddresses = lstAddresses;
		this.sContentName = sContentName;
		this.sMarkerIcon = sMarkerIcon;
		
		showMapWithPreloadedData();
		
		bIsCreated = true;
	}
	
	/**
	 * Uses fixed options that ignore map-type and show-zoom-buttons, and takes this view's own
	 * context as the FragmentActivity.
	 */
	private void showMapWithPreloadedData() {
		if (mapFragment == null) {
			GoogleMapOptions opt = new GoogleMapOptions();
			opt.mapType(GoogleMap.MAP_TYPE_NORMAL)
					.compassEnabled(false)
					.zoomControlsEnabled(true)
					.rotateGesturesEnabled(true)
					.tiltGesturesEnabled(false)
					.useViewLifecycleInFragment(false);
			
			mapFragment = XoneGoogleMapsFragment.newInstance(opt);
		}
		
		bIsDataPreloaded = true;
		FragmentTools.addFragment(getFragmentActivity().getSupportFragmentManager(), innerFrameLayout.getId(), mapFragment, false, "");
	}
	
	/**
	 * Returns false only for SUCCESS. An error the user can resolve shows Google's dialog with
	 * request code 7878; any other error is only logged with its code and name. Both failure cases
	 * return true, so creation stops.
	 */
	private boolean isGoogleMapsApiUnavailable() {
		GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
		int nErrorCode = googleApi.isGooglePlayServicesAvailable(getApplicationContext());
		
		if (nErrorCode == ConnectionResult.SUCCESS) {
			return false;
		} else if (!googleApi.isUserResolvableError(nErrorCode)) {
			Utils.DebugLog("XOneAndroidFramework",
					getString(R.string.google_api_not_present, nErrorCode,
							toPlayServicesErrorString(nErrorCode)));
			
			return true;
		}
		
		Dialog dialog = googleApi.getErrorDialog(getActivity(), nErrorCode, 7878);
		
		if (dialog != null) {
			dialog.show();
		}
		
		return true;
	}
	
	public IXoneObject getDataObject() {
		return dataObject;
	}
	
	/**
	 * Casts the view's context, which throws ClassCastException when the context is not a
	 * FragmentActivity or, for getActivity, not an Activity.
	 */
	@SuppressWarnings("unchecked")
	private <T extends FragmentActivity> T getFragmentActivity() {
		return (T) this.getContext();
	}
	
	@SuppressWarnings("unchecked")
	private <T extends Activity> T getActivity() {
		return (T) this.getContext();
	}
	
	/**
	 * The hosting activity must also implement IXoneActivity; event tasks take its handler from
	 * here.
	 */
	private IXoneActivity getXOneActivity() {
		return (IXoneActivity) getActivity();
	}
	
	/**
	 * Errors are reported through the hosting activity, which is cast to IErrorHandler.
	 */
	void handleError(Throwable e) {
		IErrorHandler handler = (IErrorHandler) getActivity();
		
		if (handler == null) {
			e.printStackTrace();
		} else {
			handler.handleError(e);
		}
	}
	
	private String getString(int resId, Object... arguments) {
		return getContext().getString(resId, arguments);
	}
	
	private Context getApplicationContext() {
		return getContext().getApplicationContext();
	}
	
	/**
	 * The application context must implement IXoneAndroidApp; icon paths, ids and app data are all
	 * taken from it.
	 */
	private IXoneAndroidApp getAndroidApp() {
		return (IXoneAndroidApp) getApplicationContext();
	}
	
	private IXoneApp getAppData() {
		return getAndroidApp().appData();
	}
	
	public XoneGoogleMapsFragment getMapFragment() {
		return mapFragment;
	}
	
	/**
	 * Map options apply only when the fragment is first built. The flag is set to false so that
	 * loadMarkers uses the async collection loader.
	 */
	private void showMap() {
		if (mapFragment == null) {
			GoogleMapOptions opt = new GoogleMapOptions();
			opt.mapType(nInitialMapType)
					.compassEnabled(false)
					.zoomControlsEnabled(bShowZoomButtons)
					.rotateGesturesEnabled(true)
					.tiltGesturesEnabled(false)
					.useViewLifecycleInFragment(false);
			
			mapFragment = XoneGoogleMapsFragment.newInstance(opt);
		}
		
		bIsDataPreloaded = false;
		FragmentTools.addFragment(((FragmentActivity) vParent.getXoneActivity()).getSupportFragmentManager(), innerFrameLayout.getId(), mapFragment, false, "");
	}
	
	@Override
	public IXoneCSSBaseObject getCSSItem() {
		return null;
	}
	
	/**
	 * The first call, and any call after a failed creation, runs the full createView. Later calls
	 * clear the map, reload markers and redraw whatever the clear flags keep. commonCreate must
	 * run before the redraws, or the redrawn copies would sit beside the old shapes.
	 */
	@Override
	public void Refresh(Context context, IXoneAndroidApp xoneApplication, IEditBaseContent content, IXoneObject xoneObject, XoneDataLayout xoneDataLayout, Boolean bIsDroptarget, IXoneCSSBaseObject cssBaseParent, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nHeaderHeight, List<FrameBitmapData> lstFrameBitmaps, int emulatedScreenWidth, int emulatedScreenHeight) throws Exception {
		dataObject = xoneObject;
		dataLayout = xoneDataLayout;
		
		if (!isCreated()) {
			createView(context, xoneApplication, content, xoneObject, xoneDataLayout,
					false, false, false, bIsDroptarget, cssBaseParent,
					nParentWidth, nParentHeight, nScreenWidth, nScreenHeight,
					nHeaderHeight, lstFrameBitmaps, emulatedScreenWidth, emulatedScreenHeight);
			refreshVisibilityHypermedia();
		} else {
			commonCreate();
			refreshVisibilityHypermedia();
			if (!bClearMarkersOnRefresh) {
				redrawExternalMarkers();
			}
			
			if (!bClearLinesOnRefresh) {
				redrawAllRoutes();
				redrawAllLines();
				redrawAllExternalsPolylines();
				redrawAllExternalsAreas();
			}
		}
	}
	
	private void refreshVisibilityHypermedia() throws InterruptedException {
		IXoneObject object = getDataObject();
		
		if (object == null) {
			return;
		}
		
		if (ControlsUtils.isPropertyVisible(object, dataLayout, sPropName)) {
			setVisibility(XoneMapsViewEmbed.GONE);
		} else {
			setVisibility(VISIBLE);
		}
	}
	
	/**
	 * Rebinds to a new data object, clears and reloads markers, and applies the disablevisible
	 * formula. With bClearLinesOnRefresh false it redraws routes and lines only; encoded
	 * polylines, areas and script markers are not redrawn here.
	 */
	public void refresh(IXoneObject dataObjectLazy) throws Exception {
		this.dataObject = dataObjectLazy;
		commonCreate();
		refreshVisibility();
		
		if (!bClearLinesOnRefresh) {
			redrawAllRoutes();
			redrawAllLines();
		}
	}
	
	/**
	 * Runs after gMap.clear(). It reads the points and style back from each old Polyline and adds
	 * a copy under the same key. The keys are copied to an array first, so entries put back during
	 * the loop are not visited again.
	 */
	private void redrawAllExternalsPolylines() {
		PolylineOptions opts;
		GoogleMap gMap;
		List<LatLng> lstLatLng;
		Polyline polyline;
		
		if (mapExternalPolylines.size() <= 0) {
			return;
		}
		
		gMap = getGoogleMap();
		
		if (gMap == null) {
			return;
		}
		
		String[] arrKeys = mapExternalPolylines.keySet().toArray(new String[]{});
		
		for (String key : arrKeys) {
			polyline = mapExternalPolylines.remove(key);
			
			if (polyline == null) {
				continue;
			}
			
			lstLatLng = polyline.getPoints();
			opts = new PolylineOptions();
			
			opts.addAll(lstLatLng);
			opts.width(polyline.getWidth());
			opts.color(polyline.getColor());
			opts.geodesic(polyline.isGeodesic());
			opts.pattern(polyline.getPattern());
			
			polyline = gMap.addPolyline(opts);
			
			mapExternalPolylines.put(key, polyline);
		}
	}
	
	/**
	 * Same rebuild as for polylines, also copying the fill color and stroke settings of each
	 * stored polygon.
	 */
	private void redrawAllExternalsAreas() {
		PolygonOptions opts;
		GoogleMap gMap;
		List<LatLng> lstLatLng;
		Polygon polygon;
		
		if (mapExternalAreas.size() <= 0) {
			return;
		}
		
		gMap = getGoogleMap();
		
		if (gMap == null) {
			return;
		}
		
		String[] arrKeys = mapExternalAreas.keySet().toArray(new String[]{});
		
		for (String key : arrKeys) {
			polygon = mapExternalAreas.remove(key);
			
			if (polygon == null) {
				continue;
			}
			
			lstLatLng = polygon.getPoints();
			opts = new PolygonOptions();
			
			opts.addAll(lstLatLng);
			opts.strokeWidth(polygon.getStrokeWidth());
			opts.strokeColor(polygon.getStrokeColor());
			opts.geodesic(polygon.isGeodesic());
			opts.strokePattern(polygon.getStrokePattern());
			opts.fillColor(polygon.getFillColor());
			
			polygon = gMap.addPolygon(opts);
			
			mapExternalAreas.put(key, polygon);
		}
	}
	
	/**
	 * Each stored line is rebuilt with width 5 and geodesic on, whatever it was drawn with.
	 * Putting a new list under an existing key does not change the key set, so iterating this
	 * HashMap's keySet while putting does not throw.
	 */
	private void redrawAllLines() {
		PolylineOptions opts;
		GoogleMap gMap;
		List<LatLng> lstLatLng;
		Set<String> setKeys;
		ArrayList<Polyline> arrLines;
		ArrayList<Polyline> arrNewLines;
		
		if (mapLinePolylines.size() <= 0) {
			return;
		}
		
		gMap = getGoogleMap();
		
		if (gMap == null) {
			return;
		}
		
		setKeys = mapLinePolylines.keySet();
		
		for (String key : setKeys) {
			arrLines = mapLinePolylines.get(key);
			
			if (arrLines == null) {
				continue;
			}
			
			arrNewLines = new ArrayList<>();
			for (Polyline polyline : arrLines) {
				lstLatLng = polyline.getPoints();
				opts = new PolylineOptions();
				
				opts.addAll(lstLatLng);
				opts.width(5);
				opts.color(polyline.getColor());
				opts.geodesic(true);
				opts.pattern(polyline.getPattern());
				
				polyline = gMap.addPolyline(opts);
				
				arrNewLines.add(polyline);
			}
			
			mapLinePolylines.put(key, arrNewLines);
		}
	}
	
	/**
	 * Each route polyline is recreated as a segment between its first two points, with width 5,
	 * geodesic on and its old color; a pattern is not carried over.
	 */
	private void redrawAllRoutes() {
		PolylineOptions opts;
		GoogleMap gMap;
		List<LatLng> lstLatLng;
		Set<String> setKeys;
		ArrayList<Polyline> arrRoutes;
		ArrayList<Polyline> arrNewRoutes;
		
		if (mapRoutePolylines.size() <= 0) {
			return;
		}
		
		gMap = getGoogleMap();
		
		if (gMap == null) {
			return;
		}
		
		setKeys = mapRoutePolylines.keySet();
		
		for (String key : setKeys) {
			arrRoutes = mapRoutePolylines.get(key);
			
			if (arrRoutes == null) {
				continue;
			}
			
			arrNewRoutes = new ArrayList<>();
			for (Polyline polyline : arrRoutes) {
				lstLatLng = polyline.getPoints();
				opts = new PolylineOptions();
				
				opts.add(lstLatLng.get(0), lstLatLng.get(1));
				opts.width(5);
				opts.color(polyline.getColor());
				opts.geodesic(true);
				
				polyline = gMap.addPolyline(opts);
				
				arrNewRoutes.add(polyline);
			}
			
			mapRoutePolylines.put(key, arrNewRoutes);
		}
	}
	
	/**
	 * A formula that evaluates true hides the control; otherwise it is shown.
	 */
	private void refreshVisibility() throws Exception {
		IXoneObject dataObject = getDataObject();
		
		if (dataObject == null) {
			return;
		}
		
		if (FormulaUtils.evalFormula(dataObject, dataObject.FieldPropertyValue(sPropName, "disablevisible"))) {
			setVisibility(GONE);
		} else {
			setVisibility(VISIBLE);
		}
	}
	
	/**
	 * gMap.clear removes every marker and shape on the map, distance meter ones included, but
	 * leaves the id-keyed maps untouched; that is what lets the redraw methods rebuild from them.
	 */
	private void commonCreate() throws Exception {
		GoogleMap gMap = getGoogleMap();
		
		if (gMap != null) {
			gMap.clear();
		}
		
		loadMarkers();
	}
	
	// Until createView gives it its exact size, the view sits in its frame at wrap_content, which
	// DrawerLayout cannot measure (a dispatcher builds it later): it takes no room till then.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else
			setMeasuredDimension(0, 0);
	}
	
	@Override
	public boolean isCreated() {
		return bIsCreated;
	}
	
	/**
	 * With no fix yet the call does nothing, because showLocation ignores a null position.
	 */
	private void showMyLocation(float nZoomLevel) {
		if (lastLocation == null) {
			showLocation((Location) null, nZoomLevel);
		} else {
			showLocation(lastLocation, nZoomLevel);
		}
	}
	
	void showLocation(double nLatitude, double nLongitude, float nZoomLevel) {
		showLocation(new LatLng(nLatitude, nLongitude), nZoomLevel);
	}
	
	private void showLocation(Location location, float nZoomLevel) {
		LatLng latLng = null;
		
		if (location != null) {
			latLng = new LatLng(location.getLatitude(), location.getLongitude());
		}
		
		showLocation(latLng, nZoomLevel);
	}
	
	/**
	 * The ShowLocationRunnable goes through the activity's runOnUiThread, which runs it at once
	 * when the caller is already on the UI thread.
	 */
	private void showLocation(LatLng latLng, float nZoomLevel) {
		if (latLng != null) {
			runOnUiThread(new ShowLocationRunnable(this, latLng, nZoomLevel));
		}
	}
	
	/**
	 * Adds markers from one of two sources chosen by bIsDataPreloaded. The preloaded path works
	 * synchronously on the calling thread, geocoding included. The collection path replaces any
	 * running load with a new GoogleMapLoadMarkersAsyncTask.
	 */
	private void loadMarkers() throws Exception {
		File iconFile = null;
		int nResults = 0;
		IXoneCollection poisCollection = null;
		String sMarkerId;
		MarkerData markerData;
		
		if (bIsDataPreloaded) {
			nResults = lstCoordinates.size();
			if (nResults <= 0) {
				return;
			}
			
			IXoneApp appData = getAppData();
			
			if (!TextUtils.isEmpty(sContentName)) {
				// The collection is loaded in full so that ##ID## descriptions can be resolved to
				// records below.
				poisCollection = appData.GetCollection(sContentName);
				
				if (poisCollection != null) {
					poisCollection.LoadAll();
				}
			}
			
			if (!TextUtils.isEmpty(sMarkerIcon)) {
				iconFile = getIcon(sMarkerIcon);
			}
			
			for (int i = 0; i < nResults; i++) {
				String sCoords = lstCoordinates.get(i);
				String sAddress = lstAddresses.get(i);
				String sDescription = lstDescriptions.get(i);
				
				markerData = new MarkerData();
				if (!TextUtils.isEmpty(sCoords)) {
					// Coordinates look like lat##lng: 40.41##-3.70 gives (40.41, -3.70). Text
					// without ## or with non-numbers throws out of loadMarkers.
					String[] arrLatLng = sCoords.split("##");
					LatLng latLng = new LatLng(Double.parseDouble(arrLatLng[0]), Double.parseDouble(arrLatLng[1]));
					markerData.setLocation(latLng);
				} else {
					// Items without coordinates are geocoded from the address; a null result is
					// later skipped by addMarkerInternal.
					markerData.setLocation(GoogleMapLoadMarkersAsyncTask.getLatLngWithGeocoder(getApplicationContext(), sAddress));
				}
				
				if (poisCollection != null) {
					// A description such as ##ID##123 gives substring(6) = 123, the key of the
					// record attached to the marker; onMarkerClick later runs that record's
					// selected-item action.
					if (!TextUtils.isEmpty(sDescription) && sDescription.startsWith("##ID##")) {
						sMarkerId = sDescription.substring(6);
						markerData.setDataObject(poisCollection.get(sMarkerId));
					}
				}
				
				// The address serves as both description and address; the description text only
				// carries the record id.
				markerData.setDescription(sAddress);
				markerData.setAddress(sAddress);
				
				if (iconFile != null) {
					markerData.setMarkerIcon(iconFile);
				}
				
				addMarkerInternal(markerData);
			}
		} else {
			// Cancels any earlier load before a new one starts.
			if (loadMarkersAsyncTask != null) {
				loadMarkersAsyncTask.cancel(true);
			}
			
			// Loading waits until onMapReady has set the map; doOnMapReady calls loadMarkers again
			// at that point.
			if (getGoogleMap() == null) {
				return;
			}
			
			loadMarkersAsyncTask = new GoogleMapLoadMarkersAsyncTask(this, mapsListAdapter, poisListAdapter, dataCollection, bIgnoreGeocodingErrors);
			executeDownloadTask(loadMarkersAsyncTask);
		}
	}
	
	/**
	 * Re-adds every persisted script marker after a clear. Each wrapper is taken out, given a new
	 * Marker built from its stored options and tag, and stored back under the wrapper's id. Keys
	 * are copied first so re-inserted entries are not visited again, and any exception ends the
	 * loop with a printed stack trace.
	 */
	private void redrawExternalMarkers() {
		try {
			String[] arrIds;
			MarkerScriptWrapper wrapper;
			
			if (mapExternalMarkers.size() <= 0) {
				return;
			}
			
			arrIds = mapExternalMarkers.keySet().toArray(new String[]{});
			
			for (String id : arrIds) {
				wrapper = mapExternalMarkers.remove(id);
				
				if (wrapper == null) {
					continue;
				}
				wrapper.setMarker(addMarkerInternal(wrapper.getMarkerOptions(), wrapper.getTag()));
				mapExternalMarkers.put(wrapper.getId(), wrapper);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resolves an icon name against the app's execution path; when the path cannot be resolved it
	 * throws FileNotFoundException. Whether the file exists is checked later, in
	 * addMarkerInternal.
	 */
	private File getIcon(String sIcon) throws FileNotFoundException {
		File iconFile = null;
		IXoneAndroidApp androidApp = getAndroidApp();
		final String sMarkerIcon = Utils.getAbsolutePath(androidApp.getAppName(),
				androidApp.getExecutionPath(), sIcon, 2);
		
		if (sMarkerIcon == null) {
			throw new FileNotFoundException("Cannot find file path for icon " + sIcon);
		}
		iconFile = new File(sMarkerIcon);
		
		return iconFile;
	}
	
	/**
	 * Adds a script marker and tags it with a MarkerOptionsWrapper holding the options and the
	 * script tag, which checkIfDistanceMarker and onMarkerDragEnd read back. Off the UI thread it
	 * posts an AddMarkerRunnable to this view and returns that runnable's getResult. It returns
	 * null when there is no map.
	 */
	private Marker addMarkerInternal(MarkerOptions options, Object scriptTag) {
		Marker marker;
		GoogleMap gMap = getGoogleMap();
		
		if (gMap == null) {
			return null;
		}
		
		if (Utils.isUiThread()) {
			marker = gMap.addMarker(options);
			marker.setTag(new MarkerOptionsWrapper(options, scriptTag));
		} else {
			AddMarkerRunnable addMarker = new AddMarkerRunnable(gMap, options, scriptTag);
			post(addMarker);
			marker = addMarker.getResult();
		}
		
		return marker;
	}
	
	/**
	 * Adds a marker for one POI. Entries without a location are skipped, and the icon is used only
	 * when it is an existing file. Recording the Google marker id lets onMarkerClick find this
	 * MarkerData again through findMarkerDataById, and the entry is also listed in the drawer.
	 */
	private void addMarkerInternal(MarkerData markerData) {
		GoogleMap gMap;
		LatLng latLng = markerData.getLocation();
		MarkerOptions options;
		
		if (latLng == null) {
			return;
		}
		
		options = new MarkerOptions();
		options.position(latLng);
		
		if (markerData.getMarkerIcon() != null && markerData.getMarkerIcon().exists() && markerData.getMarkerIcon().isFile()) {
			options.icon(BitmapDescriptorFactory.fromPath(markerData.getMarkerIcon().getAbsolutePath()));
		}
		
		gMap = getGoogleMap();
		
		if (gMap == null) {
			return;
		}
		
		markerData.setGoogleMarkerId(gMap.addMarker(options).getId());
		poisListAdapter.add(markerData);
	}
	
	private void removeMarkerInternal(Marker marker) {
		GoogleMap gMap = getGoogleMap();
		
		if (gMap == null) {
			return;
		}
		
		if (Utils.isUiThread()) {
			marker.remove();
		} else {
			// Off the UI thread the removal is posted, and any error is only printed.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						marker.remove();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Both the serial executor and plain execute run loads one after another rather than in
	 * parallel.
	 */
	public static void executeDownloadTask(GoogleMapLoadMarkersAsyncTask executeTask) {
		if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
			executeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else {
			executeTask.execute();
		}
	}
	
	/**
	 * Cancels a running marker load so it does not keep adding markers after the view leaves the
	 * window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (loadMarkersAsyncTask != null) {
			loadMarkersAsyncTask.cancel(true);
			loadMarkersAsyncTask = null;
		}
	}
	
	/**
	 * A tap that lands on an encoded polyline with an onlineclicked handler raises only that
	 * event; otherwise onmapclicked receives the tapped coordinates.
	 */
	@Override
	public void onMapClick(LatLng pointClicked) {
		IXoneObject dataObject = getDataObject();
		
		if (dataObject == null || pointClicked == null) {
			return;
		}
		
		if (isPolylineClick(pointClicked)) {
			return;
		}
		
		EventHolderList eventCallback = dataObject.getEventCallback("onmapclicked", sPropName);
		
		if (eventCallback == null) {
			return;
		}
		
		ArrayList<CXoneNameValuePair> arrParams = new ArrayList<>();
		EventOnMapClicked eventOnMapClicked = new EventOnMapClicked(dataObject.getOwnerApp(), dataObject, sPropName, pointClicked.latitude, pointClicked.longitude);
		
		arrParams.add(new CXoneNameValuePair("e", eventOnMapClicked));
		
		// Every script event is sent the same way: one parameter named e holding the event object,
		// run by EventCallbackAsyncTask on the serial executor, so handlers run in the order the
		// events arrive.
		EventCallbackAsyncTask execEventCallback = new EventCallbackAsyncTask(getXOneActivity(), dataObject, getXOneActivity().getHandler(), eventCallback, arrParams.toArray(), null, null);
		
		if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
			execEventCallback.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else {
			execEventCallback.execute();
		}
	}
	
	/**
	 * Returns false, so the tap counts as an ordinary map click, when there is no data object, no
	 * onlineclicked handler or no encoded polyline. Otherwise the first stored polyline within the
	 * tolerance gets the event and the method returns true; ConcurrentHashMap iteration order
	 * decides which polyline comes first when several match.
	 */
	private boolean isPolylineClick(LatLng latLng) {
		IXoneObject dataObject = getDataObject();
		EventHolderList eventCallback;
		ArrayList<CXoneNameValuePair> arrParams;
		EventOnLineClicked eventOnMapClicked;
		EventCallbackAsyncTask execEventCallback;
		Polyline line;
		
		if (dataObject == null) {
			return false;
		}
		
		eventCallback = dataObject.getEventCallback("onlineclicked", sPropName);
		
		if (eventCallback == null) {
			return false;
		}
		
		if (mapExternalPolylines.isEmpty()) {
			return false;
		}
		
		for (String key : mapExternalPolylines.keySet()) {
			if (key == null) {
				continue;
			}
			line = mapExternalPolylines.get(key);
			
			if (line == null) {
				continue;
			}
			
			// The false argument makes PolyUtil treat each segment as a rhumb line rather than a
			// great circle; the tolerance is in meters.
			if (PolyUtil.isLocationOnPath(latLng, line.getPoints(), false, nCheckPolylineClickTolerance)) {
				arrParams = new ArrayList<>();
				eventOnMapClicked = new EventOnLineClicked(dataObject.getOwnerApp(), dataObject, sPropName, latLng.latitude, latLng.longitude, key);
				
				arrParams.add(new CXoneNameValuePair("e", eventOnMapClicked));
				
				execEventCallback = new EventCallbackAsyncTask(getXOneActivity(), dataObject, getXOneActivity().getHandler(), eventCallback, arrParams.toArray(), null, null);
				
				if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
					execEventCallback.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
				} else {
					execEventCallback.execute();
				}
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Sends the long-pressed coordinates to the onmaplongclicked handler.
	 */
	@Override
	public void onMapLongClick(LatLng point) {
		IXoneObject dataObject = getDataObject();
		
		if (dataObject == null || point == null) {
			return;
		}
		
		EventHolderList eventCallback = dataObject.getEventCallback("onmaplongclicked", sPropName);
		
		if (eventCallback == null) {
			return;
		}
		
		ArrayList<CXoneNameValuePair> arrParams = new ArrayList<>();
		EventOnMapLongClicked eventOnMapLongClicked = new EventOnMapLongClicked(dataObject.getOwnerApp(), dataObject, sPropName, point.latitude, point.longitude);
		
		arrParams.add(new CXoneNameValuePair("e", eventOnMapLongClicked));
		
		EventCallbackAsyncTask execEventCallback = new EventCallbackAsyncTask(getXOneActivity(), dataObject, getXOneActivity().getHandler(), eventCallback, arrParams.toArray(), null, null);
		
		if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
			execEventCallback.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else {
			execEventCallback.execute();
		}
	}
	
	/**
	 * Markers from loadMarkers are found in the POI adapter, and the rest go to
	 * onExternalMarkerClick. Returning true tells the map the click is consumed, so its default
	 * centering, info window and toolbar buttons appear only when bShowGoogleButtons is true.
	 */
	@Override
	public boolean onMarkerClick(final Marker marker) {
		try {
			MarkerData markerData = poisListAdapter.findMarkerDataById(marker.getId());
			
			if (markerData == null) {
				return onExternalMarkerClick(marker);
			}
			
			if (markerData.getDataObject() == null) {
				return !bShowGoogleButtons;
			}
			
			// Preloaded markers run the action of their record's own collection; otherwise the
			// view's content collection supplies the selecteditem node.
			if (bIsDataPreloaded) {
				executeSelectedItemWithPreloadedData(markerData.getDataObject());
			} else {
				executeSelectedItem(markerData.getDataObject());
			}
			
			return !bShowGoogleButtons;
		} catch (Exception e) {
			handleError(e);
		}
		
		return !bShowGoogleButtons;
	}
	
	/**
	 * Runs the marker's script callback with the view's data object when one is stored;
	 * non-persisted markers are not in the map and have no callback here.
	 */
	public boolean onExternalMarkerClick(Marker marker) {
		MarkerScriptWrapper wrapper;
		
		if (marker == null || !mapExternalMarkers.containsKey(marker.getId())) {
			return !bShowGoogleButtons;
		}
		
		wrapper = mapExternalMarkers.get(marker.getId());
		
		if (wrapper != null && wrapper.hasCallback()) {
			wrapper.invokeCallback(getDataObject());
		}
		
		return !bShowGoogleButtons;
	}
	
	@Override
	public void onInfoWindowClick(Marker marker) {
	}
	
	/**
	 * Distance meter markers carry tags that begin with ##DISTANCEMETER_; for those, the
	 * connecting line is redrawn to follow the drag.
	 */
	private void checkIfDistanceMarker(Marker marker) {
		MarkerOptionsWrapper wrapper = (MarkerOptionsWrapper) marker.getTag();
		
		if (wrapper != null && wrapper.getScriptTag() instanceof CharSequence) {
			if (wrapper.getScriptTag().toString().startsWith("##DISTANCEMETER_")) {
				distanceMarkerDragged();
			}
		}
	}
	
	@Override
	public void setExternalEnabled(boolean externalEnabled) {
		//Do nothing for now
	}
	
	/**
	 * Called on drag start and on every drag step, so the distance line tracks the marker as it
	 * moves.
	 */
	@Override
	public void onMarkerDragStart(Marker marker) {
		checkIfDistanceMarker(marker);
	}
	
	@Override
	public void onMarkerDrag(Marker marker) {
		checkIfDistanceMarker(marker);
	}
	
	/**
	 * A distance meter marker ends its drag by redrawing the line and reporting the new distance,
	 * and the onmarkerdragend handler is not called. Any other marker sends its new position,
	 * script tag and a MarkerScriptWrapper to that handler.
	 */
	@Override
	public void onMarkerDragEnd(Marker marker) {
		MarkerOptionsWrapper wrapper = null;
		LatLng newPosition = marker.getPosition();
		IXoneObject dataObject = getDataObject();
		EventHolderList eventCallback;
		Object scriptTag = null;
		MarkerOptions options = null;
		
		wrapper = (MarkerOptionsWrapper) marker.getTag();
		
		if (wrapper != null) {
			scriptTag = wrapper.getScriptTag();
			options = wrapper.getMarkerOptions();
			
			if (scriptTag instanceof CharSequence && lstDistanceMarkers.size() > 0) {
				String sTag = scriptTag.toString();
				
				if (sTag.startsWith("##DISTANCEMETER_")) {
					distanceMarkerDragged();
					callbackCalculateDistance(lstDistanceMarkers.get(0).getPosition(), lstDistanceMarkers.get(1).getPosition());
					return;
				}
			}
		}
		
		if (dataObject == null) {
			return;
		}
		
		eventCallback = dataObject.getEventCallback("onmarkerdragend", sPropName);
		
		if (eventCallback == null) {
			return;
		}
		
		ArrayList<CXoneNameValuePair> arrParams = new ArrayList<>();
		EventOnMarkerDragEnd eventMarkerDragEnd = new EventOnMarkerDragEnd(dataObject.getOwnerApp(),
				dataObject, sPropName, newPosition.latitude, newPosition.longitude, scriptTag);
		
		eventMarkerDragEnd.marker = new MarkerScriptWrapper(marker, options, scriptTag);
		arrParams.add(new CXoneNameValuePair("e", eventMarkerDragEnd));
		
		EventCallbackAsyncTask execEventCallback = new EventCallbackAsyncTask(getXOneActivity(), dataObject, getXOneActivity().getHandler(), eventCallback, arrParams.toArray(), null, null);
		
		if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
			execEventCallback.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else {
			execEventCallback.execute();
		}
	}
	
	/**
	 * distanceTo gives meters, so a fix 60 km from the last one fires OnLocationReady again and
	 * re-centers when bZoomToMyLocation is set. lastLocation is stored before OnLocationChanged is
	 * queued, so zoomToMyLocation called from that handler sees the new fix.
	 */
	@Override
	public void onMyLocationChange(Location location) {
		if (location == null) {
			lastLocation = null;
			return;
		}
		try {
			if (lastLocation == null || location.distanceTo(lastLocation) > 50000) {
				if (bZoomToMyLocation) {
					showLocation(location, ZOOM_DEFAULT);
				}
				
				// Se lanza el evento OnLocationReady si es la primera vez que se
				// muestra la ubicación actual o si la posición se mueve más de 50 Km.
				doOnLocationReadyEvent(location);
			}
			
			// Siempre se lanza el evento OnLocationChanged
			lastLocation = location;
			doOnLocationChangedEvent(location);
		} catch (Exception e) {
			handleError(e);
		}
	}
	
	/**
	 * Sends the fix's latitude and longitude to the onlocationready handler.
	 */
	private void doOnLocationReadyEvent(Location location) {
		IXoneObject dataObject = getDataObject();
		
		if (dataObject == null || location == null) {
			return;
		}
		
		EventHolderList eventCallback = dataObject.getEventCallback("onlocationready", sPropName);
		
		if (eventCallback == null) {
			return;
		}
		
		ArrayList<CXoneNameValuePair> arrParams = new ArrayList<>();
		EventOnLocationReady eventOnLocationReady = new EventOnLocationReady(dataObject.getOwnerApp(),
				dataObject, sPropName);
		
		eventOnLocationReady.latitude = location.getLatitude();
		eventOnLocationReady.longitude = location.getLongitude();
		arrParams.add(new CXoneNameValuePair("e", eventOnLocationReady));
		
		EventCallbackAsyncTask execEventCallback = new EventCallbackAsyncTask(getXOneActivity(), dataObject, getXOneActivity().getHandler(), eventCallback, arrParams.toArray(), null, null);
		
		if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
			execEventCallback.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else {
			execEventCallback.execute();
		}
	}
	
	/**
	 * Sends the fix's latitude and longitude to the onlocationchanged handler.
	 */
	private void doOnLocationChangedEvent(Location location) {
		IXoneObject dataObject = getDataObject();
		
		if (dataObject == null || location == null) {
			return;
		}
		
		EventHolderList eventCallback = dataObject.getEventCallback("onlocationchanged", sPropName);
		
		if (eventCallback == null) {
			return;
		}
		
		ArrayList<CXoneNameValuePair> arrParams = new ArrayList<>();
		EventOnLocationChanged eventOnLocationChanged = new EventOnLocationChanged(dataObject.getOwnerApp(),
				dataObject, sPropName);
		
		eventOnLocationChanged.latitude = location.getLatitude();
		eventOnLocationChanged.longitude = location.getLongitude();
		arrParams.add(new CXoneNameValuePair("e", eventOnLocationChanged));
		
		EventCallbackAsyncTask execEventCallback = new EventCallbackAsyncTask(getXOneActivity(), dataObject, getXOneActivity().getHandler(), eventCallback, arrParams.toArray(), null, null);
		
		if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
			execEventCallback.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else {
			execEventCallback.execute();
		}
	}
	
	/**
	 * Uses the clicked record's own owner collection. The selecteditem node only gates the call,
	 * and the task gets no activity reference and no handler.
	 */
	private void executeSelectedItemWithPreloadedData(IXoneObject dataObject) {
		IXoneCollection dataCollection = dataObject.getOwnerCollection();
		IXmlNode node = null;
		
		if (dataCollection == null) {
			return;
		}
		
		node = dataCollection.getProperties();
		
		if (node == null) {
			return;
		}
		
		node = node.SelectSingleNode("selecteditem");
		
		if (node == null) {
			return;
		}
		
		ExecuteSelectedItemNodeAsyncTask execSelectedItemNode = new ExecuteSelectedItemNodeAsyncTask(getAndroidApp(), null, dataObject, null);
		
		if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
			execSelectedItemNode.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else {
			execSelectedItemNode.execute();
		}
	}
	
	/**
	 * Requires a property name and a content collection with a selecteditem node; the task gets a
	 * weak reference to the activity and its handler.
	 */
	private void executeSelectedItem(IXoneObject dataObject) throws Exception {
		if (TextUtils.isEmpty(sPropName)) {
			return;
		}
		
		IXoneCollection dataCollection = getContentCollectionInternal();
		
		if (dataCollection == null) {
			return;
		}
		
		IXmlNode node = dataCollection.getProperties().SelectSingleNode("selecteditem");
		
		if (node == null) {
			return;
		}
		
		IXoneActivity xoneActivity = getXOneActivity();
		
		ExecuteSelectedItemNodeAsyncTask execSelectedItemNode = new ExecuteSelectedItemNodeAsyncTask(getAndroidApp(), new WeakReference<IXoneActivity>(xoneActivity), dataObject, xoneActivity.getHandler());
		
		if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
			execSelectedItemNode.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else {
			execSelectedItemNode.execute();
		}
	}
	
	public boolean arePoisVisible() {
		return bShowPois;
	}
	
	/**
	 * Clears the route stored under the name none.
	 */
	public void clearLastRoute() {
		clearRoute("none");
	}
	
	/**
	 * Creates the route's list on first use; each call appends one polyline.
	 */
	public void addPointToRoute(String sRoute, Polyline polyline) {
		ArrayList<Polyline> arrRoutePolylines = mapRoutePolylines.get(sRoute);
		
		if (arrRoutePolylines == null) {
			arrRoutePolylines = new ArrayList<>();
			mapRoutePolylines.put(sRoute, arrRoutePolylines);
		}
		
		arrRoutePolylines.add(polyline);
	}
	
	/**
	 * Creates the line's list on first use; each call appends one polyline.
	 */
	public void addPointToLine(String sLine, Polyline polyline) {
		ArrayList<Polyline> arrLinePolylines = mapLinePolylines.get(sLine);
		
		if (arrLinePolylines == null) {
			arrLinePolylines = new ArrayList<>();
			mapLinePolylines.put(sLine, arrLinePolylines);
		}
		
		arrLinePolylines.add(polyline);
	}
	
	public GoogleMap getGoogleMap() {
		return googleMap;
	}
	
	/**
	 * Null until onMapReady; most drawing and camera calls return without effect while it is null.
	 */
	GoogleMap googleMap;
	
	public void setGoogleMap(GoogleMap googleMap) {
		this.googleMap = googleMap;
	}
	
	public boolean isZoomToPois() {
		return bZoomToPois;
	}
	
	/**
	 * A null or empty list does nothing; errors from building the bounds or moving the camera go
	 * to handleError.
	 */
	public void zoomToCoverAllMarkers(List<LatLng> lstLatLng) {
		LatLngBounds.Builder builder;
		LatLngBounds bounds;
		
		if (lstLatLng == null) {
			return;
		}
		
		try {
			if (lstLatLng.size() == 0) {
				return;
			}
			
			builder = LatLngBounds.builder();
			
			for (LatLng latLng : lstLatLng) {
				builder.include(latLng);
			}
			
			bounds = builder.build();
			
			moveToBounds(bounds);
		} catch (Exception e) {
			handleError(e);
		}
	}
	
	/**
	 * Pads the bounds by 100 px on each side. With a known size, e.g. 1080 x 800, the bounds must
	 * fit in 880 x 600 px; without it, the plain overload needs the map view to be laid out
	 * already.
	 */
	void moveToBounds(LatLngBounds bounds) {
		CameraUpdate cameraUpdate;
		
		if (nWidth > 0 && nHeight > 0) {
			cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, nWidth, nHeight, 100);
		} else {
			cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 100);
		}
		
		GoogleMap gMap = getGoogleMap();
		
		if (gMap != null) {
			gMap.moveCamera(cameraUpdate);
		}
	}
	
	/**
	 * Stores the map and builds the list adapter. doOnMapReady runs right away when location
	 * permission is granted, or after the user grants it.
	 */
	@Override
	public void onMapReady(final GoogleMap gMap) {
		FragmentActivity fragActivity;
		
		setGoogleMap(gMap);
		
		if (gMap == null) {
			return;
		}
		
		fragActivity = getFragmentActivity();
		mapsListAdapter = new MapsListAdapter(fragActivity, gMap);
		try {
			// Both fine and coarse location are checked, but the request asks only for fine
			// location, with request code 8001 and an explanatory message.
			if (PermissionManager.arePermissionsGrantedFullCheck(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				doOnMapReady(gMap);
			} else {
				PermissionsRequestTask request = new PermissionsRequestTask(true,
						8001,
						getContext().getApplicationContext().getString(R.string.you_must_enable_permissions_to_use_the_map),
						Manifest.permission.ACCESS_FINE_LOCATION) {
					@Override
					public void onPermissionsGranted(List<String> lstPermissionGranted) {
						try {
							doOnMapReady(gMap);
						} catch (Exception e) {
							handleError(e);
						}
					}
					
					// On denial nothing further runs, so no listeners are set, no markers are
					// loaded and onmapready is not fired.
					@Override
					public void onPermissionsDenied(List<String> lstPermissionDenied) {
					
					}
				};
				
				((IXoneActivity) getActivity()).requestNeededPermissions(request);
			}
		} catch (Exception e) {
			handleError(e);
		}
	}
	
	/**
	 * Turns on the location layer, loads markers, centers on the first fix, attaches every
	 * listener, applies the configured bounds and finally fires onmapready. The my-location layer
	 * needs a location permission, which onMapReady ensures before calling this.
	 */
	void doOnMapReady(GoogleMap gMap) throws Exception {
		UiSettings uiSettings;
		LatLngBounds latLngBoundsRestrictMap;
		
		uiSettings = gMap.getUiSettings();
		
		if (uiSettings != null) {
			uiSettings.setMyLocationButtonEnabled(bShowMyLocationButton);
		}
		
		gMap.setMyLocationEnabled(true);
		gMap.setOnMyLocationChangeListener(this);
		// getMyLocation may be null this early; the first fix then arrives through
		// onMyLocationChange.
		lastLocation = gMap.getMyLocation();
		// The map is set by now, so the collection path of loadMarkers actually starts its task.
		loadMarkers();
		
		if (lastLocation != null) {
			showLocation(lastLocation, ZOOM_DEFAULT);
		}
		
		gMap.setOnMarkerClickListener(this);
		gMap.setOnMarkerDragListener(this);
		gMap.setOnInfoWindowClickListener(this);
		gMap.setOnMapClickListener(this);
		gMap.setOnMapLongClickListener(this);
		gMap.setOnCameraIdleListener(this);
		gMap.setOnCameraMoveStartedListener(this);
		
		// Centers again through lastLocation when the zoom-to-my-location flag is set.
		if (bZoomToMyLocation) {
			showMyLocation(ZOOM_DEFAULT);
		}
		
		// The local copy shadows the field, so the value is read once from the field.
		latLngBoundsRestrictMap = this.latLngBoundsRestrictMap;
		
		if (latLngBoundsRestrictMap != null) {
			internalRestrictMapToBounds(latLngBoundsRestrictMap);
		}
		
		IXoneObject dataObject = getDataObject();
		
		if (dataObject == null) {
			return;
		}
		
		EventHolderList eventCallback = dataObject.getEventCallback("onmapready", sPropName);
		
		if (eventCallback == null) {
			return;
		}
		
		ArrayList<CXoneNameValuePair> arrParams = new ArrayList<>();
		EventOnMapReady eventOnMapReady = new EventOnMapReady(dataObject.getOwnerApp(), dataObject, sPropName);
		arrParams.add(new CXoneNameValuePair("e", eventOnMapReady));
		
		EventCallbackAsyncTask execEventCallback = new EventCallbackAsyncTask(getXOneActivity(), dataObject, getXOneActivity().getHandler(), eventCallback, arrParams.toArray(), null, null);
		
		if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
			execEventCallback.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else {
			execEventCallback.execute();
		}
	}
	
	/**
	 * Must run on the UI thread, which drawLine ensures. Lines get width 5 and geodesic on, and a
	 * null pattern means a solid line.
	 */
	private void drawLineOnMap(final String sLine, final int nStrokeColor, final List<PatternItem> pattern, final ArrayList<LatLng> lstPoints) {
		GoogleMap gMap = getGoogleMap();
		
		if (gMap == null) {
			return;
		}
		
		PolylineOptions options = new PolylineOptions();
		options.addAll(lstPoints);
		options.width(5);
		options.color(nStrokeColor);
		options.geodesic(true);
		
		if (pattern != null) {
			options.pattern(pattern);
		}
		
		addPointToLine(sLine, gMap.addPolyline(options));
	}
	
	void drawNormalLineOnMap(String sLine, int nStrokeColor, ArrayList<LatLng> lstLatLngs) {
		drawLineOnMap(sLine, nStrokeColor, null, lstLatLngs);
	}
	
	void drawDashedLineOnMap(String sLine, int nStrokeColor, ArrayList<LatLng> lstLatLngs) {
		drawLineOnMap(sLine, nStrokeColor, PATTERN_DASHED, lstLatLngs);
	}
	
	void drawDottedLineOnMap(String sLine, int nStrokeColor, ArrayList<LatLng> lstLatLngs) {
		drawLineOnMap(sLine, nStrokeColor, PATTERN_DOTTED, lstLatLngs);
	}
	
	void drawMixedLineOnMap(String sLine, int nStrokeColor, ArrayList<LatLng> lstLatLngs) {
		drawLineOnMap(sLine, nStrokeColor, PATTERN_MIXED, lstLatLngs);
	}
	
	/**
	 * Accepts either a NativeObject or positional values. Four numbers are destination and origin
	 * latitude and longitude under a random route id. With five or more, args[0] is the route id,
	 * args[5] the mode (driving by default) and args[6] a color for Color.parseColor, which throws
	 * on an unknown string.
	 */
	@ScriptAllowed
	@Override
	public void drawRoute(Object... args) {
		ArrayList<LatLng> arrPoints;
		String sMode;
		String sUUID;
		double nDestinationLat;
		double nDestinationLng;
		double nOriginLat;
		double nOriginLng;
		float fLineWidth;
		boolean bAccurate = false;
		int nLineColor;
		
		Utils.CheckNullParameters("DrawRoute", args);
		Utils.CheckIncorrectParamRange("DrawRoute", args, 1, 7);
		
		if (!(args[0] instanceof NativeObject)) {
			if (args.length == 4) {
				sUUID = UUID.randomUUID().toString();
				nDestinationLat = NumberUtils.SafeToDouble(args[0], -1);
				nDestinationLng = NumberUtils.SafeToDouble(args[1], -1);
				nOriginLat = NumberUtils.SafeToDouble(args[2], -1);
				nOriginLng = NumberUtils.SafeToDouble(args[3], -1);
			} else {
				sUUID = StringUtils.SafeToString(args[0]);
				nDestinationLat = NumberUtils.SafeToDouble(args[1], -1);
				nDestinationLng = NumberUtils.SafeToDouble(args[2], -1);
				nOriginLat = NumberUtils.SafeToDouble(args[3], -1);
				nOriginLng = NumberUtils.SafeToDouble(args[4], -1);
			}
			
			LatLng latLngOrigin;
			LatLng latLngDestination;
			arrPoints = new ArrayList<>();
			
			// An origin of -1,-1 means the current position, read on the UI thread while this
			// thread waits. Without a fix the route gets only the destination point.
			if (nOriginLat == -1 && nOriginLng == -1) {
				GoogleMap googleMap = getGoogleMap();
				
				if (googleMap != null) {
					Location location = Utils.runOnUiThreadAndWait(new RunnableWithException<Location>() {
						@Override
						public void run() {
							setResult(googleMap.getMyLocation());
						}
					});
					
					if (location != null) {
						latLngOrigin = GoogleMapTools.toLatLng(location);
						arrPoints.add(latLngOrigin);
					}
				}
			} else {
				latLngOrigin = GoogleMapTools.toLatLng(nOriginLat, nOriginLng);
				arrPoints.add(latLngOrigin);
			}
			
			latLngDestination = GoogleMapTools.toLatLng(nDestinationLat, nDestinationLng);
			arrPoints.add(latLngDestination);
			
			if (args.length >= 6) {
				sMode = StringUtils.SafeToString(args[5]);
			} else {
				sMode = "driving";
			}
			
			if (args.length >= 7) {
				nLineColor = Color.parseColor(StringUtils.SafeToString(args[6]));
			} else {
				nLineColor = Color.BLUE;
			}
			
			fLineWidth = 5;
		} else {
			// Object form: route id, either a waypoints array or source and destination
			// coordinates, plus mode, strokeColor (#0000FF), strokeWidth (5) and accurate (false).
			NativeObject options = (NativeObject) args[0];
			sUUID = RhinoUtils.SafeGetString(options, "route", "");
			
			if (options.containsKey("waypoints")) {
				arrPoints = GoogleMapTools.toLatLngList(RhinoUtils.SafeGetNativeArray(options, "waypoints", null));
			} else {
				nDestinationLat = RhinoUtils.SafeGetDouble(options, "destinationLatitude", -1);
				nDestinationLng = RhinoUtils.SafeGetDouble(options, "destinationLongitude", -1);
				nOriginLat = RhinoUtils.SafeGetDouble(options, "sourceLatitude", -1);
				nOriginLng = RhinoUtils.SafeGetDouble(options, "sourceLongitude", -1);
				
				LatLng latLngOrigin;
				LatLng latLngDestination;
				arrPoints = new ArrayList<>();
				
				latLngOrigin = GoogleMapTools.toLatLng(nOriginLat, nOriginLng);
				arrPoints.add(latLngOrigin);
				
				latLngDestination = GoogleMapTools.toLatLng(nDestinationLat, nDestinationLng);
				arrPoints.add(latLngDestination);
			}
			
			sMode = RhinoUtils.SafeGetString(options, "mode", "driving");
			nLineColor = Color.parseColor(RhinoUtils.SafeGetString(options, "strokeColor", "#0000FF"));
			fLineWidth = RhinoUtils.SafeGetFloat(options, "strokeWidth", 5);
			bAccurate = RhinoUtils.SafeGetBoolean(options, "accurate", false);
		}
		
		// Computing and drawing the route is left to DrawRouteTask, run in parallel with this
		// thread.
		new DrawRouteTask(this, arrPoints, sMode, nLineColor, fLineWidth, bAccurate, sUUID).runParallel();
	}
	
	/**
	 * Each polyline of a listed route is removed from the map at once on the UI thread or posted
	 * otherwise; the bookkeeping entry is dropped right away in both cases.
	 */
	@ScriptAllowed
	@Override
	public void clearRoute(String... arrRoutes) {
		if (arrRoutes == null) {
			return;
		}
		
		if (arrRoutes.length <= 0) {
			return;
		}
		
		for (String route : arrRoutes) {
			if (!mapRoutePolylines.containsKey(route)) {
				return;
			}
			ArrayList<Polyline> arrPolylines = mapRoutePolylines.get(route);
			
			if (arrPolylines == null) {
				return;
			}
			
			for (final Polyline routeCurrentLine : arrPolylines) {
				if (Utils.isUiThread()) {
					routeCurrentLine.remove();
				} else {
					post(new Runnable() {
						@Override
						public void run() {
							routeCurrentLine.remove();
						}
					});
				}
			}
			
			arrPolylines.clear();
			mapRoutePolylines.remove(route);
		}
	}
	
	/**
	 * Passes a copy of the keys because clearRoute removes entries from the map it would be
	 * iterating.
	 */
	@ScriptAllowed
	@Override
	public void clearAllRoutes() {
		if (mapRoutePolylines.size() <= 0) {
			return;
		}
		
		clearRoute(mapRoutePolylines.keySet().toArray(new String[0]));
	}
	
	/**
	 * The source option picks the target. internal or empty draws in this map. external and
	 * google_maps open Google Maps, osmand and osmand_plus open OsmAnd, and any other value is
	 * taken as a package name. External targets are checked for installation first.
	 */
	@ScriptAllowed
	@Override
	public void routeTo(Object... args) {
		NativeObject options;
		String sApplication;
		
		Utils.CheckNullParameters("RouteTo", args);
		Utils.CheckIncorrectParamCount("RouteTo", args, 1);
		
		if (!(args[0] instanceof NativeObject)) {
			return;
		}
		
		options = (NativeObject) args[0];
		
		sApplication = RhinoUtils.SafeGetString(options, "source", "internal");
		
		if (TextUtils.isEmpty(sApplication)) {
			sApplication = "internal";
		}
		
		switch (sApplication) {
			case "internal":
				// Removing source leaves the options in the object form that drawRoute reads.
				options.remove("source");
				drawRoute(options);
				break;
			case "external":
				sApplication = PACKAGE_NAME_GOOGLE_MAPS;
				doApplicationInstalledCheck("RouteTo", sApplication);
				launchRouteToIntent(options, sApplication);
				break;
			case "google_maps":
				sApplication = PACKAGE_NAME_GOOGLE_MAPS;
				doApplicationInstalledCheck("RouteTo", sApplication);
				launchRouteToIntent(options, sApplication);
				break;
			case "osmand":
				sApplication = PACKAGE_NAME_OSMAND;
				doApplicationInstalledCheck("RouteTo", sApplication);
				launchRouteToIntent(options, sApplication);
				break;
			case "osmand_plus":
				sApplication = PACKAGE_NAME_OSMAND_PLUS;
				doApplicationInstalledCheck("RouteTo", sApplication);
				launchRouteToIntent(options, sApplication);
				break;
			default:
				doApplicationInstalledCheck("RouteTo", sApplication);
				launchRouteToIntent(options, sApplication);
				break;
		}
	}
	
	/**
	 * Accepts a NativeObject with line, strokeColor, mode and locations, or positional name, color
	 * and mode followed by either one array of numbers or flat latitude,longitude values. An empty
	 * point list throws IllegalArgumentException.
	 */
	@ScriptAllowed
	@Override
	public void drawLine(Object... args) {
		ArrayList<LatLng> lstPoints;
		
		Utils.CheckNullParameters("DrawLine", args);
		Utils.CheckIncorrectParamRange("DrawLine", args, 1, -1);
		
		String sLine;
		String sMode;
		int nStrokeColor;
		
		if (args[0] instanceof NativeObject) {
			NativeObject options = (NativeObject) args[0];
			
			sLine = RhinoUtils.SafeGetString(options, "line", "");
			nStrokeColor = Color.parseColor(RhinoUtils.SafeGetString(options, "strokeColor", ""));
			sMode = RhinoUtils.SafeGetString(options, "mode", "normal");
			lstPoints = GpsTools.toLatLngList(RhinoUtils.SafeGetNativeArray(options, "locations", null));
		} else {
			Object[] arrParams;
			sLine = StringUtils.SafeToString(args[0]);
			nStrokeColor = Color.parseColor(StringUtils.SafeToString(args[1]));
			sMode = StringUtils.SafeToString(args[2], "normal");
			
			if (args[3] instanceof NativeArray) {
				arrParams = TypeConverter.toJava((NativeArray) args[3], Double[].class);
			} else {
				arrParams = new Object[args.length - 3];
				System.arraycopy(args, 3, arrParams, 0, args.length - 3);
			}
			
			lstPoints = new ArrayList<>();
			
			// Pairs are read two at a time and an odd trailing value is ignored: ("a", "#FF0000",
			// "dashed", 1, 2, 3, 4) yields points (1,2) and (3,4).
			for (int i = 0; i <= arrParams.length - 2; i += 2) {
				double nLat = NumberUtils.SafeToDouble(arrParams[i], -1);
				double nLng = NumberUtils.SafeToDouble(arrParams[i + 1], -1);
				lstPoints.add(new LatLng(nLat, nLng));
			}
		}
		
		if (lstPoints.size() <= 0) {
			throw new IllegalArgumentException("DrawLine" + "(): List of points is empty");
		}

		String finalMode = sMode;
		String finalLine = sLine;
		ArrayList<LatLng> finalLstPoints = lstPoints;
		Runnable drawLineRunnable = new Runnable() {
			@Override
			public void run() {
				// dashed, dotted and mixed select a pattern; any other mode draws a solid line.
				if (finalMode.compareTo("dashed") == 0) {
					drawDashedLineOnMap(finalLine, nStrokeColor, finalLstPoints);
				} else if (finalMode.compareTo("dotted") == 0) {
					drawDottedLineOnMap(finalLine, nStrokeColor, finalLstPoints);
				} else if (finalMode.compareTo("mixed") == 0) {
					drawMixedLineOnMap(finalLine, nStrokeColor, finalLstPoints);
				} else {
					drawNormalLineOnMap(finalLine, nStrokeColor, finalLstPoints);
				}
			}
		};
		
		if (Utils.isUiThread()) {
			drawLineRunnable.run();
		} else {
			post(drawLineRunnable);
		}
	}
	
	/**
	 * Each polyline of a listed line is removed from the map at once on the UI thread or posted
	 * otherwise, and its entry is dropped right away.
	 */
	@ScriptAllowed
	@Override
	public void clearLine(String... arrLines) {
		if (arrLines == null) {
			return;
		}
		
		if (arrLines.length <= 0) {
			return;
		}
		
		for (String line : arrLines) {
			if (!mapLinePolylines.containsKey(line)) {
				return;
			}
			List<Polyline> arrPolylines = mapLinePolylines.get(line);
			
			if (arrPolylines == null) {
				return;
			}
			
			for (final Polyline lineCurrentLine : arrPolylines) {
				if (Utils.isUiThread()) {
					lineCurrentLine.remove();
				} else {
					post(new Runnable() {
						@Override
						public void run() {
							lineCurrentLine.remove();
						}
					});
				}
			}
			
			arrPolylines.clear();
			mapLinePolylines.remove(line);
		}
	}
	
	@ScriptAllowed
	@Override
	public void clearAllLines() {
		if (mapLinePolylines.size() <= 0) {
			return;
		}
		
		// Passes a copy of the keys because clearLine removes entries from the map it would be
		// iterating.
		clearLine(mapLinePolylines.keySet().toArray(new String[0]));
	}
	
	/**
	 * Blocks until the fused provider returns its last location, and Tasks.await throws
	 * IllegalStateException on the main thread. An ExecutionException is unwrapped so scripts see
	 * the original cause. The result is a latitude/longitude object, or null when no location is
	 * known.
	 */
	@Override
	public Object getUserLocation() throws Exception {
		FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(getApplicationContext());
		
		if (client == null) {
			return null;
		}
		
		Task<Location> task = client.getLastLocation();
		
		if (task == null) {
			return null;
		}
		
		try {
			Tasks.await(task);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Exception) {
				throw (Exception) cause;
			} else {
				throw e;
			}
		}
		
		Location location = task.getResult();
		
		if (location == null) {
			return null;
		}
		
		NativeObject geopoint = new NativeObject();
		
		RhinoUtils.SafePutDouble(geopoint, "latitude", location.getLatitude());
		RhinoUtils.SafePutDouble(geopoint, "longitude", location.getLongitude());
		
		return geopoint;
	}
	
	/**
	 * On the UI thread the map is asked directly. Elsewhere the query runs on the UI thread while
	 * this thread waits, and the cached value is returned when that read yields null.
	 */
	@ScriptAllowed
	@Override
	public boolean isUserLocationEnabled() {
		GoogleMap googleMap = getGoogleMap();
		
		if (googleMap == null) {
			return false;
		}
		
		if (Utils.isUiThread()) {
			return googleMap.isMyLocationEnabled();
		} else {
			Boolean bIsEnabled = Utils.runOnUiThreadAndWait(new IsMyLocationEnabledRunnable(this));
			
			if (bIsEnabled != null) {
				bIsUserLocationEnabled = bIsEnabled;
			}
			
			return bIsUserLocationEnabled;
		}
	}
	
	/**
	 * Turns the map's my-location layer on, on the UI thread; nothing happens before the map is
	 * ready.
	 */
	@ScriptAllowed
	@Override
	public void enableUserLocation() {
		GoogleMap googleMap = getGoogleMap();
		
		if (googleMap == null) {
			return;
		}
		
		if (Utils.isUiThread()) {
			googleMap.setMyLocationEnabled(true);
		} else {
			runOnUiThread(new SetMyLocationEnabledRunnable(this, true));
		}
	}
	
	/**
	 * Turns the map's my-location layer off, on the UI thread; nothing happens before the map is
	 * ready.
	 */
	@ScriptAllowed
	@Override
	public void disableUserLocation() {
		GoogleMap googleMap = getGoogleMap();
		
		if (googleMap == null) {
			return;
		}
		
		if (Utils.isUiThread()) {
			googleMap.setMyLocationEnabled(false);
		} else {
			runOnUiThread(new SetMyLocationEnabledRunnable(this, false));
		}
	}
	
	@Override
	public void setFollowUserLocation(Object... args) {
		throw new UnsupportedOperationException("SetFollowUserLocation" + "(): Not implemented yet");
	}
	
	/**
	 * Takes one options object or latitude and longitude. The options form adds icon, draggable,
	 * alpha, rotation, tag, persist (true by default) and a click function from onClick or else
	 * callback. Without a map it throws NullPointerException. Only persisted markers survive a
	 * refresh and have their callback invoked on click.
	 */
	@ScriptAllowed
	@Override
	public MarkerScriptWrapper addMarker(Object... args) {
		Marker marker;
		MarkerOptions markerOptions;
		LatLng latLng;
		double nLatitude;
		double nLongitude;
		String sIcon = null, sIconAbsolutePath = null;
		boolean bPersist = true, bDraggable = false;
		float nAlpha = 1f, nRotation = 0f;
		
		Function callback = null;
		Object scriptTag = null;
		
		Utils.CheckNullParameters("AddMarker", args);
		Utils.CheckIncorrectParamRange("AddMarker", args, 1, 2);
		
		if (args.length == 1) {
			NativeObject options = (NativeObject) args[0];
			
			nLatitude = RhinoUtils.UnsafeGetDouble(options, "latitude");
			nLongitude = RhinoUtils.UnsafeGetDouble(options, "longitude");
			sIcon = RhinoUtils.SafeGetString(options, "icon", "");
			
			// The icon name is resolved against the app's execution path; an empty result leaves
			// the default marker icon.
			sIconAbsolutePath = Utils.getAbsolutePath(getAndroidApp().getAppName(),
					getAndroidApp().getExecutionPath(), sIcon, 2);
			
			bDraggable = RhinoUtils.SafeGetBoolean(options, "draggable", false);
			bPersist = RhinoUtils.SafeGetBoolean(options, "persist", true);
			nAlpha = RhinoUtils.SafeGetFloat(options, "alpha", 1);
			nRotation = RhinoUtils.SafeGetFloat(options, "rotation", 0);
			scriptTag = RhinoUtils.SafeGetObject(options, "tag", null);
			callback = RhinoUtils.SafeGetFunction(options, "onClick", null);
			
			if (callback == null) {
				callback = RhinoUtils.SafeGetFunction(options, "callback", null);
			}
		} else {
			// The two-value form takes 0 for a value that cannot be converted.
			nLatitude = NumberUtils.SafeToDouble(args[0], 0);
			nLongitude = NumberUtils.SafeToDouble(args[1], 0);
		}
		
		latLng = new LatLng(nLatitude, nLongitude);
		
		markerOptions = new MarkerOptions();
		markerOptions.position(latLng);
		
		if (!TextUtils.isEmpty(sIconAbsolutePath)) {
			markerOptions.icon(BitmapDescriptorFactory.fromPath(sIconAbsolutePath));
		}
		
		markerOptions.draggable(bDraggable);
		markerOptions.alpha(nAlpha);
		markerOptions.rotation(nRotation);
		
		marker = addMarkerInternal(markerOptions, scriptTag);
		
		if (marker == null) {
			throw new NullPointerException("AddMarker" + "(): Error adding marker to map");
		}
		
		MarkerScriptWrapper markerWrapped = new MarkerScriptWrapper(marker, markerOptions, scriptTag, callback);
		
		if (bPersist) {
			mapExternalMarkers.put(marker.getId(), markerWrapped);
		}
		
		return markerWrapped;
	}
	
	/**
	 * Accepts the marker id string or the wrapper returned by addMarker. It returns true when the
	 * id is stored, even if the removal itself is posted to the UI thread.
	 */
	@ScriptAllowed
	@Override
	public boolean removeMarker(Object... args) {
		Utils.CheckNullParameters("removeMarker", args);
		Utils.CheckIncorrectParamCount("removeMarker", args, 1);
		
		if (args[0] instanceof CharSequence) {
			String sSearchId = args[0].toString();
			
			MarkerScriptWrapper removedWrapper;
			
			if (mapExternalMarkers.containsKey(sSearchId)) {
				removedWrapper = mapExternalMarkers.remove(sSearchId);
				
				if (removedWrapper != null) {
					removeMarkerInternal(removedWrapper.getMarker());
				}
				
				return true;
			}
		} else if (args[0] instanceof MarkerScriptWrapper) {
			return removeMarker(((MarkerScriptWrapper) args[0]).getId());
		}
		
		return false;
	}
	
	/**
	 * Off the UI thread it waits for the zoom read on the UI thread. Without a map or camera it
	 * reports 16.
	 */
	@Override
	public double getZoom() {
		if (Utils.isUiThread()) {
			return getZoomInternal();
		} else {
			return Utils.runOnUiThreadAndWait(new GetZoomRunnable(this));
		}
	}
	
	/**
	 * Values are parsed through their string form, so a non-numeric argument throws
	 * NumberFormatException; the zoom defaults to 14.
	 */
	@ScriptAllowed
	@Override
	public void zoomTo(Object... args) {
		double nLatitude;
		double nLongitude;
		float nZoomLevel;
		
		Utils.CheckNullParameters("ZoomTo", args);
		Utils.CheckIncorrectParamRange("ZoomTo", args, 2, 3);
		
		nLatitude = Double.parseDouble(StringUtils.SafeToString(args[0]));
		nLongitude = Double.parseDouble(StringUtils.SafeToString(args[1]));
		
		if (args.length > 2) {
			nZoomLevel = Float.parseFloat(StringUtils.SafeToString(args[2]));
		} else {
			nZoomLevel = ZOOM_DEFAULT;
		}
		
		if (Utils.isUiThread()) {
			showLocation(nLatitude, nLongitude, nZoomLevel);
		} else {
			final float fZoomLevel = nZoomLevel;
			final double fLatitude = nLatitude;
			final double fLongitude = nLongitude;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showLocation(fLatitude, fLongitude, fZoomLevel);
				}
			});
		}
	}
	
	/**
	 * Locations are parsed by GpsTools; a null result is ignored and an empty list leaves the
	 * camera where it is.
	 */
	@ScriptAllowed
	@Override
	public void zoomToBounds(Object... args) {
		Utils.CheckNullParameters("ZoomToBounds", args);
		final List<LatLng> lstLocations = GpsTools.safeGetLocationArray(args);
		
		if (lstLocations != null) {
			if (Utils.isUiThread()) {
				zoomToCoverAllMarkers(lstLocations);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						zoomToCoverAllMarkers(lstLocations);
					}
				});
			}
		}
	}
	
	/**
	 * Uses the last fix from the location listener, not the fused provider. It returns null before
	 * any fix, and otherwise centers there and returns the position as a latitude/longitude
	 * object.
	 */
	@ScriptAllowed
	@Override
	public Object zoomToMyLocation(Object... args) {
		NativeObject myLocationObject;
		float nZoomLevel;
		
		Utils.CheckNullParameters("ZoomToMyLocation", args);
		Utils.CheckIncorrectParamRange("ZoomToMyLocation", args, 0, 1);
		
		if (args.length > 0) {
			nZoomLevel = Float.parseFloat(StringUtils.SafeToString(args[0]));
		} else {
			nZoomLevel = ZOOM_DEFAULT;
		}
		
		if (lastLocation == null) {
			return null;
		}
		
		LatLng myLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
		showLocation(myLatLng, nZoomLevel);
		myLocationObject = new NativeObject();
		ScriptableObject.putProperty(myLocationObject, "latitude", myLatLng.latitude);
		ScriptableObject.putProperty(myLocationObject, "longitude", myLatLng.longitude);
		return myLocationObject;
	}
	
	/**
	 * Keeps the camera target inside the given bounds; the call has no effect before the map is
	 * ready.
	 */
	@ScriptAllowed
	@Override
	public void restrictMapToBounds(Object... args) {
		Utils.CheckNullParameters("RestrictMapToBounds", args);
		LatLngBounds lb = GpsTools.safeGetLatLngBounds(args);
		internalRestrictMapToBounds(lb);
	}
	
	/**
	 * Drawer calls run on the UI thread; each does nothing but log while the start drawer is
	 * locked closed.
	 */
	@ScriptAllowed
	@Override
	public void showPoisMenu() {
		if (Utils.isUiThread()) {
			showDrawer();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showDrawer();
				}
			});
		}
	}
	
	@ScriptAllowed
	@Override
	public void hidePoisMenu() {
		if (Utils.isUiThread()) {
			hideDrawer();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideDrawer();
				}
			});
		}
	}
	
	@ScriptAllowed
	@Override
	public void togglePoisMenu() {
		if (Utils.isUiThread()) {
			toggleDrawer();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					toggleDrawer();
				}
			});
		}
	}
	
	/**
	 * Accepts one array or several arguments of encoded polylines and fits the camera to the
	 * bounds GpsTools computes from all of them. It returns false when no strings are given.
	 */
	@ScriptAllowed
	@Override
	public boolean zoomToEncodeData(Object... args) {
		String[] arrPoints = null;
		LatLngBounds lb;
		
		Utils.CheckNullParameters("ZoomToEncodeData", args);
		
		if (args[0] instanceof NativeArray) {
			arrPoints = StringUtils.convertObjectArray(((NativeArray) args[0]).toArray());
		} else {
			arrPoints = StringUtils.convertObjectArray(args);
		}
		
		if (arrPoints != null && arrPoints.length > 0) {
			lb = GpsTools.internalCalculateEncodeBounds(arrPoints);
			if (Utils.isUiThread()) {
				moveToBounds(lb);
			} else {
				final LatLngBounds fLB = lb;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						moveToBounds(fLB);
					}
				});
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Removes the encoded polyline stored under the id. It returns true when the id was stored,
	 * even if the removal runs later on the UI thread.
	 */
	@ScriptAllowed
	@Override
	public boolean removePolylines(Object... args) {
		String sId;
		
		Utils.CheckNullParameters("RemovePolylines", args);
		Utils.CheckIncorrectParamCount("RemovePolylines", args, 1);
		
		sId = StringUtils.SafeToString(args[0]);
		
		if (!TextUtils.isEmpty(sId) && mapExternalPolylines.containsKey(sId)) {
			final Polyline polyline = mapExternalPolylines.remove(sId);
			
			if (polyline != null) {
				if (Utils.isUiThread()) {
					polyline.remove();
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								polyline.remove();
							} catch (Exception e) {
								handleError(e);
							}
						}
					});
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Removes the area stored under the id. It returns true when the id was stored, even if the
	 * removal runs later on the UI thread.
	 */
	@ScriptAllowed
	@Override
	public boolean removeArea(Object... args) {
		String sId;
		
		Utils.CheckNullParameters("RemoveArea", args);
		Utils.CheckIncorrectParamCount("RemoveArea", args, 1);
		
		sId = StringUtils.SafeToString(args[0]);
		
		if (!TextUtils.isEmpty(sId) && mapExternalAreas.containsKey(sId)) {
			final Polygon polygon = mapExternalAreas.remove(sId);
			
			if (polygon != null) {
				if (Utils.isUiThread()) {
					polygon.remove();
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								polygon.remove();
							} catch (Exception e) {
								handleError(e);
							}
						}
					});
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Only an options object draws anything; any other argument returns an empty id.
	 */
	@ScriptAllowed
	@Override
	public String drawEncode(Object... args) {
		String sId = "";
		
		Utils.CheckNullParameters("DrawEncode", args);
		Utils.CheckIncorrectParamCount("DrawEncode", args, 1);
		
		if (args[0] instanceof NativeObject) {
			sId = internalDrawEncode((NativeObject) args[0]);
		}
		
		return sId;
	}
	
	@ScriptAllowed
	@Override
	public String drawEncodeArea(Object... args) {
		String sId = "";
		
		Utils.CheckNullParameters("DrawEncodeArea", args);
		Utils.CheckIncorrectParamCount("DrawEncodeArea", args, 1);
		
		if (args[0] instanceof NativeObject) {
			sId = internalDrawEncodeArea((NativeObject) args[0]);
		}
		
		return sId;
	}
	
	/**
	 * Checks in order that the argument is an object, that it has a data value, and that GpsTools
	 * can turn that value into a polygon; each failure throws IllegalArgumentException with its
	 * own message.
	 */
	@ScriptAllowed
	@Override
	public String drawArea(Object... args) {
		List<LatLng> lstPoints;
		NativeObject properties;
		Object dataObject;
		
		Utils.CheckNullParameters("DrawArea", args);
		Utils.CheckIncorrectParamCount("DrawArea", args, 1);
		
		if (args[0] == null) {
			throw new IllegalArgumentException("DrawArea" + "(): Empty argument");
		}
		
		if (!(args[0] instanceof NativeObject)) {
			throw new IllegalArgumentException("DrawArea" + "(): Invalid parameter of type: " + args[0].getClass().getSimpleName());
		}
		
		properties = (NativeObject) args[0];
		dataObject = RhinoUtils.SafeGetObject(properties, "data", null);
		
		if (dataObject == null) {
			throw new IllegalArgumentException("DrawArea" + "(): Empty data argument");
		}
		
		lstPoints = GpsTools.safeGetPolygon(dataObject);
		
		if (lstPoints == null) {
			throw new IllegalArgumentException("DrawArea" + "(): Cannot create polygon from data");
		}
		
		return internalDrawArea(properties, lstPoints);
	}
	
	/**
	 * Removal runs on the UI thread; the map is emptied as it goes.
	 */
	@ScriptAllowed
	@Override
	public void clearAllPolylines() {
		if (mapExternalPolylines.size() <= 0) {
			return;
		}
		
		if (Utils.isUiThread()) {
			internalClearAllPolylines(mapExternalPolylines);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					internalClearAllPolylines(mapExternalPolylines);
				}
			});
		}
	}
	
	/**
	 * Shares internalClearAllPolylines, which calls remove by reflection and so works on Polygon
	 * values too.
	 */
	@ScriptAllowed
	@Override
	public void clearAllAreas() {
		if (mapExternalAreas.size() <= 0) {
			return;
		}
		
		if (Utils.isUiThread()) {
			internalClearAllPolylines(mapExternalAreas);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					internalClearAllPolylines(mapExternalAreas);
				}
			});
		}
	}
	
	/**
	 * The start point is taken, in order of preference, from latitude and longitude in an options
	 * object or from the first argument through GpsTools; without one it falls back to the camera
	 * target. Icon names must resolve to a path or NullPointerException is thrown, and the markers
	 * are placed on the UI thread.
	 */
	@ScriptAllowed
	@Override
	public void startDistanceMeter(Object... args) {
		boolean bIsUiThread;
		String sStartMarker = null;
		String sEndMarker = null;
		File startMarkerIcon = null;
		File endMarkerIcon = null;
		IXoneAndroidApp androidApp;
		LatLng coordinates = null;
		
		Utils.CheckIncorrectParamRange("startDistanceMeter", args, 0, 2);
		
		if (args == null || args.length <= 0) {
			startDistanceMeterWithCameraPosition();
			return;
		}
		
		androidApp = getAndroidApp();
		
		if (args[0] instanceof NativeObject) {
			NativeObject options = (NativeObject) args[0];
			if (options.containsKey("latitude") && options.containsKey("longitude")) {
				double nLatitude = RhinoUtils.SafeGetDouble(options, "latitude", 0);
				double nLongitude = RhinoUtils.SafeGetDouble(options, "longitude", 0);
				coordinates = new LatLng(nLatitude, nLongitude);
			}
			sStartMarker = RhinoUtils.SafeGetString(options, "startMarkerIcon", "");
			sEndMarker = RhinoUtils.SafeGetString(options, "endMarkerIcon", "");
		} else {
			coordinates = GpsTools.safeGetLocation(args[0]);
			
			if (args.length > 1) {
				sStartMarker = StringUtils.SafeToString(args[1]);
			}
			
			if (args.length > 2) {
				sEndMarker = StringUtils.SafeToString(args[2]);
			}
		}

		
		if (!TextUtils.isEmpty(sStartMarker)) {
			final String sMarkerIcon = Utils.getAbsolutePath(androidApp.getAppName(),
					androidApp.getExecutionPath(), sStartMarker, 2);
			
			if (TextUtils.isEmpty(sMarkerIcon)) {
				throw new NullPointerException("startDistanceMeter" + "(): Cannot obtain start marker icon path");
			}
			
			startMarkerIcon = new File(sMarkerIcon);
		}
		
		if (!TextUtils.isEmpty(sEndMarker)) {
			final String sMarkerIcon = Utils.getAbsolutePath(androidApp.getAppName(),
					androidApp.getExecutionPath(), sEndMarker, 2);
			
			if (TextUtils.isEmpty(sMarkerIcon)) {
				throw new NullPointerException("startDistanceMeter" + "(): Cannot obtain end marker icon path");
			}
			
			endMarkerIcon = new File(sMarkerIcon);
		}
		
		if (coordinates == null) {
			startDistanceMeterWithCameraPosition();
			return;
		}
		
		bIsUiThread = Utils.isUiThread();
		
		if (bIsUiThread) {
			addDistanceMeterMarkers(coordinates, startMarkerIcon, endMarkerIcon);
		} else {
			final LatLng location = coordinates;
			final File fStartMarkerIcon = startMarkerIcon;
			final File fEndMarkerIcon = endMarkerIcon;
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						addDistanceMeterMarkers(location, fStartMarkerIcon, fEndMarkerIcon);
					} catch (Exception e) {
						handleError(e);
					}
				}
			});
		}
	}
	
	/**
	 * Removes both meter markers and the line, on the UI thread.
	 */
	@ScriptAllowed
	@Override
	public void stopDistanceMeter() {
		if (Utils.isUiThread()) {
			cleanDistanceData();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cleanDistanceData();
				}
			});
		}
	}
	
	@ScriptAllowed
	@Override
	public void enableRotation() {
		throw new UnsupportedOperationException("EnableRotation" + "(): Not implemented yet");
	}
	
	@ScriptAllowed
	@Override
	public void disableRotation() {
		throw new UnsupportedOperationException("DisableRotation" + "(): Not implemented yet");
	}
	
	@ScriptAllowed
	@Override
	public void showMinimap() {
		throw new UnsupportedOperationException("ShowMinimap" + "(): Not implemented yet");
	}
	
	@ScriptAllowed
	@Override
	public void hideMinimap() {
		throw new UnsupportedOperationException("HideMinimap" + "(): Not implemented yet");
	}
	
	@ScriptAllowed
	@Override
	public void showScale() {
		throw new UnsupportedOperationException("ShowScale" + "(): Not implemented yet");
	}
	
	@ScriptAllowed
	@Override
	public void hideScale() {
		throw new UnsupportedOperationException("HideScale" + "(): Not implemented yet");
	}
	
	@ScriptAllowed
	@Override
	public void showCompass() {
		throw new UnsupportedOperationException("ShowCompass" + "(): Not implemented yet");
	}
	
	@ScriptAllowed
	@Override
	public void hideCompass() {
		throw new UnsupportedOperationException("HideCompass" + "(): Not implemented yet");
	}
	
	/**
	 * An empty type throws even before the map is ready, while an unknown name throws only once
	 * the map exists, since toMapType runs after the map check.
	 */
	@ScriptAllowed
	@Override
	public void setMapType(Object... args) {
		GoogleMap gMap;
		String sMapType;
		
		Utils.CheckNullParameters("SetMapType", args);
		Utils.CheckIncorrectParamCount("SetMapType", args, 1);
		
		sMapType = StringUtils.SafeToString(args[0], null);
		
		if (TextUtils.isEmpty(sMapType)) {
			throw new IllegalArgumentException("SetMapType" + "(): Empty map type argument");
		}
		
		gMap = getGoogleMap();
		
		if (gMap == null) {
			return;
		}
		
		final int nMapType = toMapType(sMapType);
		
		if (Utils.isUiThread()) {
			gMap.setMapType(nMapType);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					gMap.setMapType(nMapType);
				}
			});
		}
	}
	
	@ScriptAllowed
	@Override
	public IXoneCollection getContentCollection() {
		return dataCollection;
	}
	
	/**
	 * Fires onmapmoveended whenever the camera settles, including after moves made from code.
	 */
	@Override
	public void onCameraIdle() {
		EventHolderList eventCallback;
		ArrayList<CXoneNameValuePair> arrParams;
		EventOnMapMoveEnded eventMapMoveEnded;
		EventCallbackAsyncTask execEventCallback;
		IXoneObject dataObject = getDataObject();
		
		if (dataObject == null) {
			return;
		}
		
		eventCallback = dataObject.getEventCallback("onmapmoveended", sPropName);
		
		if (eventCallback != null) {
			arrParams = new ArrayList<>();
			eventMapMoveEnded = new EventOnMapMoveEnded(dataObject.getOwnerApp(), dataObject, sPropName);
			
			arrParams.add(new CXoneNameValuePair("e", eventMapMoveEnded));
			
			execEventCallback = new EventCallbackAsyncTask(getXOneActivity(), dataObject, getXOneActivity().getHandler(), eventCallback, arrParams.toArray(), null, null);
			
			if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
				execEventCallback.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			} else {
				execEventCallback.execute();
			}
		}
	}
	
	/**
	 * A readable summary of the view, listing the data object and collection when present and
	 * noting when the map is not loaded yet.
	 */
	@ScriptAllowed
	@Override
	public String toString() {
		StringBuilder mapDescription = new StringBuilder();
		
		mapDescription.append("Google Maps view object.");
		
		if (dataObject != null) {
			mapDescription.append("\n");
			mapDescription.append("Data object: ");
			mapDescription.append(dataObject.toString());
		}
		
		if (dataCollection != null) {
			mapDescription.append("\n");
			mapDescription.append("Data collection: ");
			mapDescription.append(dataCollection.toString());
		}
		
		if (googleMap == null) {
			mapDescription.append("\n");
			mapDescription.append("Map not loaded yet");
		}
		
		return mapDescription.toString();
	}
	
	/**
	 * Fires onmapmovestarted; the reason code is not passed to the script.
	 */
	@Override
	public void onCameraMoveStarted(int nReason) {
		EventHolderList eventCallback;
		ArrayList<CXoneNameValuePair> arrParams;
		EventOnMapMoveStarted eventMapMoveStarted;
		EventCallbackAsyncTask execEventCallback;
		IXoneObject dataObject = getDataObject();
		
		if (dataObject == null) {
			return;
		}
		
		eventCallback = dataObject.getEventCallback("onmapmovestarted", sPropName);
		
		if (eventCallback == null) {
			return;
		}
		
		arrParams = new ArrayList<>();
		eventMapMoveStarted = new EventOnMapMoveStarted(dataObject.getOwnerApp(), dataObject, sPropName);
		
		arrParams.add(new CXoneNameValuePair("e", eventMapMoveStarted));
		
		execEventCallback = new EventCallbackAsyncTask(getXOneActivity(), dataObject, getXOneActivity().getHandler(), eventCallback, arrParams.toArray(), null, null);
		
		if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
			execEventCallback.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else {
			execEventCallback.execute();
		}
	}
	
	/**
	 * Matches the exact lowercase names none, normal, satellite, terrain and hybrid; an empty or
	 * other value throws IllegalArgumentException.
	 */
	private static int toMapType(String sMapType) {
		if (TextUtils.isEmpty(sMapType)) {
			throw new IllegalArgumentException("Empty map type argument");
		}
		
		switch (sMapType) {
			case "none":
				return GoogleMap.MAP_TYPE_NONE;
			case "normal":
				return GoogleMap.MAP_TYPE_NORMAL;
			case "satellite":
				return GoogleMap.MAP_TYPE_SATELLITE;
			case "terrain":
				return GoogleMap.MAP_TYPE_TERRAIN;
			case "hybrid":
				return GoogleMap.MAP_TYPE_HYBRID;
			default:
				throw new IllegalArgumentException("Invalid map type argument " + sMapType);
		}
	}
	
	/**
	 * Keeps only the first letter of the mode, so driving becomes d and walking becomes w, and an
	 * empty mode becomes d. A coordinate is used unless both latitude and longitude are -1;
	 * otherwise the address is used.
	 */
	private void launchRouteToIntent(NativeObject properties, String sApplicationPackage) {
		double nLatitude = RhinoUtils.SafeGetDouble(properties, "destinationLatitude", -1);
		double nLongitude = RhinoUtils.SafeGetDouble(properties, "destinationLongitude", -1);
		String sAddress = RhinoUtils.SafeGetString(properties, "address", null);
		String sMode = RhinoUtils.SafeGetString(properties, "mode", "driving");
		
		if (TextUtils.isEmpty(sMode)) {
			sMode = "d";
		} else {
			sMode = sMode.substring(0, 1);
		}
		
		LatLng location = null;
		if (nLatitude != -1 || nLongitude != -1) {
			location = new LatLng(nLatitude, nLongitude);
		}
		
		launchRouteToIntent(sAddress, location, sMode, sApplicationPackage);
	}
	
	/**
	 * getApplicationInfo throws NameNotFoundException for a missing package, which is turned into
	 * an IllegalArgumentException naming the app.
	 */
	private void doApplicationInstalledCheck(String sFunctionName, String sApplicationPackage) {
		if (TextUtils.isEmpty(sFunctionName)) {
			throw new IllegalArgumentException("Empty function name argument");
		}
		
		if (TextUtils.isEmpty(sApplicationPackage)) {
			throw new IllegalArgumentException(sFunctionName + "(): Empty package name argument");
		}
		PackageManager packageManager = getApplicationContext().getPackageManager();
		
		//Se chequea si se tiene instalado PACKAGE_NAME_OSMAND, PACKAGE_NAME_OSMAND_PLUS o PACKAGE_NAME_GOOGLE_MAPS.
		//Si no se tiene instalada se lanza una excepción
		try {
			packageManager.getApplicationInfo(sApplicationPackage, 0);
		} catch (PackageManager.NameNotFoundException e) {
			switch (sApplicationPackage) {
				case PACKAGE_NAME_GOOGLE_MAPS:
					throw new IllegalArgumentException(sFunctionName + "(): Google Maps is not installed on this device");
				case PACKAGE_NAME_OSMAND:
					throw new IllegalArgumentException(sFunctionName + "(): OsmAnd is not installed on this device");
				case PACKAGE_NAME_OSMAND_PLUS:
					throw new IllegalArgumentException(sFunctionName + "(): OsmAnd+ is not installed on this device");
				default:
					throw new IllegalArgumentException(sFunctionName + "(): Map application " + sApplicationPackage + " is not installed on this device");
			}
		}
	}
	
	/**
	 * Builds a navigation URI such as google.navigation:q=40.4,-3.7&mode=d and opens it in the
	 * given package. With neither a location nor an address nothing is launched, and startActivity
	 * throws ActivityNotFoundException if that package cannot handle the intent.
	 */
	private void launchRouteToIntent(String sAddress, LatLng location, String sMode, String sApplicationPackage) {
		StringBuilder geoPoint = new StringBuilder();
		
		geoPoint.append("google.navigation:q=");
		
		if (location != null) {
			geoPoint.append(location.latitude);
			geoPoint.append(",");
			geoPoint.append(location.longitude);
		} else if (!TextUtils.isEmpty(sAddress)) {
			geoPoint.append(sAddress);
		} else {
			return;
		}
		
		if (!TextUtils.isEmpty(sMode)) {
			geoPoint.append("&mode=");
			geoPoint.append(sMode);
		}
		
		Uri mapAppUri = Uri.parse(geoPoint.toString());
		Intent mapAppIntent = new Intent(Intent.ACTION_VIEW, mapAppUri);
		mapAppIntent.setPackage(sApplicationPackage);
		Activity activity = getActivity();
		activity.startActivity(mapAppIntent);
	}
	
	/**
	 * Opens the POI drawer unless it is locked closed.
	 */
	void showDrawer() {
		if (this.getDrawerLockMode(Gravity.START) == LOCK_MODE_LOCKED_CLOSED) {
			Utils.DebugLog("XOneAndroidFramework", "MapViewEmbedded(): No POIs to show.");
			return;
		}
		
		openDrawer(Gravity.START);
	}
	
	/**
	 * Closes the POI drawer unless it is locked closed.
	 */
	void hideDrawer() {
		if (this.getDrawerLockMode(Gravity.START) == LOCK_MODE_LOCKED_CLOSED) {
			Utils.DebugLog("XOneAndroidFramework", "MapViewEmbedded(): No POIs to show.");
			return;
		}
		
		closeDrawer(Gravity.START);
	}
	
	/**
	 * Flips the POI drawer between open and closed unless it is locked closed.
	 */
	void toggleDrawer() {
		if (this.getDrawerLockMode(Gravity.START) == LOCK_MODE_LOCKED_CLOSED) {
			Utils.DebugLog("XOneAndroidFramework", "MapViewEmbedded(): No POIs to show.");
			return;
		}
		
		if (isDrawerOpen(Gravity.START)) {
			closeDrawer(Gravity.START);
		} else {
			openDrawer(Gravity.START);
		}
	}
	
	/**
	 * Returns null for any other name, which the map draws as a solid stroke.
	 */
	private List<PatternItem> getPattern(String sPattern) {
		if (TextUtils.equals(sPattern, "dashed")) {
			return PATTERN_DASHED;
		} else if (TextUtils.equals(sPattern, "dotted")) {
			return PATTERN_DOTTED;
		} else if (TextUtils.equals(sPattern, "mixed")) {
			return PATTERN_MIXED;
		}
		
		return null;
	}
	
	/**
	 * Decodes the encoded data and draws it in the given color (black by default) and pattern. The
	 * id defaults to the decoded list's hashCode as text. A polyline already stored under the same
	 * id is removed and replaced. Without a map the id is returned and nothing is drawn or stored;
	 * off the UI thread the id is returned before the drawing runs.
	 */
	private String internalDrawEncode(NativeObject properties) {
		String sEncode;
		List<LatLng> lstLatLng;
		String sPolylineId;
		PolylineOptions options;
		GoogleMap gMap;
		Polyline polyline;
		String sPattern;
		
		sEncode = RhinoUtils.SafeGetString(properties, "data", "");
		lstLatLng = PolyUtil.decode(sEncode);
		sPolylineId = RhinoUtils.SafeGetString(properties, "id", StringUtils.SafeToString(lstLatLng.hashCode()));
		options = new PolylineOptions();
		options.addAll(lstLatLng);
		options.color(Color.parseColor(RhinoUtils.SafeGetString(properties, "color", "#000000")));
		sPattern = RhinoUtils.SafeGetString(properties, "pattern", "");
		options.pattern(getPattern(sPattern));
		gMap = getGoogleMap();
		
		if (gMap == null) {
			return sPolylineId;
		}
		
		if (Utils.isUiThread()) {
			if (mapExternalPolylines.containsKey(sPolylineId)) {
				polyline = mapExternalPolylines.get(sPolylineId);
				
				if (polyline != null) {
					polyline.remove();
				}
			}
			
			mapExternalPolylines.put(sPolylineId, gMap.addPolyline(options));
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Polyline polyline;
					if (mapExternalPolylines.containsKey(sPolylineId)) {
						polyline = mapExternalPolylines.get(sPolylineId);
						
						if (polyline != null) {
							polyline.remove();
						}
					}
					
					mapExternalPolylines.put(sPolylineId, gMap.addPolyline(options));
				}
			});
		}
		
		return sPolylineId;
	}
	
	/**
	 * Decodes an encoded polyline and draws it as a filled area through internalDrawArea.
	 */
	private String internalDrawEncodeArea(NativeObject properties) {
		String sEncode;
		List<LatLng> lstPoints;
		
		sEncode = RhinoUtils.SafeGetString(properties, "data", "");
		lstPoints = PolyUtil.decode(sEncode);
		return internalDrawArea(properties, lstPoints);
	}
	
	/**
	 * Closes an open ring of three or more points by appending the first point, so [A,B,C] becomes
	 * [A,B,C,A]. Defaults are stroke #000000, fill #339966 and width 2, and the fallback id is the
	 * closed list's hashCode. As with polylines, an area stored under the same id is replaced.
	 */
	private String internalDrawArea(NativeObject properties, List<LatLng> lstPoints) {
		String sPolylineId;
		PolygonOptions options;
		GoogleMap gMap;
		Polygon polygon;
		String sPattern;
		
		if (!PolyUtil.isClosedPolygon(lstPoints) && lstPoints.size() > 2) {
			lstPoints.add(new LatLng(lstPoints.get(0).latitude, lstPoints.get(0).longitude));
		}
		
		sPolylineId = RhinoUtils.SafeGetString(properties, "id", StringUtils.SafeToString(lstPoints.hashCode()));
		options = new PolygonOptions();
		options.addAll(lstPoints);
		options.strokeColor(Color.parseColor(RhinoUtils.SafeGetString(properties, "color", "#000000")));
		sPattern = RhinoUtils.SafeGetString(properties, "pattern", "");
		options.strokePattern(getPattern(sPattern));
		options.fillColor(Color.parseColor(RhinoUtils.SafeGetString(properties, "fillcolor", "#339966")));
		options.strokeWidth(NumberUtils.SafeToFloat(RhinoUtils.SafeGetString(properties, "width", "2")));
		gMap = getGoogleMap();
		
		if (gMap == null) {
			return sPolylineId;
		}
		
		if (Utils.isUiThread()) {
			if (mapExternalAreas.containsKey(sPolylineId)) {
				polygon = mapExternalAreas.get(sPolylineId);
				
				if (polygon != null) {
					polygon.remove();
				}
			}
			
			mapExternalAreas.put(sPolylineId, gMap.addPolygon(options));
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Polygon polygon;
					
					if (mapExternalAreas.containsKey(sPolylineId)) {
						polygon = mapExternalAreas.get(sPolylineId);
						
						if (polygon != null) {
							polygon.remove();
						}
					}
					
					mapExternalAreas.put(sPolylineId, gMap.addPolygon(options));
				}
			});
		}
		
		return sPolylineId;
	}
	
	/**
	 * Removes each entry from the map before calling its remove method by reflection, so the same
	 * code clears both polylines and polygons. ConcurrentHashMap lets the loop remove keys while
	 * iterating.
	 */
	void internalClearAllPolylines(ConcurrentHashMap<String, ?> map) {
		Object object;
		
		for (String key : map.keySet()) {
			if (key == null) {
				continue;
			}
			
			object = map.remove(key);
			
			if (object == null) {
				continue;
			}
			
			WrapReflection.SafeInvoke(object, "remove");
		}
	}
	
	/**
	 * The limit applies to the camera target, not the visible edges, and the call has no effect
	 * without a map.
	 */
	private void internalRestrictMapToBounds(final LatLngBounds bounds) {
		GoogleMap gMap = getGoogleMap();
		
		if (gMap == null) {
			return;
		}
		
		if (Utils.isUiThread()) {
			gMap.setLatLngBoundsForCameraTarget(bounds);
		} else {
			final GoogleMap fGoogleMap = gMap;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fGoogleMap.setLatLngBoundsForCameraTarget(bounds);
				}
			});
		}
	}
	
	/**
	 * Reports the great-circle distance in meters between the two points to the ondistancemeter
	 * handler; right after the meter starts that is 200 m.
	 */
	private void callbackCalculateDistance(LatLng startLocation, LatLng endLocation) {
		double nDistance = 0d;
		EventHolderList eventCallback;
		ArrayList<CXoneNameValuePair> arrParams;
		EventOnDistanceMeter eventDistanceMeter;
		EventCallbackAsyncTask execEventCallback;
		IXoneObject dataObject = getDataObject();
		
		if (dataObject == null) {
			return;
		}
		
		eventCallback = dataObject.getEventCallback("ondistancemeter", sPropName);
		
		if (eventCallback == null) {
			return;
		}
		
		nDistance = SphericalUtil.computeDistanceBetween(startLocation, endLocation);
		arrParams = new ArrayList<>();
		eventDistanceMeter = new EventOnDistanceMeter(dataObject.getOwnerApp(), dataObject, sPropName);
		
		eventDistanceMeter.distance = nDistance;
		arrParams.add(new CXoneNameValuePair("e", eventDistanceMeter));
		
		execEventCallback = new EventCallbackAsyncTask(getXOneActivity(), dataObject, getXOneActivity().getHandler(), eventCallback, arrParams.toArray(), null, null);
		
		if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
			execEventCallback.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else {
			execEventCallback.execute();
		}
	}
	
	/**
	 * Replaces the old line with one between the markers' current positions; it does nothing when
	 * the meter is not running.
	 */
	private void distanceMarkerDragged() {
		if (distanceLine != null) {
			distanceLine.remove();
		}
		
		LatLng startLocation;
		LatLng endLocation;
		
		if (lstDistanceMarkers.size() > 0) {
			startLocation = lstDistanceMarkers.get(0).getPosition();
			endLocation = lstDistanceMarkers.get(1).getPosition();
			addDistanceLine(startLocation, endLocation);
		}
	}
	
	/**
	 * Re-enters startDistanceMeter with the camera target as its only argument. It throws
	 * IllegalStateException when the map is not ready.
	 */
	private void startDistanceMeterWithCameraPosition() {
		GoogleMap googleMap = getGoogleMap();
		
		if (googleMap == null) {
			throw new IllegalStateException("Google Map is not ready yet");
		}
		
		if (Utils.isUiThread()) {
			startDistanceMeter(googleMap.getCameraPosition().target);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						startDistanceMeter(googleMap.getCameraPosition().target);
					} catch (Exception e) {
						handleError(e);
					}
				}
			});
		}
	}
	
	private void addDistanceLine(LatLng startLocation, LatLng endLocation) {
		GoogleMap gMap = getGoogleMap();
		
		if (gMap == null) {
			throw new IllegalStateException("Google Map is not ready yet");
		}
		
		PolylineOptions options = new PolylineOptions();
		options.add(startLocation);
		options.add(endLocation);
		options.pattern(getPattern("mixed"));
		options.color(Color.RED);
		options.width(5);
		options.startCap(new ButtCap());
		options.endCap(new SquareCap());
		distanceLine = gMap.addPolyline(options);
	}
	
	/**
	 * Uses the given file when it exists and the bundled drawable otherwise. The marker is
	 * draggable and anchored just left of center at its bottom edge, so the pin's tip sits on the
	 * location.
	 */
	private Marker addDistanceMarker(LatLng location, int nDefaultIconId, File iconFile, Object scriptTag) {
		MarkerOptions options = new MarkerOptions();
		
		options.position(location);
		
		if (iconFile != null && iconFile.exists()) {
			options.icon(BitmapDescriptorFactory.fromPath(iconFile.getAbsolutePath()));
		} else {
			options.icon(BitmapDescriptorFactory.fromResource(nDefaultIconId));
		}
		
		options.draggable(true);
		options.alpha(1);
		options.rotation(0);
		options.anchor(0.47f, 1f);
		return addMarkerInternal(options, scriptTag);
	}
	
	/**
	 * An error removing one marker is printed and does not stop the others; the list is emptied
	 * afterwards.
	 */
	private void internalClearMarkers(ArrayList<Marker> lstMarkers) {
		if (lstMarkers != null && lstMarkers.size() > 0) {
			for (Marker marker : lstMarkers) {
				try {
					marker.remove();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			lstMarkers.clear();
		}
	}
	
	/**
	 * Removes both meter markers and the line and resets distanceLine to null, so a later start or
	 * drag finds no stale line.
	 */
	void cleanDistanceData() {
		internalClearMarkers(lstDistanceMarkers);
		
		if (distanceLine != null) {
			distanceLine.remove();
			distanceLine = null;
		}
	}
	
	/**
	 * Clears any previous meter so only one pair exists. The end marker starts 200 m from the
	 * start at heading 135 degrees, toward the south-east. The tags are the ones matched by the
	 * ##DISTANCEMETER_ prefix check in the drag handlers.
	 */
	void addDistanceMeterMarkers(LatLng location, File startMarkerIcon, File endMarkerIcon) {
		cleanDistanceData();
		
		LatLng destinationLocation = SphericalUtil.computeOffset(location, 200, 135);
		Marker startMarker = addDistanceMarker(location, R.drawable.pinred96, startMarkerIcon, "##DISTANCEMETER_START##");
		Marker endMarker = addDistanceMarker(destinationLocation, R.drawable.pingreen96, endMarkerIcon, "##DISTANCEMETER_END##");
		
		lstDistanceMarkers.add(startMarker);
		lstDistanceMarkers.add(endMarker);
		addDistanceLine(location, destinationLocation);
	}
	
	/**
	 * Factory for framework 2: runs init so that the createView taking a PropData, which does not
	 * call init, finds the child views ready.
	 */
	public static XoneMapsViewEmbed getNewFrameV2Instance(Context context) {
		XoneMapsViewEmbed view = new XoneMapsViewEmbed(context);
		view.bIsCreated = false;
		view.init();
		
		return view;
	}
	
	/**
	 * Activity.runOnUiThread runs the action at once when the caller is already on the UI thread
	 * and queues it otherwise; the context must be an Activity.
	 */
	private void runOnUiThread(Runnable action) {
		Activity activity = getActivity();
		activity.runOnUiThread(action);
	}
	
	/**
	 * Falls back to 16 without a map or camera position.
	 */
	private double getZoomInternal() {
		if (googleMap == null) {
			return DEFAULT_ZOOM_LEVEL;
		}
		
		CameraPosition cameraPosition = googleMap.getCameraPosition();
		
		if (cameraPosition == null) {
			return DEFAULT_ZOOM_LEVEL;
		}
		
		return cameraPosition.zoom;
	}
	
	/**
	 * Turns a Play services result code into a readable name for the log message; unlisted codes
	 * give Unknown.
	 */
	private String toPlayServicesErrorString(int nErrorCode) {
		switch (nErrorCode) {
			case ConnectionResult.SUCCESS:
				return "SUCCESS";
			case ConnectionResult.SERVICE_MISSING_PERMISSION:
				return "SERVICE_MISSING_PERMISSION";
			case ConnectionResult.SERVICE_DISABLED:
				return "SERVICE_DISABLED";
			case ConnectionResult.SERVICE_INVALID:
				return "SERVICE_INVALID";
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				return "SERVICE_VERSION_UPDATE_REQUIRED";
			case ConnectionResult.SERVICE_MISSING:
				return "SERVICE_MISSING";
			case ConnectionResult.SERVICE_UPDATING:
				return "SERVICE_UPDATING";
			default:
				return "Unknown";
		}
	}
}
