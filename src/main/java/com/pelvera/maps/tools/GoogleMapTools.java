/*
 * Static helpers for the maps code. One reads an API key from the application's manifest
 * meta-data; the others turn script values (Rhino objects and arrays), "latitude,longitude"
 * strings, Location objects and raw doubles into LatLng. toLatLng(Object) dispatches on runtime
 * type to the typed overloads, and toLatLngList applies it to each array element. Only the
 * Location and double overloads run validate's range checks.
 */
package com.pelvera.maps.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.pelvera.android.javascript.RhinoUtils;

import java.util.ArrayList;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

import xone.utils.BundleUtils;
import xone.utils.NumberUtils;

public class GoogleMapTools {

    /**
     * Reads "xone.browser.apikey" from the application's meta-data with an empty-string fallback;
     * if the package lookup fails, it also returns an empty string.
     */
    public static String getApiKey(Context ctx) {

        Context appContext = ctx.getApplicationContext();

        try {

            ApplicationInfo info = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;

            String key = "xone.browser.apikey";
            return BundleUtils.SafeGetString(bundle, key, "");

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

        return "";
    }

    public static ArrayList<LatLng> toLatLngList(NativeArray array) {

        ArrayList<LatLng> arrayList  = new ArrayList<LatLng>();

        if(null == array)
            return arrayList;

        int arrayLength = array.size();

        // Null elements become null entries, so the list is as long as the array; an element of an
        // unsupported type throws instead.
        for(int i = 0; i < arrayLength; i++) {

            Object item = array.get(i);
            LatLng latLng = toLatLng(item);
            arrayList.add(latLng);
        }

        return arrayList;
    }

    public static LatLng toLatLng(Object item) {

        // Null gives null; any type other than the four handled below throws
        // IllegalArgumentException naming the class.
        if(null == item) return null;

        if(item instanceof NativeObject)
            return toLatLng((NativeObject)item);

        if(item instanceof NativeArray)
            return toLatLng((NativeArray)item);

        if(item instanceof CharSequence)
            return toLatLng((CharSequence)item);

        if(item instanceof Location)
            return toLatLng((Location)item);

        throw new IllegalArgumentException("Unknown argument of type " + item.getClass().getSimpleName());
    }

    public static LatLng toLatLng(NativeObject object) {

        if(null == object) return null;

        // Missing properties default to 0, so an empty object becomes LatLng(0, 0).
        double lat = RhinoUtils.SafeGetDouble(object,"latitude",0);
        double lng = RhinoUtils.SafeGetDouble(object,"longitude",0);

        return new LatLng(lat, lng);
    }

    public static LatLng toLatLng(NativeArray array) {

        if(null == array) return null;

        // Values are looked up by the names "latitude" and "longitude", not by position; a missing
        // value falls back to 0.
        double lat = NumberUtils.SafeToDouble(array.get("latitude"),0);
        double lng = NumberUtils.SafeToDouble(array.get("longitude"), 0);

        return new LatLng(lat, lng);
    }

    // Parses a "latitude,longitude" string
    public static LatLng toLatLng(CharSequence sequence) {

        if(TextUtils.isEmpty(sequence)) return null;

        // For example, "40.4, -3.7" splits and trims to (40.4, -3.7), while "1,2,3" has three
        // parts and gives null.
        String[] parts = sequence.toString().split(",");
        if(null == parts) return null;

        if(parts.length != 2) return null;

        String latString = parts[0].trim();
        String lngString = parts[1].trim();

        // A non-numeric part makes parseDouble throw NumberFormatException, which is not caught
        // here; parsed values are not range-checked.
        double lat = Double.parseDouble(latString);
        double lng = Double.parseDouble(lngString);

        return new LatLng(lat, lng);
    }

    public static LatLng toLatLng(Location location) {

        double lat = location.getLatitude();
        double lng = location.getLongitude();

        validate(lat, lng);

        return new LatLng(lat, lng);
    }

    public static LatLng toLatLng(double lat, double lng) {

        validate(lat, lng);
        return new LatLng(lat, lng);
    }

    /**
     * The bounds are inclusive: 90 and -180 pass, while 90.1 throws.
     */
    public static void validate(double latitude, double longitude) {

        if(latitude < -90)
            throw new IllegalArgumentException("Latitude cannot be smaller than -90");

        if(latitude > 90)
            throw new IllegalArgumentException("Latitude cannot be bigger than 90");

        if(longitude < -180)
            throw new IllegalArgumentException("Longitude cannot be smaller than -180");

        if(longitude > 180)
            throw new IllegalArgumentException("Longitude cannot be bigger than 180");
    }


}
