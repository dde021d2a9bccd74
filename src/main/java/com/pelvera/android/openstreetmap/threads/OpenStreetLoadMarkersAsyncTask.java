/*
 * Loads map markers for the items of a data collection on a background thread and hands them to a
 * map view and a points-of-interest list adapter. onPreExecute clears the adapter, then
 * doInBackground reads which collection properties hold address, latitude, longitude, description
 * and marker icon, walks the items either by index after a full load or with a browse cursor, and
 * turns each into marker data through processItem before publishing it. onProgressUpdate adds the
 * published data to the adapter and the map on the UI thread, and onPostExecute zooms and sets the
 * drawer lock. The map view is held weakly, and its loss is treated the same as cancellation at
 * every stage.
 */
package com.pelvera.android.openstreetmap.threads;

import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.openstreetmap.adapters.OpenStreetPoisListAdapter;
import com.pelvera.android.openstreetmap.data.DescriptionProperty;
import com.pelvera.android.openstreetmap.data.MarkerLabelData;
import com.pelvera.android.openstreetmap.data.OpenStreetMarkerData;
import com.pelvera.android.openstreetmap.exceptions.LocationNotFoundException;
import com.pelvera.android.openstreetmap.views.XOneOpenStreetMapView;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class OpenStreetLoadMarkersAsyncTask extends AsyncTask<Void, OpenStreetMarkerData, Exception> {

    private static final String TAG = "OpenStreetLoadMarkersAsyncTask";

    /**
     * Weak so a running task does not keep the view alive; once it is collected,
     * isCancelledExtended returns true and every stage stops.
     */
    private final WeakReference<XOneOpenStreetMapView> weakReferenceMapView;
    private final OpenStreetPoisListAdapter poisListAdapter;
    private final IXoneCollection dataCollection;
    /**
     * When true, an item whose location cannot be found is skipped; when false, it throws
     * LocationNotFoundException, which ends the whole load.
     */
    private final boolean bIgnoreGeocodingErrors;

    /**
     * Filled in doInBackground in XML order; the values are joined with newlines into each marker
     * description, and the first entry marked show-in-marker also supplies the marker label.
     */
    private final ArrayList<DescriptionProperty> lstDescriptionProperties;
    private final float nMarkerAnchorWidth;
    private final float nMarkerAnchorHeight;

    /**
     * Property names set in doInBackground from the prop nodes flagged with the matching mapview
     * attribute; each stays null when no such node exists.
     */
    private String sPropAddress;
    private String sPropLatitude;
    private String sPropLongitude;
    private String sPropMarkerIcon;


    /**
     * Only stores arguments; the collection is not read until doInBackground.
     */
    public OpenStreetLoadMarkersAsyncTask(XOneOpenStreetMapView mapView, OpenStreetPoisListAdapter oPoisListAdapter,
                                          IXoneCollection oCollection, boolean bIgnoreGeocodingErrors,
                                          float nMarkerAnchorWidth, float nMarkerAnchorHeight) {
        super();
        this.weakReferenceMapView = new WeakReference<>(mapView);
        this.poisListAdapter = oPoisListAdapter;
        this.dataCollection = oCollection;
        this.bIgnoreGeocodingErrors = bIgnoreGeocodingErrors;

        this.lstDescriptionProperties = new ArrayList<>();

        this.nMarkerAnchorWidth = nMarkerAnchorWidth;
        this.nMarkerAnchorHeight = nMarkerAnchorHeight;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the background work, so markers from an earlier load are
        // not kept in the list.
        this.poisListAdapter.reset();
    }

    @Override
    protected Exception doInBackground(Void... params) {
        // With no collection, onPostExecute still runs with no error, finds an empty adapter and
        // locks the drawer closed.
        if (this.dataCollection == null)
            return null;

        // Naming the worker thread after the collection makes the load identifiable in thread
        // dumps.
        Thread.currentThread().setName(TAG + "::" + dataCollection.getName());
        try {
            if (isCancelledExtended())
                return null;

            // Property names must be resolved before any item is processed, because processItem
            // reads the fields they name.
            IXmlNode eProps = this.dataCollection.getProperties();

            this.sPropAddress = GetNodeName(eProps.SelectSingleNode("prop", "mapview-address", "true"));
            this.sPropLatitude = GetNodeName(eProps.SelectSingleNode("prop", "mapview-latitude", "true"));
            this.sPropLongitude = GetNodeName(eProps.SelectSingleNode("prop", "mapview-longitude", "true"));

            IXmlNodeList oXmlDescriptionProperties = eProps.SelectNodes("prop", "mapview-description", "true");
            if (oXmlDescriptionProperties != null) {
                this.lstDescriptionProperties.clear();
                for (IXmlNode oXmlDescriptionProperty : oXmlDescriptionProperties)
                    this.lstDescriptionProperties.add(new DescriptionProperty(oXmlDescriptionProperty));
            }

            this.sPropMarkerIcon = GetNodeName(eProps.SelectSingleNode("prop", "mapview-marker-icon", "true"));


            if (isCancelledExtended())
                return null;

            // Either a loadall property set to true or an unsaved owner object selects the indexed
            // walk; otherwise the collection is read through a browse cursor.
            boolean bLoadAllFlag = StringUtils.ParseBoolValue(this.dataCollection.CollPropertyValue("loadall"), false);
            if (bLoadAllFlag || isNewContentObject(this.dataCollection)) {
                loadItemsWithLoadAll();
            } else {
                loadItemsWithStartBrowse();
            }
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onProgressUpdate(OpenStreetMarkerData... aValues) {
        // Values arrive in batches on the UI thread; entries may be null when processItem was
        // cancelled or skipped an item without a location.
        if (isCancelledExtended())
            return;

        XOneOpenStreetMapView mapView = getMapView();
        if (mapView == null)
            return;

        if (mapView.getOpenStreetMap() == null)
            return;

        try {
            for (OpenStreetMarkerData newMarkerData : aValues) {
                if (newMarkerData == null)
                    continue;

                poisListAdapter.add(newMarkerData);
                // toMarker needs the live view, which is why markers are built here and not on the
                // background thread.
                mapView.addNewMarker(newMarkerData.toMarker(mapView));
            }
        } catch (Exception e) {
            // A failure stops the rest of this batch only; later batches are still delivered.
            mapView.handleError(e);
        }
    }

    @Override
    protected void onPostExecute(Exception exception) {
        // A background error skips zooming and the drawer update entirely.
        if (exception != null) {
            handleError(exception);
            return;
        }

        try {
            XOneOpenStreetMapView mapView = getMapView();
            if (mapView == null)
                return;

            if (isCancelledExtended())
                return;

            // The zoom receives a copy of the locations, not the adapter's own list.
            if (mapView.isZoomToPois())
                mapView.zoomToCoverAllMarkers(poisListAdapter.getPoisLocationCopy());

            if (poisListAdapter.getCount() > 0) {
                // Drawer lock mode: unlocked
                mapView.setDrawerLockMode(0);
                poisListAdapter.notifyDataSetChanged();
            } else {
                // Drawer lock mode: locked closed
                mapView.setDrawerLockMode(1);
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * True only when owner checking is on (check-owner defaults to true), an owner object exists
     * and its id string is empty, meaning it has not been saved; a failure reading the id counts
     * as false, while a failure reading check-owner propagates.
     */
    private static boolean isNewContentObject(IXoneCollection oCollection) {
        if (oCollection == null)
            return false;

        boolean bValidateObjectState = StringUtils.ParseBoolValue(UnsafeCollPropertyValue(oCollection, "check-owner"), true);
        if (!bValidateObjectState)
            return false;

        if (oCollection.getOwnerObject() == null)
            return false;

        try {
            return TextUtils.isEmpty(oCollection.getOwnerObject().GetObjectIdString());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the first geocoder match, or null when there is no context, no match or an
     * IOException, so such an address is either skipped or reported as not found by processItem.
     */
    private GeoPoint getLatLngWithGeocoder(String sAddress) {
        Context oContext = getContext();
        if (oContext == null) {
            return null;
        }

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                return getLatLngWithGeocoderHttpRequest(oContext, sAddress);
            }

            if (!Geocoder.isPresent()) {
                return getLatLngWithGeocoderHttpRequest(oContext, sAddress);
            }

            Geocoder geocoder = new Geocoder(oContext);
            // At most one result is requested, since only the first is used.
            List<Address> addresses = geocoder.getFromLocationName(sAddress, 1);
            if (addresses == null || addresses.size() == 0) {
                return null;
            }

            Address oAddress = addresses.get(0);
            return new GeoPoint(oAddress.getLatitude(), oAddress.getLongitude());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static GeoPoint getLatLngWithGeocoderHttpRequest(Context oContext, String sAddress) {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * A missing node yields null, which later checks treat as an unconfigured property.
     */
    private static String GetNodeName(IXmlNode eParent) {
        if (eParent == null)
            return null;

        return eParent.getAttrValue("name");
    }

    private XOneOpenStreetMapView getMapView() {
        return this.weakReferenceMapView.get();
    }

    /**
     * LoadAll is called only when the collection is not already full, its owner is saved and
     * manual-load is not true; for example, with a count of 3 the loop publishes items 0, 1 and 2,
     * checking for cancellation after each.
     */
    private void loadItemsWithLoadAll() throws Exception {
        if (getMapView() == null)
            return;

        if (isCancelledExtended())
            return;

        if ((!dataCollection.getFull())
                && (!isNewContentObject(dataCollection))
                && (!StringUtils.ParseBoolValue(UnsafeCollPropertyValue(dataCollection, "manual-load"), false)))
            dataCollection.LoadAll();

        if (isCancelledExtended())
            return;

        long nItemsCount = dataCollection.getCount();
        for (int l = 0; l < nItemsCount; l++) {
            publishProgress(processItem(dataCollection.get(l)));

            if (isCancelledExtended())
                return;
        }
    }

    /**
     * StartBrowse must be paired with EndBrowse, so the finally block ends the browse even when an
     * item throws or the task is cancelled; the loop stops on a null current item, a false
     * MoveNext or cancellation.
     */
    private void loadItemsWithStartBrowse() throws Exception {
        if (getMapView() == null)
            return;

        if (isCancelledExtended())
            return;

        dataCollection.StartBrowse();

        IXoneObject oDataObject = dataCollection.getCurrentItem();
        try {
            while (oDataObject != null) {
                publishProgress(processItem(oDataObject));
                if (!dataCollection.MoveNext())
                    break;

                oDataObject = dataCollection.getCurrentItem();

                if (isCancelledExtended())
                    break;
            }
        } finally {
            // Always finish browse loop...
            dataCollection.EndBrowse();
        }
    }

    /**
     * Latitude and longitude are tried first and the address is geocoded only if they give
     * nothing; cancellation after either step returns null, which onProgressUpdate skips.
     */
    private OpenStreetMarkerData processItem(IXoneObject oDataObject) throws FileNotFoundException {
        String sAddress = UnsafeGetRawStringField(oDataObject, sPropAddress);

        GeoPoint oResult = findLocationByLatitudeLongitude(oDataObject);
        if (isCancelledExtended())
            return null;

        if (oResult == null)
            oResult = findLocationByAddress(sAddress);

        if (isCancelledExtended())
            return null;

        if (oResult == null) {
            if (!bIgnoreGeocodingErrors)
                throw new LocationNotFoundException("Error, cannot find location on map");

            return null;
        }

        Context oContext = getContext();
        String sMarkerIconPath = getMarkerIconPath(oDataObject);
        MarkerLabelData oLabelData = getLabelData(oContext, oDataObject);

        // For example, descriptions "Shop" and "Open 9-5" produce "Shop\nOpen 9-5"; the separator
        // is added only before the second and later values.
        StringBuilder sbDescription = new StringBuilder();
        for (DescriptionProperty descriptionProperty : this.lstDescriptionProperties) {
            if (sbDescription.length() > 0)
                sbDescription.append("\n");

            sbDescription.append(descriptionProperty.getPropertyValue(oDataObject));
        }

        return new OpenStreetMarkerData()
                .setDataObject(oDataObject)
                .setAddress(sAddress)
                .setLocation(oResult)
                .setMarkerIcon(oContext, sMarkerIconPath, oLabelData)
                .setDescription(sbDescription.toString())
                .setAnchorWidth(this.nMarkerAnchorWidth)
                .setAnchorHeight(this.nMarkerAnchorHeight);
    }

    /**
     * Both property names must be configured. Empty or non-numeric values become 0, and a point of
     * exactly 0,0 counts as missing, so an item there falls back to its address; latitude "40.4"
     * with an empty longitude gives the point 40.4, 0.
     */
    private GeoPoint findLocationByLatitudeLongitude(IXoneObject oDataObject) {
        if (TextUtils.isEmpty(sPropLatitude))
            return null;

        if (TextUtils.isEmpty(sPropLongitude))
            return null;

        String sLatitude = UnsafeGetRawStringField(oDataObject, sPropLatitude);
        String sLongitude = UnsafeGetRawStringField(oDataObject, sPropLongitude);

        if (TextUtils.isEmpty(sLatitude))
            sLatitude = "0";
        if (TextUtils.isEmpty(sLongitude))
            sLongitude = "0";

        double nLatitude = NumberUtils.SafeToDouble(sLatitude, 0.0);
        double nLongitude = NumberUtils.SafeToDouble(sLongitude, 0.0);

        if ((nLatitude == 0) && (nLongitude == 0))
            return null;

        return new GeoPoint(nLatitude, nLongitude);
    }

    /**
     * Needs a live map view and a non-empty address; otherwise it returns null without geocoding.
     */
    private GeoPoint findLocationByAddress(String sAddress) {
        XOneOpenStreetMapView osmap = getMapView();
        if (osmap == null)
            return null;

        if (TextUtils.isEmpty(sAddress))
            return null;

        return getLatLngWithGeocoder(sAddress);
    }

    /**
     * Resolves the icon value against the application name and path; null means the marker gets no
     * custom icon because no icon property, icon value or app is available, while a null data
     * object throws.
     */
    private String getMarkerIconPath(IXoneObject oDataObject) {
        if (getAndroidApp() == null)
            return null;

        if (TextUtils.isEmpty(this.sPropMarkerIcon))
            return null;

        IXoneApp oApp = getAppData();
        if (oApp == null)
            return null;

        if (oDataObject == null)
            throw new NullPointerException("Empty data object");

        String sMarkerIcon = UnsafeGetRawStringField(oDataObject, this.sPropMarkerIcon);
        if (TextUtils.isEmpty(sMarkerIcon))
            return null;

        return Utils.getAbsolutePath(oApp.getApplicationName(), oApp.getAppPath(), sMarkerIcon, false, 2);
    }

    /**
     * Label settings come from the first show-in-marker description property, with defaults of
     * black text, size 3, a white background and a black border; the font name is resolved through
     * the app resources and the size is scaled through XoneCSS using the app's font scaling flag.
     */
    private MarkerLabelData getLabelData(Context oContext, IXoneObject oDataObject) throws FileNotFoundException {
        if (oContext == null)
            return null;

        if (oDataObject == null)
            return null;

        IXoneAndroidApp androidApp = getAndroidApp();
        if (androidApp == null)
            return null;

        DescriptionProperty oDescriptionProperty = getShowInMarkerProperty();
        if (oDescriptionProperty == null)
            return null;

        String sMarkerText = oDescriptionProperty.getPropertyValue(oDataObject);
        if (TextUtils.isEmpty(sMarkerText))
            return null;

        String sMarkerFontName = oDescriptionProperty.getPropertyAttribute(oDataObject, "marker-fontname");
        if (!TextUtils.isEmpty(sMarkerFontName))
            sMarkerFontName = Utils.getPathFromAllResources(androidApp.getAppName(), androidApp.getExecutionPath(), sMarkerFontName);

        // An empty text value returns null earlier, so no label is built for items without text in
        // that property.
        int nMarkerFontColor = StringUtils.SafeToColor(oDescriptionProperty.getPropertyAttribute(oDataObject, "marker-forecolor"), Color.BLACK);
        int nMarkerFontSize = NumberUtils.SafeToInt(oDescriptionProperty.getPropertyAttribute(oDataObject, "marker-fontsize"), 3);
        int nMarkerBgColor = StringUtils.SafeToColor(oDescriptionProperty.getPropertyAttribute(oDataObject, "marker-bgcolor"), Color.WHITE);
        int nMarkerBorderColor = StringUtils.SafeToColor(oDescriptionProperty.getPropertyAttribute(oDataObject, "marker-bordercolor"), Color.BLACK);

        return new MarkerLabelData()
                .setText(sMarkerText)
                .setFont(sMarkerFontName)
                .setFontColor(nMarkerFontColor)
                .setFontSize(XoneCSS.getFontSize(oContext, nMarkerFontSize, androidApp.isScaleFontsize()))
                .setBackgroundColor(nMarkerBgColor)
                .setBorderColor(nMarkerBorderColor);
    }

    /**
     * Only the first flagged property counts; any later ones marked show-in-marker are ignored for
     * labels.
     */
    private DescriptionProperty getShowInMarkerProperty() {
        if (this.lstDescriptionProperties.size() <= 0)
            return null;

        for (DescriptionProperty property : this.lstDescriptionProperties)
            if (property.isShowInMarker())
                return property;

        return null;
    }

    private IXoneAndroidApp getAndroidApp() {
        XOneOpenStreetMapView osmap = getMapView();
        if (osmap == null)
            return null;

        // The application object must implement IXoneAndroidApp, or this cast throws
        // ClassCastException.
        return (IXoneAndroidApp) osmap.getContext().getApplicationContext();
    }

    private IXoneApp getAppData() {
        IXoneAndroidApp androidApp = getAndroidApp();
        if (androidApp == null)
            return null;

        return androidApp.appData();
    }

    private IXoneActivity getActivity() {
        XOneOpenStreetMapView osmap = getMapView();
        if (osmap == null)
            return null;

        // The view's context must be an IXoneActivity, or this cast throws ClassCastException.
        return (IXoneActivity) osmap.getContext();
    }

    private Context getContext() {
        XOneOpenStreetMapView osmap = getMapView();
        if (osmap == null)
            return null;

        return osmap.getContext();
    }

    /**
     * Treats a collected map view as cancellation so background and UI steps both stop without a
     * target.
     */
    private boolean isCancelledExtended() {
        XOneOpenStreetMapView osmap = getMapView();
        if (osmap == null)
            return true;

        return isCancelled();
    }

    /**
     * While cancelled, or when no activity is reachable, the error is only printed; otherwise the
     * activity handles it.
     */
    private void handleError(Exception e) {
        if (e == null)
            return;

        if (isCancelledExtended()) {
            e.printStackTrace();
            return;
        }

        IXoneActivity activity = getActivity();
        if (activity != null) {
            activity.handleError(e);
        } else {
            e.printStackTrace();
        }
    }

    /**
     * Rethrows any failure through ExceptionUtils.throwUnchecked, so this helper declares no
     * checked exception and callers such as findLocationByLatitudeLongitude stay simple.
     */
    private static String UnsafeGetRawStringField(IXoneObject oObject, String sField) {
        try {
            return oObject.GetRawStringField(sField);
        } catch (Exception e) {
            throw ExceptionUtils.throwUnchecked(e);
        }
    }

    /**
     * Same rethrowing as UnsafeGetRawStringField, for collection properties read by
     * isNewContentObject and loadItemsWithLoadAll.
     */
    private static String UnsafeCollPropertyValue(IXoneCollection oCollection, String sPropName) {
        try {
            return oCollection.CollPropertyValue(sPropName);
        } catch (Exception e) {
            throw ExceptionUtils.throwUnchecked(e);
        }
    }
}
