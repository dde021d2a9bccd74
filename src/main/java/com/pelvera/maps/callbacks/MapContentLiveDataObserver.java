/*
 * Keeps one map marker in step with its data object. When the view model's live data reports a
 * change, the observer copies each changed field it knows into the shared MarkerData and then asks
 * the list adapter to redraw. Changes for any other data object are ignored. A LATITUDE or
 * LONGITUDE change keeps the other coordinate from the marker's current location, so the marker
 * must already have a location.
 */
package com.pelvera.maps.callbacks;

import android.text.TextUtils;

import androidx.lifecycle.Observer;

import com.google.android.gms.maps.model.LatLng;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.maps.adapters.MapsListAdapter;
import com.pelvera.maps.data.MarkerData;

import java.io.File;
import java.util.HashSet;

import xone.runtime.viewmodel.DataObjectHolder;

public class MapContentLiveDataObserver implements Observer<DataObjectHolder> {

    private final MarkerData markerData;
    private final MapsListAdapter mapsListAdapter;

    /**
     * Field names matched against the changed-field set; any other changed name falls through the
     * switch and is left alone.
     */
    public interface Fields{
        String DESCRIPTION = "DESCRIPTION";
        String LATITUDE = "LATITUDE";
        String LONGITUDE = "LONGITUDE";
        String ICON = "ICON";
    }

    public MapContentLiveDataObserver(MarkerData markerData, MapsListAdapter mapsListAdapter){
        this.markerData = markerData;
        this.mapsListAdapter = mapsListAdapter;
    }

    @Override
    public void onChanged(DataObjectHolder dataObjectHolder){
        try{
            HashSet<String> affectedFields = dataObjectHolder.getAffectedFieldNames();
            IXoneObject dataObject = dataObjectHolder.getDataObject();

            // Live data may carry updates for other objects, so only the one bound to this marker
            // is applied.
            if (!dataObject.equals(markerData.getDataObject())){
                return;
            }
            for (String field : affectedFields){
                Object oValue = dataObject.get(field);

                switch(field){
                    case Fields.DESCRIPTION:
                        markerData.setDescription(oValue.toString());
                        break;
                    case Fields.LATITUDE:
                        LatLng position = markerData.getLocation();
                        // Only latitude changes here: a value "40.4" with a current position (0,
                        // -3.7) gives (40.4, -3.7). The text must parse as a double, or the catch
                        // below ends the update.
                        LatLng newPosition = new LatLng(Double.parseDouble(oValue.toString()), position.longitude);
                        markerData.setLocation(newPosition);
                        break;
                    case Fields.LONGITUDE:
                        position = markerData.getLocation();
                        newPosition = new LatLng(position.latitude, Double.parseDouble(oValue.toString()));
                        markerData.setLocation(newPosition);
                        break;
                    case Fields.ICON:
                        String sIconPath = oValue.toString();
                        IXoneApp appData = mapsListAdapter.getAppData();
                        // The icon value is resolved against the app's name and path; an empty
                        // result leaves the previous icon in place.
                        String sAbsolutePath = Utils.getAbsolutePath(appData.getApplicationName(), appData.getAppPath(), sIconPath, false, 2);
                        if (!TextUtils.isEmpty(sAbsolutePath)){
                            File fIcon = new File(sAbsolutePath);
                            markerData.setMarkerIcon(fIcon);
                        }
                        break;
                }
            }

            // Runs once after all fields, so several changed fields cause a single redraw.
            mapsListAdapter.notifyDataSetChanged();

        } catch (Exception e){
            // Any failure, such as a null field value or an unparsable coordinate, stops the loop;
            // fields already applied stay and the adapter is not notified.
            e.printStackTrace();
        }
    }
}
