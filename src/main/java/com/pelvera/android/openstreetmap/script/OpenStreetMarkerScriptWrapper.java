/*
 * Exposes one osmdroid marker to Rhino JavaScript as a callable object whose properties are this
 * class's @ScriptAllowed methods. The annotated methods are collected once per class by
 * reflection. Each new instance then registers a BaseFunctionJavaMethodWrapper for every one of
 * them under its Java name, so a script can call marker.setVisible(true) and get this wrapper back
 * for chaining. The map is held weakly. An optional JavaScript callback runs with the global
 * "self" set to the instance's own data object for the length of the call.
 */
package com.pelvera.android.openstreetmap.script;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.XOneMarker;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class OpenStreetMarkerScriptWrapper extends BaseFunction {
    private final XOneMarker marker;
    /**
     * Weak, so the wrapper does not keep the map view alive; getOpenStreetMap returns null once
     * the view has been collected.
     */
    private final WeakReference<MapView> weakReferenceOpenStreetMap;
    /**
     * Shared by every instance and filled once when the class loads; addJavascriptFunctions reads
     * it in each constructor.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(OpenStreetMarkerScriptWrapper.class, ScriptAllowed.class);
    private final Function jsCallback;
    private final IXoneObject selfObject;
    public OpenStreetMarkerScriptWrapper(MapView openStreetMap, XOneMarker marker) {
        // Builds a wrapper with no callback and no self object, so hasCallback returns false.
        this(openStreetMap,marker, null,null);
    }

    public OpenStreetMarkerScriptWrapper(MapView openStreetMap, XOneMarker marker, Function jsCallback, IXoneObject selfObject) {
        this.weakReferenceOpenStreetMap = new WeakReference<>(openStreetMap);
        this.marker = marker;
        this.jsCallback = jsCallback;
        this.selfObject = selfObject;
        addJavascriptFunctions();
    }
    public MapView getOpenStreetMap() {
        return weakReferenceOpenStreetMap.get();
    }

    public void invokeCallback(Object... args) {
        internalInvokeCallback(jsCallback,args);
    }

    private void internalInvokeCallback(Function callBackFunction,  Object... args) {
        ScriptableObject globalScope = XOneJavascript.getGlobalScope();

        // With no global scope there is no "self" to swap, so the callback runs directly without
        // this wrapper as its this-object.
        if (globalScope == null) {
            XOneJavascript.run(callBackFunction,args);
        }
        else {
            Object _self = ScriptableObject.getProperty(globalScope, "self");
            // Saves the previous "self" before swapping in this wrapper's object; the finally
            // block puts it back even when the callback throws, so later scripts see the old
            // value.
            ScriptableObject.putProperty(globalScope, "self", selfObject);

            try {
                XOneJavascript.run(this,callBackFunction, args);
            } finally {
                ScriptableObject.putProperty(globalScope, "self", _self);
            }
        }
    }

    public boolean hasCallback() {
        return jsCallback!=null;
    }

    private void addJavascriptFunctions(){
        if (lstScriptAllowedMethods.size()<=0)
            return;

        for (Method m: lstScriptAllowedMethods){
            BaseFunctionJavaMethodWrapper baseFunctionMethodWrapper = new BaseFunctionJavaMethodWrapper(this,m);
            // Each property is named exactly like the Java method, e.g. "setVisible", so scripts
            // must use the same casing.
            ScriptableObject.putProperty(this, m.getName(), baseFunctionMethodWrapper);
        }
    }


    @ScriptAllowed
    public XOneMarker getMarker() {
        return marker;
    }

    @ScriptAllowed
    public boolean isVisible() {
        return marker.isDisplayed();
    }

    @ScriptAllowed
    public boolean isDraggable() {
        return marker.isDraggable();
    }

    @ScriptAllowed
    public OpenStreetMarkerScriptWrapper setVisible(Object... args) {
        Utils.CheckNullParameters("SetVisible", args);
        Utils.CheckIncorrectParamRange("SetVisible", args, 0, 1);
        // Only a string equal to "true", ignoring case, gives true; "1", "yes" or a null argument
        // all give false.
        boolean bVisible = Boolean.parseBoolean(StringUtils.SafeToString(args[0],null));

        if (marker!=null)
            marker.setVisible(bVisible);
        // Returning this lets a script chain setters, e.g. m.setVisible(true).setDraggable(false).
        return this;
    }

    @ScriptAllowed
    public OpenStreetMarkerScriptWrapper setDraggable(Object... args) {
        Utils.CheckNullParameters("SetDraggable", args);
        Utils.CheckIncorrectParamRange("SetDraggable", args, 0, 1);
        boolean bDraggable = Boolean.parseBoolean(StringUtils.SafeToString(args[0],null));

        if (marker!=null)
            marker.setDraggable(bDraggable);
        return this;
    }

    @ScriptAllowed
    public OpenStreetMarkerScriptWrapper remove() {
        MapView map = getOpenStreetMap();

        // If the map view has already been collected there is nothing to remove the marker from,
        // so the call does nothing.
        if (map == null) return this;

        if (marker!=null)
            marker.remove(map);
        return this;
    }

    @ScriptAllowed
    public OpenStreetMarkerScriptWrapper setPosition(Object... args) {
        Utils.CheckNullParameters("SetPosition", args);
        Utils.CheckIncorrectParamCount("SetPosition", args, 2);
        // A value that can't be read as a number falls back to 0.0, so setPosition("x", 5) places
        // the marker at latitude 0, longitude 5.
        double lat = NumberUtils.SafeToDouble(args[0],0.0d);
        double lon = NumberUtils.SafeToDouble(args[1],0.0d);

        GeoPoint geoPoint = new GeoPoint(lat,lon);

        if (marker!=null)
            marker.setPosition(geoPoint);
        return this;
    }

    @ScriptAllowed
    public NativeArray getPosition() {

        GeoPoint p = marker.getPosition();
        // Returned as a two-element JavaScript array with latitude first, e.g. [40.4, -3.7].
        return new NativeArray(new Object[]{p.getLatitude(),p.getLongitude()});
    }

    @ScriptAllowed
    public double getLatitude() {
        GeoPoint p = marker.getPosition();
        return p.getLatitude();
    }

    @ScriptAllowed
    public double getLongitude() {
        GeoPoint p = marker.getPosition();
        return p.getLongitude();
    }

    @ScriptAllowed
    public String getId() {
        if (marker!=null)
            return marker.getId();

        // With no marker, scripts get an empty string rather than null.
        return "";
    }

    @ScriptAllowed
    public Object getTag() {
        if (marker!=null)
            return marker.getId();

        return null;
    }
}
