/*
 * Wraps a Google Maps marker as a Rhino function object so scripts can read and change it. At
 * construction, each method marked ScriptAllowed, found once by reflection into a static list, is
 * installed as a same-named script property through BaseFunctionJavaMethodWrapper. Setters parse
 * script arguments, hand the marker change to the UI thread and return this for chaining. Position
 * getters block on the UI thread and cache the result in latLng. Parcelling keeps only the marker
 * options.
 */
package com.pelvera.maps.script;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Property;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.maps.data.MarkerOptionsWrapper;
import com.pelvera.maps.runnables.GetLocationRunnable;
import com.pelvera.maps.runnables.RunnableWithResult;
import com.pelvera.maps.ui.LatLngLinearFixedInterpolator;
import com.pelvera.maps.ui.LatLngTypeEvaluator;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class MarkerScriptWrapper extends BaseFunction implements Parcelable {

    /**
     * Not final because setMarker can replace it; it may be null, which every UI-thread runnable
     * checks before touching it.
     */
    private Marker marker;

    private final MarkerOptions markerOptions;
    private final Function jsOnMarkerClick;
    /**
     * When non-null, getTag returns this ahead of anything stored on the marker itself.
     */
    private final Object scriptTag;

    /**
     * Last position set by setPosition or read back by a position getter; toString prints
     * coordinates only after one of those has run.
     */
    private LatLng latLng;
    /**
     * Kept so a new animated move can cancel one still running.
     */
    private Animator animator;

    /**
     * Built once when the class loads and shared by every instance; addJavascriptFunctions
     * installs each entry.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(MarkerScriptWrapper.class, ScriptAllowed.class);

    public MarkerScriptWrapper(Marker marker, MarkerOptions markerOptions, Object scriptTag) {
        // No click callback, so hasCallback reports false for wrappers made this way.
        this(marker, markerOptions, scriptTag, null);
    }

    public MarkerScriptWrapper(Marker marker, MarkerOptions markerOptions, Object scriptTag, Function jsOnMarkerClick) {
        this.marker = marker;
        this.markerOptions = markerOptions;
        this.jsOnMarkerClick = jsOnMarkerClick;
        this.scriptTag = scriptTag;
        addJavascriptFunctions();
    }

    //region Parcel Implementation
    protected MarkerScriptWrapper(Parcel in) {
        // Reads back the single parcelable written by writeToParcel; marker, latLng and animator
        // stay null, and no script functions are installed here.
        markerOptions = (MarkerOptions) in.readParcelable(MarkerOptions.class.getClassLoader());
        jsOnMarkerClick = null;
        scriptTag = null;
    }

    public static final Creator<MarkerScriptWrapper> CREATOR = new Creator<MarkerScriptWrapper>() {
        @Override
        public MarkerScriptWrapper createFromParcel(Parcel in) {
            return new MarkerScriptWrapper(in);
        }

        @Override
        public MarkerScriptWrapper[] newArray(int size) {
            return new MarkerScriptWrapper[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes the marker options, which the parcel constructor reads back.
        parcel.writeParcelable(markerOptions, 0);
    }
    //endregion

    @Override
    @ScriptAllowed
    public String toString() {
        StringBuilder info = new StringBuilder();
        info.append("Google Maps marker object.");

        if (latLng != null) {
            info.append("\nLatitude: ").append(latLng.latitude);
            info.append("\nLongitude: ").append(latLng.longitude);
        }

        // Only a text tag is printed; an object tag from getTag is left out.
        Object tag = getTag();
        if (tag instanceof CharSequence) {
            info.append("\nTag: ").append(tag.toString());
        }

        String  title = markerOptions.getTitle();
        if (!TextUtils.isEmpty(title)) {
            info.append("\nTitle: ").append(title);
        }

        String  snippet = markerOptions.getSnippet();
        if (!TextUtils.isEmpty(snippet)) {
            info.append("\nSnippet: ").append(snippet);
        }

        // Flags come from the creation options, so changes made through setVisible or
        // setDraggable, which touch only the live marker, are not shown.
        info.append("\nVisible: ").append(markerOptions.isVisible());
        info.append("\nFlat: ").append(markerOptions.isFlat());
        info.append("\nDraggable: ").append(markerOptions.isDraggable());
        info.append("\nRotation: ").append(markerOptions.getRotation());

        return info.toString();
    }

    public void invokeCallback(IXoneObject self, Object ... args) {
        //region Self Variable Management
        ScriptableObject context = XOneJavascript.getGlobalScope();
        // Without a global scope, the callback runs with no self binding.
        if (context == null)
            XOneJavascript.run(jsOnMarkerClick, args);
        else {
            // The previous self is saved and restored in finally, so the script sees the given
            // object as self only during this call, even if the callback throws.
            Object oPrevSelf = ScriptableObject.getProperty(context, "self");
            putProperty(context, "self", self);
            try {
                XOneJavascript.run(this, jsOnMarkerClick, args);
            } finally {
                ScriptableObject.putProperty(context, "self", oPrevSelf);
            }
        }
        //endregion
    }

    public boolean hasCallback() {
        return jsOnMarkerClick!=null;
    }

    /**
     * Runs on the UI thread, called from setPosition's runnable, and moves the marker from its
     * current position to endLatLng over duration milliseconds by setting its position property
     * each frame through the evaluator.
     */
    private void moveMarkerAnimated (LatLng endLatLng, long duration) {
        LatLngTypeEvaluator typeEvaluator = new LatLngTypeEvaluator(new LatLngLinearFixedInterpolator());
        Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");

        // Cancelling first keeps two animators from setting the same marker position at once.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
            animator = null;
        }

        animator = ObjectAnimator.ofObject(marker, property, typeEvaluator, endLatLng);
        animator.setDuration(duration);
        animator.start();
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size()<=0)
            return;

        // Each method is exposed under its exact Java name, such as setPosition or getTag.
        for (Method method : lstScriptAllowedMethods)
            ScriptableObject.putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));
    }

    //region Script Functions Implementation
    public void setMarker(Marker newMarker) {
        // Not exposed to scripts because it lacks the ScriptAllowed annotation.
        marker = newMarker;
    }

    @ScriptAllowed
    public Marker getMarker() {
        return marker;
    }

    @ScriptAllowed
    public MarkerOptions getMarkerOptions() {
        return markerOptions;
    }

    @ScriptAllowed
    public boolean isVisible() {
        // Reports false when no marker is attached.
        RunnableWithResult<Boolean> visibleResult = new RunnableWithResult<Boolean>() {
            @Override
            public void run() {
                bFinished = false;
                result = marker!=null && marker.isVisible();
                bFinished = true;
            }
        };

        Utils.runOnUiThread(visibleResult);
        return visibleResult.getResult();
    }

    @ScriptAllowed
    public boolean isDraggable() {
        // Reads the creation options, not the live marker, so a later setDraggable call does not
        // change this answer.
        if (markerOptions == null)
            return false;

        return markerOptions.isDraggable();
    }

    @ScriptAllowed
    public MarkerScriptWrapper setVisible(final Object ... args) {
        Utils.CheckNullParameters("SetVisible", args);
        Utils.CheckIncorrectParamRange("SetVisible", args, 0, 1);
        // The argument is compared as text, so only "true" in any letter case gives true, and
        // values such as 1 or "yes" hide the marker.
        final boolean bVisible = Boolean.parseBoolean(StringUtils.SafeToString(args[0], null));

        Utils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (marker!=null)
                    marker.setVisible(bVisible);
            }

        });

        // Returning this lets scripts chain calls, for example
        // m.setVisible(true).setDraggable(false).
        return this;
    }

    @ScriptAllowed
    public MarkerScriptWrapper setDraggable(final Object ... args) {
        Utils.CheckNullParameters("SetDraggable", args);
        Utils.CheckIncorrectParamRange("SetDraggable", args, 0, 1);
        final boolean bDraggable = Boolean.parseBoolean(StringUtils.SafeToString(args[0], null));

        Utils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (marker!=null)
                    marker.setDraggable(bDraggable);
            }

        });

        return this;
    }

    @ScriptAllowed
    public MarkerScriptWrapper remove() {
        // The wrapper keeps its marker reference after removal, so later calls still reach the
        // removed marker.
        Utils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (marker!=null)
                    marker.remove();
            }

        });

        return this;
    }

    @ScriptAllowed
    public MarkerScriptWrapper setPosition(Object ... params) {
        Utils.CheckNullParameters("SetPosition", params);
        Utils.CheckIncorrectParamRange("SetPosition", params, 1, 2);

        final double lat, lon;
        final long nDuration;
        final boolean bAnimation;

        // An object argument such as {latitude: 40.4, longitude: -3.7, animate: true, duration:
        // 1000} animates over 1000 ms. Missing fields give 0.0, no animation and 500 ms, and the
        // two-number form never animates.
        if (params[0] instanceof NativeObject) {
            NativeObject point = (NativeObject)params[0];
            lat = RhinoUtils.SafeGetDouble(point, "latitude", 0.0);
            lon = RhinoUtils.SafeGetDouble(point, "longitude", 0.0);
            bAnimation = RhinoUtils.SafeGetBoolean(point, "animate", false);
            nDuration = RhinoUtils.SafeGetLong(point, "duration", 500L);
        } else {
            lat = NumberUtils.SafeToDouble(params[0], 0.0);
            lon = NumberUtils.SafeToDouble(params[1], 0.0);
            bAnimation = false;
            nDuration = 500L;
        }

        // Set on the calling thread, so toString shows the target position even before the UI
        // thread has applied it.
        latLng = new LatLng(lat, lon);

        Utils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (marker!=null) {
                    if (!bAnimation)
                        marker.setPosition(latLng);
                    else
                        moveMarkerAnimated(latLng, nDuration);
                }
            }

        });

        return this;
    }

    @ScriptAllowed
    public NativeArray getPosition() throws Exception {
        // Reads the live marker on the UI thread and waits for it, caches the result in latLng,
        // and returns it as a two-element [latitude, longitude] array.
        GetLocationRunnable runnableGetLocation = new GetLocationRunnable(marker);
        Utils.runOnUiThreadAndWait(runnableGetLocation);
        latLng = runnableGetLocation.getResult();

        return new NativeArray(new Object[] {latLng.latitude, latLng.longitude});
    }

    @ScriptAllowed
    public double getLatitude() throws Exception {
        // Makes its own UI-thread round trip, so reading latitude and then longitude costs two
        // waits.
        GetLocationRunnable runnableGetLocation = new GetLocationRunnable(marker);
        Utils.runOnUiThreadAndWait(runnableGetLocation);
        latLng = runnableGetLocation.getResult();

        return latLng.latitude;
    }

    @ScriptAllowed
    public double getLongitude() throws Exception {
        // Same round trip as getLatitude, returning only the longitude.
        GetLocationRunnable runnableGetLocation = new GetLocationRunnable(marker);
        Utils.runOnUiThreadAndWait(runnableGetLocation);
        latLng = runnableGetLocation.getResult();

        return latLng.longitude;
    }

    @ScriptAllowed
    public String getId() {
        if (marker != null)
            return marker.getId();

        // An empty string stands for no attached marker.
        return "";
    }

    @ScriptAllowed
    public Object getTag() {
        // Lookup order: the explicit script tag, then the script tag inside a MarkerOptionsWrapper
        // stored on the marker, then a text tag converted to String. Any other tag gives null.
        if (scriptTag != null)
            return scriptTag;

        if (marker == null)
            return null;

        if (marker.getTag() instanceof MarkerOptionsWrapper)
            return ((MarkerOptionsWrapper) marker.getTag()).getScriptTag();

        if (marker.getTag() instanceof CharSequence)
            return marker.getTag().toString();

        return null;
    }
    //endregion
}
