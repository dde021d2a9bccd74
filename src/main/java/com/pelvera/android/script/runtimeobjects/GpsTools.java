/*
 * Exposes location and geometry tools to Rhino scripts in two ways: as JavaScript properties built
 * from the @ScriptAllowed methods, and through the name-based Invoke dispatch with its type-info
 * table. Script values such as NativeObject, NativeArray, strings and LatLng are turned into
 * LatLng points or lists by the shared converters toLatLng, safeGetLocation and safeGetPolygon.
 * Those points then go to SphericalUtil and PolyUtil for distances, headings, areas, polyline
 * encoding and containment tests. Other methods call Android services: the host app object to
 * start and stop GPS, Geocoder, LocationManager, and ACTION_VIEW intents that open a map or
 * navigation app once its package is confirmed installed. The only instance state is the
 * application context and app data set in the constructor.
 */
package com.pelvera.android.script.runtimeobjects;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Is a callable Rhino function object and an IRuntimeObject at once, so the same methods are
 * reachable as script properties and through Invoke by name.
 */
@ScriptAllowed
public class GpsTools extends BaseFunction implements IRuntimeObject {
  /**
   * Package names double as the switch labels in doApplicationInstalledCheck, which picks a
   * friendlier error message when one of these apps is missing.
   */
  private static final String PACKAGE_NAME_GOOGLE_MAPS = "com.google.android.apps.maps";
  private static final String PACKAGE_NAME_OSMAND = "net.osmand";
  private static final String PACKAGE_NAME_OSMAND_PLUS = "net.osmand.plus";

  /**
   * Built once when the class loads. Keys are lower-cased with Locale.US so GetTypeInfo can match
   * script names in any letter case.
   */
  private final static Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
  private final static ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(GpsTools.class, ScriptAllowed.class);

  /**
   * Kept only so call() can pass it to the new instance it creates.
   */
  private final IXoneApp appData;
  /**
   * Holds the application context, never an Activity, so this object can outlive any screen. Work
   * that needs an Activity goes through getActivity().
   */
  private final Context context;

  public GpsTools(Context ctx, IXoneApp appData) {
    // Storing the application context means startActivity calls made on it need
    // FLAG_ACTIVITY_NEW_TASK, as launchMaps sets.
    this.context = ctx.getApplicationContext();
    this.appData = appData;

    // Must run after the fields are set, because each wrapper is bound to this instance and its
    // methods read context through getContext().
    addJavascriptFunctions();
  }

  @Override
  public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
    // Calling the function object from script returns a fresh GpsTools sharing the same context
    // and app data. The script arguments are ignored.
    return new GpsTools(getContext(), appData);
  }

  /**
   * Each entry gives a function name, its kind and named parameters for the Invoke-style runtime.
   * The parameter type codes are passed through as given.
   */
  private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
    Hashtable<String, IRuntimeTypeInfo> lst = new Hashtable<>();
    XoneVBSTypeInfoHolder oTypeInfoHolder;

    oTypeInfoHolder = new XoneVBSTypeInfoHolder("StartGPS", RuntimeTypeInfoType.RTTI_FUNCTION);
    lst.put(oTypeInfoHolder.getName().toLowerCase(Locale.US), oTypeInfoHolder);

    oTypeInfoHolder = new XoneVBSTypeInfoHolder("StopGPS", RuntimeTypeInfoType.RTTI_FUNCTION);
    lst.put(oTypeInfoHolder.getName().toLowerCase(Locale.US), oTypeInfoHolder);

    oTypeInfoHolder = new XoneVBSTypeInfoHolder("DistanceBetweenCoordinates", RuntimeTypeInfoType.RTTI_FUNCTION);
    oTypeInfoHolder.AddParam("sourcelatitude", 5, false);
    oTypeInfoHolder.AddParam("sourcelongitude", 5, false);
    oTypeInfoHolder.AddParam("destinationlatitude", 5, false);
    oTypeInfoHolder.AddParam("destinationlongitude", 5, false);
    lst.put(oTypeInfoHolder.getName().toLowerCase(Locale.US), oTypeInfoHolder);

    oTypeInfoHolder = new XoneVBSTypeInfoHolder("BearingBetweenCoordinates", RuntimeTypeInfoType.RTTI_FUNCTION);
    oTypeInfoHolder.AddParam("sourcelatitude", 5, false);
    oTypeInfoHolder.AddParam("sourcelongitude", 5, false);
    oTypeInfoHolder.AddParam("destinationlatitude", 5, false);
    oTypeInfoHolder.AddParam("destinationlongitude", 5, false);
    lst.put(oTypeInfoHolder.getName().toLowerCase(Locale.US), oTypeInfoHolder);

    oTypeInfoHolder = new XoneVBSTypeInfoHolder("GetArea", RuntimeTypeInfoType.RTTI_FUNCTION);
    // GetArea and GetLength each take a single array of points, which the matching methods read
    // with the keys lat and long.
    oTypeInfoHolder.AddParam("locationsArray", 8, false);
    lst.put(oTypeInfoHolder.getName().toLowerCase(Locale.US), oTypeInfoHolder);
 
    oTypeInfoHolder = new XoneVBSTypeInfoHolder("GetLength", RuntimeTypeInfoType.RTTI_FUNCTION);
    oTypeInfoHolder.AddParam("locationsArray", 8, false);
    lst.put(oTypeInfoHolder.getName().toLowerCase(Locale.US), oTypeInfoHolder);

    oTypeInfoHolder = new XoneVBSTypeInfoHolder("Encode", RuntimeTypeInfoType.RTTI_FUNCTION);
    oTypeInfoHolder.AddParam("object", 8, false);
    lst.put(oTypeInfoHolder.getName().toLowerCase(Locale.US), oTypeInfoHolder);

    oTypeInfoHolder = new XoneVBSTypeInfoHolder("CalculateEncodeBounds", RuntimeTypeInfoType.RTTI_FUNCTION);
    oTypeInfoHolder.AddParam("object", 8, false);
    lst.put(oTypeInfoHolder.getName().toLowerCase(Locale.US), oTypeInfoHolder);

    oTypeInfoHolder = new XoneVBSTypeInfoHolder("DistanceToLine", RuntimeTypeInfoType.RTTI_FUNCTION);
    oTypeInfoHolder.AddParam("object", 8, false);
    lst.put(oTypeInfoHolder.getName().toLowerCase(Locale.US), oTypeInfoHolder);

    oTypeInfoHolder = new XoneVBSTypeInfoHolder("ComputeOffset", RuntimeTypeInfoType.RTTI_FUNCTION);
    oTypeInfoHolder.AddParam("object", 8, false);
    lst.put(oTypeInfoHolder.getName().toLowerCase(Locale.US), oTypeInfoHolder);

    oTypeInfoHolder = new XoneVBSTypeInfoHolder("Decode", RuntimeTypeInfoType.RTTI_FUNCTION);
    oTypeInfoHolder.AddParam("object", 8, false);
    lst.put(oTypeInfoHolder.getName().toLowerCase(Locale.US), oTypeInfoHolder);

    oTypeInfoHolder = new XoneVBSTypeInfoHolder("IsClosedPolygon", RuntimeTypeInfoType.RTTI_FUNCTION);
    oTypeInfoHolder.AddParam("object", 8, false);
    lst.put(oTypeInfoHolder.getName().toLowerCase(Locale.US), oTypeInfoHolder);

    oTypeInfoHolder = new XoneVBSTypeInfoHolder("IsLocationOnEdge", RuntimeTypeInfoType.RTTI_FUNCTION);
    oTypeInfoHolder.AddParam("object", 8, false);
    lst.put(oTypeInfoHolder.getName().toLowerCase(Locale.US), oTypeInfoHolder);

    oTypeInfoHolder = new XoneVBSTypeInfoHolder("IsLocationOnPath", RuntimeTypeInfoType.RTTI_FUNCTION);
    oTypeInfoHolder.AddParam("object", 8, false);
    lst.put(oTypeInfoHolder.getName().toLowerCase(Locale.US), oTypeInfoHolder);

    oTypeInfoHolder = new XoneVBSTypeInfoHolder("ContainsLocation", RuntimeTypeInfoType.RTTI_FUNCTION);
    oTypeInfoHolder.AddParam("object", 8, false);
    lst.put(oTypeInfoHolder.getName().toLowerCase(Locale.US), oTypeInfoHolder);

    oTypeInfoHolder = new XoneVBSTypeInfoHolder("GetAddressFromPosition", RuntimeTypeInfoType.RTTI_FUNCTION);
    oTypeInfoHolder.AddParam("object", 8, false);
    lst.put(oTypeInfoHolder.getName().toLowerCase(Locale.US), oTypeInfoHolder);

    oTypeInfoHolder = new XoneVBSTypeInfoHolder("GetPositionFromAddress", RuntimeTypeInfoType.RTTI_FUNCTION);
    // The only entry with a different parameter type code, matching that GetPositionFromAddress
    // reads a text address rather than an object.
    oTypeInfoHolder.AddParam("address", 1, false);
    lst.put(oTypeInfoHolder.getName().toLowerCase(Locale.US), oTypeInfoHolder);

    // Registered with no parameters, matching getLastKnownLocation(), which takes no arguments.
    oTypeInfoHolder = new XoneVBSTypeInfoHolder("GetLastKnownLocation", RuntimeTypeInfoType.RTTI_FUNCTION);
    lst.put(oTypeInfoHolder.getName().toLowerCase(Locale.US), oTypeInfoHolder);

    oTypeInfoHolder = new XoneVBSTypeInfoHolder("LaunchMaps", RuntimeTypeInfoType.RTTI_FUNCTION);
    oTypeInfoHolder.AddParam("object", 8, false);
    lst.put(oTypeInfoHolder.getName().toLowerCase(Locale.US), oTypeInfoHolder);

    return lst;
  }

  /**
   * Registers every script-allowed method as a JavaScript property named after the Java method, so
   * scripts call startGps, distanceBetweenCoordinates and so on directly on this object.
   */
  private void addJavascriptFunctions() {
    // With no annotated methods there is nothing to wrap, and the object exposes only the Invoke
    // path.
    if (lstScriptAllowedMethods.size() <= 0)
      return;

    // The loop puts properties on this same object, so each instance carries its own set of
    // wrappers.
    final ScriptableObject oFunctionWrapper = this;

    for (final Method oMethod : lstScriptAllowedMethods) {
      final String strMethodName = oMethod.getName();

      final BaseFunctionJavaMethodWrapper oBaseFunction =
          new BaseFunctionJavaMethodWrapper(this, oMethod);

      // We add inner javascript method to the resulting object
      ScriptableObject.putProperty(oFunctionWrapper, strMethodName, oBaseFunction);
    }
  }

  /**
   * Dispatches by lower-cased name, so StartGPS, startgps and startGps all reach the same method.
   * Any name without a case here falls through to the exception below.
   */
  @Override
  public Object Invoke(String strName, int nType, Object[] args)
      throws Exception {
    // Locale.US keeps the lower-casing stable on devices whose default locale changes letter
    // mapping, such as dotted and dotless i.
    final String strVBMethodName = strName.toLowerCase(Locale.US);
    switch (strVBMethodName) {
      case "startgps":
        return startGps(args);
      case "stopgps":
        return stopGps();
      case "distancebetweencoordinates":
        return distanceBetweenCoordinates(args);
      case "bearingbetweencoordinates":
        return bearingBetweenCoordinates(args);
      case "getarea":
        return getArea(args);
      case "getlength":
        return getLength(args);
      case "encode":
        return encode(args);
      case "calculateencodebounds":
        return calculateEncodeBounds(args);
      case "calculatecenterbounds":
        return calculateCenterBounds(args);
      case "distancetoline":
        return distanceToLine(args);
      case "computeoffset":
        return computeOffset(args);
      case "decode":
        return decode(args);
      case "isclosedpolygon":
        return isClosedPolygon(args);
      case "islocationonedge":
        return isLocationOnEdge(args);
      case "islocationonpath":
        return isLocationOnPath(args);
      case "containslocation":
        return containsLocation(args);
      case "getaddressfromposition":
        return getAddressFromPosition(args);
      case "getpositionfromaddress":
        return getPositionFromAddress(args);
      case "getlastknownlocation":
        return getLastKnownLocation();
      case "launchmaps":
        return launchMaps(args);

      default:
        break;
    }

    throw new IllegalArgumentException(getName() + ": Function/method/property " + strName + " not implemented");
  }

  @Override
  public IRuntimeTypeInfo GetTypeInfo(String strName) {
    final String str = strName.toLowerCase(Locale.US);
    if (lstTypeInfoList.containsKey(str))
      return lstTypeInfoList.get(str);

    return null;
  }

  @Override
  public Object GetPropertyManager(String strName, Object[] args)
      throws XoneScriptException {
    return null;
  }

  @Override
  public String getDefaultMethod() {
    return null;
  }

  @Override
  public String getName() {
    return "GpsTools";
  }

  @Override
  public IRuntimeScope getScope() {
    return null;
  }

  //region Javascript functions
  @ScriptAllowed
  public boolean startGps(Object... args) throws Exception {
    final String string;
    final long interval;
    final int minDistance;

    // Calling with no arguments uses an empty string, a 30000 ms interval and a 0 minimum
    // distance. This path skips the parameter checks below.
    if ((args == null) || (args.length == 0)) {
      string="";
      interval=30000;
      minDistance=0;

      getApp().startGps(string, interval, minDistance);
      return true;
    }

    Utils.CheckNullParameters("StartGPS", args);
    Utils.CheckIncorrectParamCount("StartGPS", args, 3);
    string = StringUtils.SafeToString(args[0]);
    // With only one argument, the same 30000 ms and 0 defaults fill in the missing values. For
    // example, StartGPS("x", 5000) keeps a minimum distance of 0.
    interval = (args.length > 1) ? NumberUtils.SafeToLong(args[1]) : 30000;
    minDistance = (args.length > 2) ? NumberUtils.SafeToInt(args[2]) : 0;

    getApp().startGps(string, interval, minDistance);
    return true;
  }

  @ScriptAllowed
  public boolean stopGps(Object... args) {
    return getApp().stopGps();
  }

  /**
   * Returns the great-circle distance in meters. It accepts either two objects that carry latitude
   * and longitude, or four separate numbers.
   */
  @ScriptAllowed
  public static double distanceBetweenCoordinates(Object... args) {
    Utils.CheckNullParameters("DistanceBetweenCoordinates", args);
    Utils.CheckIncorrectParamRange("DistanceBetweenCoordinates", args, 1, 4);
    LatLng point1;
    LatLng point2;

    // The object form is chosen by looking only at the first argument. It then requires exactly
    // two arguments, both read by toLatLng(NativeObject), where missing keys become 0.
    if (args[0] instanceof NativeObject) {
      if (args.length!=2)
        throw new IllegalArgumentException("DistanceBetweenCoordinates" + "(): You must pass two coordinates");
      final NativeObject arrStart = (NativeObject) args[0];
      final NativeObject arrEnd = (NativeObject) args[1];

      point1 = toLatLng(arrStart);
      point2 = toLatLng(arrEnd);

      // toLatLng returns null only for a null object, so this check guards the conversion rather
      // than missing keys.
      if (point1 == null)
        throw new IllegalArgumentException("DistanceBetweenCoordinates" + "(): Cannot obtain start location");

      if (point2 == null)
        throw new IllegalArgumentException("DistanceBetweenCoordinates" + "(): Cannot obtain end location");

    } else {
      // The numeric form converts each value with SafeToDouble. For example, (40.0, -3.0, 41.0,
      // -3.0) gives about 111 km, one degree of latitude.
      final double startLat = NumberUtils.SafeToDouble(args[0]);
      final double startLng = NumberUtils.SafeToDouble(args[1]);
      final double endLat = NumberUtils.SafeToDouble(args[2]);
      final double endLng = NumberUtils.SafeToDouble(args[3]);

      point1 = new LatLng(startLat, startLng);
      point2 = new LatLng(endLat, endLng);
    }

    return SphericalUtil.computeDistanceBetween(point1, point2);
  }

  /**
   * Returns the initial heading in degrees clockwise from north, in the range -180 to 180, from
   * the start point toward the end point. For example, due east gives 90.
   */
  @ScriptAllowed
  public static double bearingBetweenCoordinates(Object... args) {
    Utils.CheckNullParameters("BearingBetweenCoordinates", args);
    Utils.CheckIncorrectParamCount("BearingBetweenCoordinates", args, 4);

    final double startLat = NumberUtils.SafeToDouble(args[0]);
    final double startLng = NumberUtils.SafeToDouble(args[1]);
    final double endLat = NumberUtils.SafeToDouble(args[2]);
    final double endLng = NumberUtils.SafeToDouble(args[3]);

    return SphericalUtil.computeHeading(new LatLng(startLat, startLng), new LatLng(endLat, endLng));
  }

  /**
   * Returns the area in square meters of the closed shape formed by the points. Each array element
   * must be an object with lat and long keys, unlike most other methods here, which use latitude
   * and longitude.
   */
  @ScriptAllowed
  public static double getArea(Object... args) {
    Utils.CheckNullParameters("GetArea", args);
    Utils.CheckIncorrectParamCount("GetArea", args, 1);

    // This cast assumes the argument is a script array. Any other type throws ClassCastException
    // here before the empty check runs.
    final NativeArray oArray = (NativeArray)args[0];
    final int nLength = oArray.size();
    if (nLength <= 0)
      throw new IllegalArgumentException("GetArea" + "(): Empty latitude/longitude array");

    double dLatitude;
    double dLongitude;
    final ArrayList<LatLng> lstLatLng = new ArrayList<>();
    for (int nCounter=0; nCounter<nLength; nCounter++) {
      final NativeObject oObject = (NativeObject)oArray.get(nCounter);

      // A value of -1 marks a missing key. A point whose real latitude or longitude is exactly -1
      // is therefore rejected as empty too.
      dLatitude = RhinoUtils.SafeGetDouble(oObject, "lat", -1);
      dLongitude = RhinoUtils.SafeGetDouble(oObject, "long", -1);

      if (dLatitude == -1)
        throw new IllegalArgumentException("GetArea" + "(): Empty latitude in array position " + nCounter);

      if (dLongitude == -1)
        throw new IllegalArgumentException("GetArea" + "(): Empty longitude in array position " + nCounter);

      lstLatLng.add(new LatLng(dLatitude, dLongitude));
    }

    // SphericalUtil closes the ring itself, so the first point does not need to be repeated at the
    // end.
    return SphericalUtil.computeArea(lstLatLng);
  }

  /**
   * Returns the total length in meters along consecutive points. It reads the same lat and long
   * object format as getArea, and the path is not closed.
   */
  @ScriptAllowed
  public static double getLength(Object... args) {
    Utils.CheckNullParameters("GetLength", args);
    Utils.CheckIncorrectParamCount("GetLength", args, 1);

    final NativeArray oArray = (NativeArray)args[0];
    final int nLength = oArray.size();
    if (nLength <= 0)
      throw new IllegalArgumentException("GetLength" + "(): Empty latitude/longitude array");

    double dLatitude;
    double dLongitude;
    final ArrayList<LatLng> lstLatLng = new ArrayList<>();
    for (int nCounter=0; nCounter<nLength; nCounter++) {
      final NativeObject oObject = (NativeObject)oArray.get(nCounter);

      dLatitude = RhinoUtils.SafeGetDouble(oObject, "lat", -1);
      dLongitude = RhinoUtils.SafeGetDouble(oObject, "long", -1);

      if (dLatitude == -1)
        throw new IllegalArgumentException("GetLength" + "(): Empty latitude in array position " + nCounter);

      if (dLongitude == -1)
        throw new IllegalArgumentException("GetLength" + "(): Empty longitude in array position " + nCounter);

      lstLatLng.add(new LatLng(dLatitude, dLongitude));
    }

    return SphericalUtil.computeLength(lstLatLng);
  }

  /**
   * Turns an array of "lat,lng" strings into an encoded polyline string. A non-array argument
   * returns an empty string instead of failing.
   */
  @ScriptAllowed
  public String encode(Object... args) {
    Utils.CheckNullParameters("Encode", args);
    Utils.CheckIncorrectParamCount("Encode", args, 1);

    if (args[0] instanceof NativeArray)
      return internalEncode(((NativeArray)args[0]));

    return "";
  }

  /**
   * Decodes each array element as an encoded polyline and returns the box that covers every
   * decoded point. NE and SW are given as "lat,lng" strings.
   */
  @ScriptAllowed
  public NativeObject calculateEncodeBounds(Object... args) {
    Utils.CheckNullParameters("CalculateEncodeBounds", args);
    Utils.CheckIncorrectParamCount("CalculateEncodeBounds", args, 1);

    if (args[0] instanceof NativeArray) {
      // convertObjectArray turns the script array into a String array, so each element is treated
      // as one encoded polyline, and their points are combined into one box.
      final LatLngBounds  oBounds = internalCalculateEncodeBounds(StringUtils.convertObjectArray(((NativeArray)args[0]).toArray()));

      final NativeObject arrResult = new NativeObject();
      ScriptableObject.putProperty(arrResult, "NE", toString(oBounds.northeast));
      ScriptableObject.putProperty(arrResult, "SW", toString(oBounds.southwest));

      return arrResult;
    }

    // A non-array argument gives null rather than an exception.
    return null;
  }

  /**
   * Uses the same bounds as calculateEncodeBounds but returns only the box center as numeric
   * latitude and longitude properties.
   */
  @ScriptAllowed
  public NativeObject calculateCenterBounds(Object... args) {
    Utils.CheckNullParameters("calculateCenterBounds", args);
    Utils.CheckIncorrectParamCount("calculateCenterBounds", args, 1);

    if (args[0] instanceof NativeArray) {
      // getCenter takes the midpoint of the box, which is not the average of the points. A single
      // far point shifts the center by half its offset.
      final LatLng oBounds = internalCalculateEncodeBounds(StringUtils.convertObjectArray(((NativeArray)args[0]).toArray())).getCenter();

      final NativeObject oResult = new NativeObject();

      ScriptableObject.putProperty(oResult, "latitude", oBounds.latitude);
      ScriptableObject.putProperty(oResult, "longitude", oBounds.longitude);

      return oResult;
    }

    return null;
  }

  /**
   * Takes one array that holds exactly two locations in any form toLatLng accepts, and returns the
   * distance between them in meters.
   */
  @ScriptAllowed
  public static double distanceTo(Object... args) {
    Utils.CheckNullParameters("DistanceTo", args);
    Utils.CheckIncorrectParamCount("DistanceTo", args, 1);

    if (args[0] instanceof NativeArray) {
      final NativeArray oArray = (NativeArray)args[0];
      final int nArrSize = oArray.size();

      if (nArrSize != 2)
        throw new IllegalArgumentException("DistanceTo(): Invalid coordinate array size " + nArrSize);

      // toLatLng throws for unsupported element types. It returns null for null elements or for
      // strings that are not exactly two comma-separated parts.
      final LatLng point1 = toLatLng(oArray.get(0));
      final LatLng point2 = toLatLng(oArray.get(1));

      if (point1 == null) {
        throw new IllegalArgumentException("DistanceTo" + "(): Cannot obtain start location");
      }

      if (point2 == null) {
        throw new IllegalArgumentException("DistanceTo" + "(): Cannot obtain end location");
      }

      return SphericalUtil.computeDistanceBetween(point1, point2);
    }

    // A null first argument reaches this message only if CheckNullParameters let it through. Every
    // other non-array type is reported by its class name.
    if (args[0] == null)
      throw new IllegalArgumentException("DistanceTo" + "(): Empty location array argument");

    throw new IllegalArgumentException("DistanceTo(): Unknown argument of type " + args[0].getClass().getSimpleName());
  }

  /**
   * Returns the distance in meters from a point to the segment between two endpoints. Each of the
   * three locations may use any form safeGetLocation accepts.
   */
  @ScriptAllowed
  public double distanceToLine(Object... args) {
    Utils.CheckNullParameters("DistanceToLine", args);
    Utils.CheckIncorrectParamCount("DistanceToLine", args, 3);

    final LatLng point = safeGetLocation(args[0]);
    final LatLng lineStart = safeGetLocation(args[1]);
    final LatLng lineEnd = safeGetLocation(args[2]);

    // safeGetLocation gives null both for unsupported types and for the exact point (0,0). These
    // checks turn either case into a named argument error.
    if (point == null)
      throw new IllegalArgumentException("DistanceToLine" + "(): Empty location argument");

    if (lineStart == null)
      throw new IllegalArgumentException("DistanceToLine" + "(): Empty start argument");

    if (lineEnd == null)
      throw new IllegalArgumentException("DistanceToLine" + "(): Empty end argument");

    return PolyUtil.distanceToLine(point, lineStart, lineEnd);
  }

  /**
   * Moves a point by a distance in meters along a heading in degrees clockwise from north, and
   * returns the result as "lat,lng". For example, heading 90 with 1000 moves about 1 km east.
   */
  @ScriptAllowed
  public String computeOffset(Object... args) {
    Utils.CheckNullParameters("ComputeOffset", args);
    Utils.CheckIncorrectParamCount("ComputeOffset", args, 3);

    final LatLng point = safeGetLocation(args[0]);
    // Values that cannot be converted become 0, which returns the original point unchanged.
    final double distance = NumberUtils.SafeToDouble(args[1], 0);
    final double heading = NumberUtils.SafeToDouble(args[2], 0);

    if (point == null)
      throw new IllegalArgumentException("ComputeOffset" + "(): Empty location argument");

    return toString(SphericalUtil.computeOffset(point, distance, heading));
  }

  /**
   * Decodes an encoded polyline string into a script array whose elements are LatLng Java objects,
   * not plain JavaScript objects.
   */
  @ScriptAllowed
  public NativeArray decode(Object... args) {
    Utils.CheckNullParameters("Decode", args);
    Utils.CheckIncorrectParamCount("Decode", args, 1);

    final String polyline = StringUtils.SafeToString(args[0]);
    if (TextUtils.isEmpty(polyline))
      throw new IllegalArgumentException("Decode" + "(): Empty polyline argument");

    return new NativeArray(PolyUtil.decode(polyline).toArray(new LatLng[0]));
  }

  @ScriptAllowed
  public boolean isClosedPolygon(Object... args) {
    Utils.CheckNullParameters("IsClosedPolygon", args);
    Utils.CheckIncorrectParamCount("IsClosedPolygon", args, 1);

    // safeGetPolygon accepts an array of points, a space-separated list of "lat,lng" pairs or an
    // encoded polyline. It returns null only for other types or an empty array.
    final List<LatLng> lstLatLng = safeGetPolygon(args[0]);

    if (lstLatLng == null)
      throw new IllegalArgumentException("IsClosedPolygon" + "(): Empty polyline argument");

    // True when the first and last points are equal.
    return PolyUtil.isClosedPolygon(lstLatLng);
  }

  /**
   * Tests whether a point lies within a tolerance, in meters, of any edge of the polygon,
   * including the edge that joins the last point back to the first.
   */
  @ScriptAllowed
  public boolean isLocationOnEdge(Object... args) {
    Utils.CheckNullParameters("IsLocationOnEdge", args);
    Utils.CheckIncorrectParamRange("IsLocationOnEdge", args, 2, 4);

    final LatLng point = safeGetLocation(args[0]);
    // Missing or unreadable inputs give false instead of throwing, unlike the argument errors in
    // the distance methods.
    if (point == null)
      return false;

    final List<LatLng> polygon = safeGetPolygon(args[1]);
    if (polygon == null)
      return false;

    // The optional third argument goes through its text form, so script values such as true or
    // "true" are both parsed. Anything unparseable counts as false.
    final boolean geodesic = (args.length >= 3) && StringUtils.ParseBoolValue(StringUtils.SafeToString(args[2]), false);
    // The tolerance defaults to 0.1 meters when it is not given or cannot be converted.
    final double tolerance = (args.length >= 4) ? NumberUtils.SafeToDouble(args[3], 0.1) : 0.1;

    return PolyUtil.isLocationOnEdge(point, polygon, geodesic, tolerance);
  }

  /**
   * Same rules as isLocationOnEdge, but the points are treated as an open path, so the last point
   * is not joined back to the first.
   */
  @ScriptAllowed
  public boolean isLocationOnPath(Object... args) {
    Utils.CheckNullParameters("IsLocationOnPath", args);
    Utils.CheckIncorrectParamRange("IsLocationOnPath", args, 2, 4);

    final LatLng point = safeGetLocation(args[0]);
    if (point == null)
      return false;

    final List<LatLng> polyline = safeGetPolygon(args[1]);
    if (polyline == null)
      return false;

    final boolean geodesic = (args.length >= 3) && StringUtils.ParseBoolValue(StringUtils.SafeToString(args[2]), false);
    final double tolerance = (args.length >= 4) ? NumberUtils.SafeToDouble(args[3], 0.1) : 0.1;

    return PolyUtil.isLocationOnPath(point, polyline, geodesic, tolerance);
  }

  /**
   * Tests whether a point is inside the polygon. The optional third argument selects geodesic
   * edges instead of straight rhumb-line edges.
   */
  @ScriptAllowed
  public boolean containsLocation(Object... args) {
    Utils.CheckNullParameters("ContainsLocation", args);
    Utils.CheckIncorrectParamRange("ContainsLocation", args, 2, 3);

    final LatLng point = safeGetLocation(args[0]);
    if (point == null)
      return false;

    final List<LatLng> polygon = safeGetPolygon(args[1]);
    if (polygon == null)
      return false;

    final boolean geodesic = (args.length >= 3) && StringUtils.ParseBoolValue(StringUtils.SafeToString(args[2]), false);

    return PolyUtil.containsLocation(point, polygon, geodesic);
  }

  /**
   * Reverse-geocodes a location and maps the first matching Address into a script object. Each
   * failure path returns an empty object rather than null.
   */
  @ScriptAllowed
  public NativeObject getAddressFromPosition(Object... args) {
    Utils.CheckNullParameters("GetAddressFromPosition", args);
    Utils.CheckIncorrectParamCount("GetAddressFromPosition", args, 1);

    final LatLng arrPosition = safeGetLocation(args[0]);
    if (arrPosition == null)
      return new NativeObject();

    // getAddressWithGeocoder returns null when no geocoder is present, on I/O errors and when
    // nothing is found, so only a non-empty array gets past these checks.
    final Address[] arrAddress = getAddressWithGeocoder(getContext(), arrPosition.latitude, arrPosition.longitude);
    if (arrAddress == null)
      return new NativeObject();

    if (arrAddress.length <= 0)
      return new NativeObject();

    final Address oAddress = arrAddress[0];
    final NativeObject oResult = new NativeObject();

    // Fields the Address leaves unset are written as empty strings, so scripts can read every key
    // without checking for undefined.
    RhinoUtils.SafePutString(oResult, "locality", oAddress.getLocality(), "");
    RhinoUtils.SafePutString(oResult, "subLocality", oAddress.getSubLocality(), "");
    RhinoUtils.SafePutString(oResult, "adminArea", oAddress.getAdminArea(), "");
    RhinoUtils.SafePutString(oResult, "subAdminArea", oAddress.getSubAdminArea(), "");
    RhinoUtils.SafePutString(oResult, "features", oAddress.getFeatureName(), "");
    RhinoUtils.SafePutString(oResult, "country", oAddress.getCountryName(), "");
    RhinoUtils.SafePutString(oResult, "countryCode", oAddress.getCountryCode(), "");
    RhinoUtils.SafePutString(oResult, "full", oAddress.toString(), "");
    RhinoUtils.SafePutString(oResult, "street", oAddress.getThoroughfare(), "");
    RhinoUtils.SafePutString(oResult, "number", oAddress.getSubThoroughfare(), "");
    // Combines all address lines into one value separated by newlines. See readAddressLines.
    RhinoUtils.SafePutString(oResult, "address", readAddressLines(oAddress), "");
    RhinoUtils.SafePutString(oResult, "postal", oAddress.getPostalCode(), "");

    final Bundle oBundle = oAddress.getExtras();
    // The extras key is added only when the Address carries a Bundle, so scripts should test for
    // it before use.
    if (oBundle != null)
        RhinoUtils.SafePutObject(oResult, "extras", new ScriptBundleWrapper(oBundle));

    return oResult;
  }

  /**
   * Forward-geocodes an address text and returns its first match as latitude and longitude. It
   * returns null for empty input or when nothing is found.
   */
  @ScriptAllowed
  public NativeObject getPositionFromAddress(Object... args) {
    Utils.CheckNullParameters("GetPositionFromAddress", args);
    Utils.CheckIncorrectParamCount("GetPositionFromAddress", args, 1);

    final String address = StringUtils.SafeToString(args[0], null);
    if (TextUtils.isEmpty(address))
      return null;

    final LatLng oLocation = getLocationWithGeocoder(getContext(), address);
    if (oLocation == null)
      return null;

    final NativeObject oResult = new NativeObject();
    RhinoUtils.SafePutDouble(oResult, "latitude", oLocation.latitude);
    RhinoUtils.SafePutDouble(oResult, "longitude", oLocation.longitude);

    return oResult;
  }

  /**
   * Returns the most recent location held by the passive provider, without starting any location
   * updates.
   */
  @ScriptAllowed
  public NativeObject getLastKnownLocation() {
    // Without fine location permission, the result is the zero-filled object rather than an error,
    // so callers cannot tell a denial apart from no fix by shape alone.
    if (!PermissionManager.isPermissionGrantedFullCheck(getContext(), Manifest.permission.ACCESS_FINE_LOCATION))
      return getEmptyLocationObject();

    final LocationManager oManager = getLocationManager();

    @SuppressLint("MissingPermission")
    final Location oLocation = oManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

    if (oLocation == null)
      return getEmptyLocationObject();

    final NativeObject oResult = new NativeObject();
    RhinoUtils.SafePutDouble(oResult, "latitude", oLocation.getLatitude());
    RhinoUtils.SafePutDouble(oResult, "longitude", oLocation.getLongitude());
    RhinoUtils.SafePutDouble(oResult, "accuracy", oLocation.getAccuracy());
    RhinoUtils.SafePutDouble(oResult, "altitude", oLocation.getAltitude());
    RhinoUtils.SafePutDouble(oResult, "bearing", oLocation.getBearing());
    RhinoUtils.SafePutDouble(oResult, "speed", oLocation.getSpeed());
    // Location time is in milliseconds since the epoch and is converted to a JavaScript Date.
    RhinoUtils.SafePutObject(oResult, "time", TypeConverter.toJavascriptDate(oLocation.getTime()));

    return oResult;
  }

  /**
   * Opens a map app at a position through a geo: URI. The type option names a known app or, for
   * any other value, a package name, and the call returns this object so calls can be chained.
   */
  @ScriptAllowed
  public GpsTools launchMaps(Object... args) {
    Utils.CheckNullParameters("LaunchMaps", args);
    Utils.CheckIncorrectParamCount("LaunchMaps", args, 1);

    // The single argument must be a script object. Other types throw ClassCastException during the
    // cast.
    final NativeObject oOptions = (NativeObject)args[0];
    final String strType=RhinoUtils.SafeGetString(oOptions, "type", "google_maps");
    final double dLatitude=RhinoUtils.SafeGetDouble(oOptions, "latitude", 0);
    final double dLongitude=RhinoUtils.SafeGetDouble(oOptions, "longitude", 0);
    final String strQuery=RhinoUtils.SafeGetString(oOptions, "query", null);

    // Only an explicitly empty type fails here. A missing type key has already been replaced by
    // google_maps.
    if (TextUtils.isEmpty(strType))
      throw new IllegalArgumentException("LaunchMaps" + "(): Type argument cannot be empty");

    final Intent oIntent = new Intent(Intent.ACTION_VIEW);

    switch (strType) {
      case "osmand":
        // Each case first confirms the package is installed, so a missing app raises a named error
        // instead of an unresolved intent.
        doApplicationInstalledCheck("LaunchMaps", PACKAGE_NAME_OSMAND);

        oIntent.setPackage(PACKAGE_NAME_OSMAND);
        break;
      case "osmand_plus":
        doApplicationInstalledCheck("LaunchMaps", PACKAGE_NAME_OSMAND_PLUS);

        oIntent.setPackage(PACKAGE_NAME_OSMAND_PLUS);
        break;
      case "google_maps":
      case "googlemaps":
        doApplicationInstalledCheck("LaunchMaps", PACKAGE_NAME_GOOGLE_MAPS);

        oIntent.setPackage(PACKAGE_NAME_GOOGLE_MAPS);
        break;

      default:
        doApplicationInstalledCheck("LaunchMaps", strType);

        // Any other type is treated as the package name of a map application
        oIntent.setPackage(strType);
        break;
    }

    // Builds geo:lat,lng?q=..., where the q part is either the encoded search text or the same
    // coordinates again, which asks the app to drop a marker there.
    final StringBuilder sbBuilder = new StringBuilder();

    if (!TextUtils.isEmpty(strQuery)) {
      sbBuilder.append("geo:");
      sbBuilder.append(dLatitude);
      sbBuilder.append(",");
      sbBuilder.append(dLongitude);
      sbBuilder.append("?q=");
      // Uri.encode escapes reserved characters. For example, "cafe bar" becomes cafe%20bar, so
      // spaces and ampersands cannot break the query.
      sbBuilder.append(Uri.encode(strQuery));
    } else {
      sbBuilder.append("geo:");
      sbBuilder.append(dLatitude);
      sbBuilder.append(",");
      sbBuilder.append(dLongitude);
      // Example with latitude 40.4, longitude -3.7 and no query: geo:40.4,-3.7?q=40.4,-3.7.
      // Missing coordinates give geo:0.0,0.0?q=0.0,0.0.
      sbBuilder.append("?q=");
      sbBuilder.append(dLatitude);
      sbBuilder.append(",");
      sbBuilder.append(dLongitude);
    }

    oIntent.setData(Uri.parse(sbBuilder.toString()));
    // Needed because the activity is started from the application context, which has no task of
    // its own.
    oIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(oIntent);
    return this;
  }

  /**
   * Fallback returned by getLastKnownLocation: all numeric fields are 0 and time is the current
   * moment, so it has the same keys as a real fix.
   */
  private static NativeObject getEmptyLocationObject() {
    final NativeObject oResult = new NativeObject();

    RhinoUtils.SafePutDouble(oResult, "latitude", 0);
    RhinoUtils.SafePutDouble(oResult, "longitude", 0);
    RhinoUtils.SafePutDouble(oResult, "accuracy", 0);
    RhinoUtils.SafePutDouble(oResult, "altitude", 0);
    RhinoUtils.SafePutDouble(oResult, "bearing", 0);
    RhinoUtils.SafePutDouble(oResult, "speed", 0);

    RhinoUtils.SafePutObject(oResult, "time", TypeConverter.toJavascript(new Date()));
    return oResult;
  }

  //endregion

  //region Utilities
  private static void addToLatLngBounds(LatLngBounds.Builder oBuilder, List<LatLng> lstLatLng) {
    for (LatLng iterator : lstLatLng)
      oBuilder.include(iterator);
  }

  /**
   * Formats a point as latitude and longitude joined by a comma with no space, the same shape the
   * string parsers here read back.
   */
  private static String toString(LatLng point) {
    return point.latitude + "," + point.longitude;
  }

  /**
   * Converts each array element with toLatLng. An element that converts to null is added as null
   * rather than skipped, and a null array gives an empty list.
   */
  public static ArrayList<LatLng> toLatLngList(NativeArray oArray) {
    final ArrayList<LatLng> lstLatLng = new ArrayList<>();

    if (oArray == null)
      return lstLatLng;

    final int nArrayLength = oArray.size();
    for (int nCounter=0; nCounter<nArrayLength; nCounter++)
      lstLatLng.add(toLatLng(oArray.get(nCounter)));

    return lstLatLng;
  }

  /**
   * Builds the box covering all points in the array. Unlike toLatLngList, a point that cannot be
   * read throws here.
   */
  public static LatLngBounds toLatLngBounds(NativeArray oArray) {
    final LatLngBounds.Builder oBuilder = new LatLngBounds.Builder();

    if (oArray == null)
      return oBuilder.build();

    final int nArrayLength = oArray.size();
    LatLng point;

    for (int nCounter=0; nCounter<nArrayLength; nCounter++) {
      point = toLatLng(oArray.get(nCounter));
      if (point==null)
        throw new IllegalArgumentException("Cannot obtain location");

      oBuilder.include(point);
    }

    return oBuilder.build();
  }

  /**
   * Accepts a mix of script objects and "lat,lng" strings. Strings with fewer than two parts are
   * skipped, and objects without coordinates count as (0,0).
   */
  private static LatLngBounds toLatLngBounds(Object[] args) {
    final LatLngBounds.Builder oBuilder = new LatLngBounds.Builder();

    for (Object iterator : args) {
      if (iterator instanceof NativeObject) {
        oBuilder.include(getLocationFromNativeObject((NativeObject)iterator));
      } else {
        final String[] arrPoints = TextUtils.split(iterator.toString(), ",");

        if (arrPoints.length >= 2)
          oBuilder.include(new LatLng(Double.parseDouble(arrPoints[0]), Double.parseDouble(arrPoints[1])));
      }
    }

    return oBuilder.build();
  }

  /**
   * Routes the value to the overload for its runtime type. Null gives null, and unsupported types
   * throw instead of returning null.
   */
  public static LatLng toLatLng(final Object obj) {
    if (obj == null)
      return null;

    if (obj instanceof NativeObject)
      return toLatLng((NativeObject)obj);

    if (obj instanceof NativeArray)
      return toLatLng((NativeArray)obj);

    if (obj instanceof CharSequence)
      return toLatLng((CharSequence)obj);

    throw new IllegalArgumentException("Unknown argument of type " + obj.getClass().getSimpleName());
  }

  public static LatLng toLatLng(final NativeObject oObject) {
    if (oObject == null)
      return null;

    // Missing or unconvertible keys become 0, so an empty object gives (0,0) rather than null.
    double dLat = RhinoUtils.SafeGetDouble( oObject, "latitude", 0);
    double dLong = RhinoUtils.SafeGetDouble( oObject, "longitude", 0);

    return new LatLng(dLat, dLong);
  }

  /**
   * Reads latitude and longitude as named properties of the array object, not elements 0 and 1.
   * Index-based arrays are handled by safeGetLocation instead.
   */
  public static LatLng toLatLng(final NativeArray oArray) {
    if (oArray == null)
      return null;

    final double dLat = NumberUtils.SafeToDouble(oArray.get("latitude"), 0);
    final double dLong = NumberUtils.SafeToDouble(oArray.get("longitude"), 0);

    return new LatLng(dLat, dLong);
  }

  /**
   * Parses "lat,lng" text. It needs exactly two comma-separated parts, and text such as "1,2,3"
   * gives null.
   */
  public static LatLng toLatLng(final CharSequence text) {
    if (TextUtils.isEmpty(text))
      return null;

    final String[] arrResult = text.toString().split(",");
    if (arrResult == null)
      return null;

    if (arrResult.length != 2)
      return null;

    final String strLat=arrResult[0].trim();
    final String strLng=arrResult[1].trim();

    // Surrounding spaces are trimmed, so "40.4, -3.7" parses. Non-numeric text throws
    // NumberFormatException.
    return new LatLng(Double.parseDouble(strLat), Double.parseDouble(strLng));
  }

  /**
   * Decodes each string as an encoded polyline and builds one box that covers the points of all of
   * them.
   */
  public static LatLngBounds internalCalculateEncodeBounds(String[] arrValues) {
    final LatLngBounds.Builder oBuilder = LatLngBounds.builder();
    for (String item : arrValues) {
      final List<LatLng> lstLatLng = PolyUtil.decode(item);
      addToLatLngBounds(oBuilder, lstLatLng);
    }

    return oBuilder.build();
  }

  /**
   * Treats the exact pair (0,0) as missing and returns null. Any other pair, including one zero
   * coordinate such as (0,-3.7), is kept.
   */
  private static LatLng internalSafeGetLocation(Object item1, Object item2) {
    double dLatitude = NumberUtils.SafeToDouble(item1, 0);
    double dLongitude = NumberUtils.SafeToDouble(item2, 0);
    if ((dLatitude == 0) && (dLongitude == 0))
      return null;

    return new LatLng(dLatitude, dLongitude);
  }

  /**
   * Tries latitude and longitude first, then the keys latitud and longitud. It returns null when
   * both attempts give (0,0).
   */
  public static LatLng internalSafeGetLocationFromNativeObject(NativeObject oObject) {
    double dLatitude = RhinoUtils.SafeGetDouble( oObject, "latitude", 0);
    double dLongitude = RhinoUtils.SafeGetDouble( oObject, "longitude", 0);
    if ((dLatitude == 0) && (dLongitude == 0)) {
      dLatitude = RhinoUtils.SafeGetDouble(oObject, "latitud", 0);
      dLongitude = RhinoUtils.SafeGetDouble(oObject, "longitud", 0);
      if ((dLatitude == 0) && (dLongitude == 0))
        return null;
    }

    return new LatLng(dLatitude, dLongitude);
  }

  /**
   * Same key fallback as internalSafeGetLocationFromNativeObject, but it never returns null: an
   * object with no coordinates becomes (0,0).
   */
  public static LatLng getLocationFromNativeObject(NativeObject oObject) {
    double dLatitude = RhinoUtils.SafeGetDouble( oObject, "latitude", 0);
    double dLongitude = RhinoUtils.SafeGetDouble( oObject, "longitude", 0);
    if ((dLatitude == 0) && (dLongitude == 0)) {
      dLatitude = RhinoUtils.SafeGetDouble(oObject, "latitud", 0);
      dLongitude = RhinoUtils.SafeGetDouble(oObject, "longitud", 0);
    }

    return new LatLng(dLatitude, dLongitude);
  }

  /**
   * Lenient single-location reader. It returns null for unsupported types, for arrays or strings
   * with fewer than two parts, and for (0,0).
   */
  public static LatLng safeGetLocation(Object object) {
    if (object instanceof LatLng) {
      return (LatLng) object;
    }

    if (object instanceof NativeObject) {
      return internalSafeGetLocationFromNativeObject((NativeObject)object);
    }

    if (object instanceof NativeArray) {
      final NativeArray arrLocation = (NativeArray)object;
      // Array locations are taken by position, element 0 as latitude and element 1 as longitude.
      // Any extra elements are ignored.
      if (arrLocation.getLength() < 2)
        return null;

      return internalSafeGetLocation(arrLocation.get(0), arrLocation.get(1));
    }

    if (object instanceof CharSequence) {
      // For text, only the first two comma-separated parts are used, so "40.4,-3.7,100" gives
      // (40.4,-3.7).
      final String[] arrLocation = object.toString().split(",");
      if (arrLocation.length < 2)
        return null;

      return internalSafeGetLocation(arrLocation[0], arrLocation[1]);
    }

    return null;
  }

  /**
   * Looks at the first argument only. If it is an array, its elements are the points. Otherwise
   * every argument is treated as one point.
   */
  public static List<LatLng> safeGetLocationArray(Object... args) {
    if (args[0] instanceof NativeArray)
      return internalSafeGetFromNativeArrays(((NativeArray)args[0]));

    return internalSafeGetFromArrays(args);
  }

  /**
   * Same choice as safeGetLocationArray: a leading array supplies all the points, otherwise the
   * arguments themselves do.
   */
  public static LatLngBounds safeGetLatLngBounds(Object... args) {
    if (args[0] instanceof NativeArray)
      return toLatLngBounds(((NativeArray)args[0]));

    return toLatLngBounds(args);
  }

  /**
   * Objects are read with the latitude and longitude key fallback. Other elements are parsed from
   * their text as "lat,lng", and text with fewer than two parts is skipped.
   */
  private static ArrayList<LatLng> internalSafeGetFromNativeArrays(NativeArray arrPolyline) {
    final ArrayList<LatLng> lstLatLng = new ArrayList<>();
    LatLng oPoint;

    for (Object iterator : arrPolyline) {
      if (iterator instanceof NativeObject) {
        oPoint = internalSafeGetLocationFromNativeObject((NativeObject)iterator);

        lstLatLng.add(oPoint);
      } else {
        final String[] arrPoints = TextUtils.split(iterator.toString(), ",");

        if (arrPoints.length < 2)
          continue;

        lstLatLng.add(new LatLng(Double.parseDouble(arrPoints[0]), Double.parseDouble(arrPoints[1])));
      }
    }

    return lstLatLng;
  }

  /**
   * Same element rules as internalSafeGetFromNativeArrays, applied to a plain Java array of
   * arguments.
   */
  private static ArrayList<LatLng> internalSafeGetFromArrays(Object[] arrPolyline) {
    final ArrayList<LatLng> lstLatLng = new ArrayList<>();
    LatLng oPoint;

    for (Object iterator : arrPolyline) {
      if (iterator instanceof NativeObject) {
        oPoint = internalSafeGetLocationFromNativeObject((NativeObject)iterator);

        lstLatLng.add(oPoint);
      } else {
        final String[] arrPoints = TextUtils.split(iterator.toString(), ",");

        if (arrPoints.length < 2)
          continue;

        lstLatLng.add(new LatLng(Double.parseDouble(arrPoints[0]), Double.parseDouble(arrPoints[1])));
      }
    }

    return lstLatLng;
  }

  /**
   * Splits the text on single spaces into "lat,lng" pairs. For example, "1,2 3,4" gives two
   * points, and a part without a comma is skipped.
   */
  private static ArrayList<LatLng> internalSafeGetFromString(String text) {
    final ArrayList<LatLng> lstLatLng = new ArrayList<>();
    final String[] arrPolyline = text.split(" ");
    for (String iterator : arrPolyline) {
      final String[] arrPoints = TextUtils.split(iterator, ",");

      if (arrPoints.length < 2)
        continue;

      lstLatLng.add(new LatLng(Double.parseDouble(arrPoints[0]), Double.parseDouble(arrPoints[1])));
    }

    return lstLatLng;
  }

  public static List<LatLng> safeGetPolygon(Object obj) {
    if (obj instanceof NativeArray) {
      final NativeArray arrPolyline = (NativeArray)obj;
      // An empty array gives null so that callers report a missing polygon rather than work on an
      // empty one.
      if (arrPolyline.getLength() < 1)
        return null;

      return internalSafeGetFromNativeArrays(arrPolyline);
    }

    if (obj instanceof CharSequence) {
      String text = obj.toString();

      // Space separated "lat,lng" pairs, otherwise an encoded polyline
      if (text.indexOf(" ") > 0)
        return internalSafeGetFromString(text);

      // Text without a space after its first character is decoded as an encoded polyline. Text
      // that starts with a space also lands here.
      return PolyUtil.decode(text);
    }

    return null;
  }

  /**
   * Parses each element's text as "lat,lng" and skips elements with fewer than two parts.
   * Non-numeric parts throw NumberFormatException.
   */
  private static String internalEncode(NativeArray oArray) {
    final ArrayList<LatLng> lstLatLng = new ArrayList<>();
    for (Object iterator : oArray) {
      final String[] arrValues = TextUtils.split(iterator.toString(), ",");

      if (arrValues.length < 2)
        continue;

      final double lat = Double.parseDouble(arrValues[0]);
      final double lng = Double.parseDouble(arrValues[1]);

      lstLatLng.add(new LatLng(lat, lng));
    }

    return PolyUtil.encode(lstLatLng);
  }

  /**
   * Joins every address line from index 0 through getMaxAddressLineIndex with newlines. When the
   * maximum index is -1, the loop does not run and the result is empty.
   */
  private String readAddressLines(Address oAddress) {
    final StringBuilder oResult = new StringBuilder();

    for (int nCounter=0; nCounter<=oAddress.getMaxAddressLineIndex(); nCounter++) {
      if (oResult.length() > 0)
        oResult.append("\n");

      oResult.append(oAddress.getAddressLine(nCounter));
    }

    return oResult.toString();
  }

  /**
   * Asks for up to five addresses near the coordinates. It returns null when no geocoder is
   * available, when nothing matches, or on an I/O failure.
   */
  public static Address[] getAddressWithGeocoder(Context ctx, double dLatitude, double dLongitude) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        if (!Geocoder.isPresent())
          return null;
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        final Geocoder oGeocoder = new Geocoder(ctx);
        // Geocoder.getFromLocation blocks while it queries its backend, so this call waits on the
        // network on the calling thread.
        final List<Address> lstAddresses = oGeocoder.getFromLocation(dLatitude, dLongitude, 5);
        if ((lstAddresses == null) || (lstAddresses.size() == 0))
          return null;

        return lstAddresses.toArray(new Address[0]);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Looks up the text and returns the first match's coordinates. It returns null when no geocoder
   * is available, when nothing matches, or on an I/O failure.
   */
  public static LatLng getLocationWithGeocoder(Context ctx, String strAddress) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        if (!Geocoder.isPresent())
          return null;
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        final Geocoder oGeocoder = new Geocoder(ctx);
        final List<Address> lstAddresses = oGeocoder.getFromLocationName(strAddress, 1);
        if ((lstAddresses == null) || (lstAddresses.size() == 0))
          return null;

        final Address oAddress = lstAddresses.get(0);
        return new LatLng(oAddress.getLatitude(), oAddress.getLongitude());
      }
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }

    return null;
  }

  /**
   * Starts turn-by-turn navigation in an external app selected by the source option. The source
   * internal starts nothing and only removes the source key from the script object.
   */
  @ScriptAllowed
  public void routeTo(Object... args) {
    Utils.CheckNullParameters("RouteTo", args);
    Utils.CheckIncorrectParamCount("RouteTo", args, 1);

    if (args[0] instanceof NativeObject) {
      final NativeObject oDataObject = (NativeObject)args[0];
      // Both a missing key and an empty string end up as internal, so navigation only starts when
      // a source is named.
      String source = RhinoUtils.SafeGetString(oDataObject, "source", "internal");

      if (TextUtils.isEmpty(source))
        source = "internal";

      switch (source) {
        case "osmand":
          doApplicationInstalledCheck("RouteTo", PACKAGE_NAME_OSMAND);
          launchRouteToIntent(oDataObject, PACKAGE_NAME_OSMAND);
          break;

        case "google_maps":
        // external is another name for Google Maps.
        case "external":
          doApplicationInstalledCheck("RouteTo", PACKAGE_NAME_GOOGLE_MAPS);
          launchRouteToIntent(oDataObject, PACKAGE_NAME_GOOGLE_MAPS);
          break;

        case "osmand_plus":
          doApplicationInstalledCheck("RouteTo", PACKAGE_NAME_OSMAND_PLUS);
          launchRouteToIntent(oDataObject, PACKAGE_NAME_OSMAND_PLUS);
          break;

        case "internal":
          oDataObject.remove("source");
          break;

        // Any other source value is used as the package name of the navigation app, after it is
        // confirmed installed.
        default:
          doApplicationInstalledCheck("RouteTo", source);
          launchRouteToIntent(oDataObject, source);
          break;
      }
    }
  }

  /**
   * Reads the destination and travel mode from the script object and passes them to the URI
   * builder. The address is used only when no coordinates are given.
   */
  private void launchRouteToIntent(NativeObject oDataObject, String strPackageName) {
    final double dDestinationLatitude = RhinoUtils.SafeGetDouble(oDataObject,"destinationLatitude", -1);
    final double dDestinationLongitude = RhinoUtils.SafeGetDouble(oDataObject,"destinationLongitude", -1);
    final String strAddress = RhinoUtils.SafeGetString(oDataObject, "address", null);
    String strMode = RhinoUtils.SafeGetString(oDataObject, "mode", "driving");
    LatLng destinationLatLng=null;

    // -1 marks a missing coordinate. If only one is given, the other stays -1 and is still used.
    // For example, destinationLatitude 40 alone gives (40,-1).
    if ((dDestinationLatitude != -1) || (dDestinationLongitude != -1))
      destinationLatLng = new LatLng(dDestinationLatitude, dDestinationLongitude);

    if (TextUtils.isEmpty(strMode))
      strMode = "d";                  //Default mode is driving
    else
      strMode = strMode.substring(0, 1);

    launchRouteToIntent(strAddress, destinationLatLng, strMode, strPackageName);
  }

  /**
   * Throws when the package is not installed, with a named message for the three known map apps
   * and a generic one for any other package.
   */
  private void doApplicationInstalledCheck(String strFunction, String strPackageName) {
    if (TextUtils.isEmpty(strFunction))
      throw new IllegalArgumentException("Empty function name argument");

    if (TextUtils.isEmpty(strPackageName))
      throw new IllegalArgumentException(strFunction + "(): Empty package name argument");

    final PackageManager oManager = getPackageManager();
    boolean blnAppInstalled = false;

    try {
      // getApplicationInfo throws NameNotFoundException for a package that is absent, so reaching
      // the next line means it is installed.
      oManager.getApplicationInfo(strPackageName, 0);
      blnAppInstalled = true;
    } catch (PackageManager.NameNotFoundException e) {
      // Not installed, reported below
    }

    if (!blnAppInstalled) {
      switch (strPackageName) {
        case PACKAGE_NAME_OSMAND:
          throw new IllegalArgumentException(strFunction + "(): OsmAnd is not installed on this device");
        case PACKAGE_NAME_OSMAND_PLUS:
          throw new IllegalArgumentException(strFunction + "(): OsmAnd+ is not installed on this device");
        case PACKAGE_NAME_GOOGLE_MAPS:
          throw new IllegalArgumentException(strFunction + "(): Google Maps is not installed on this device");
        default:
          throw new IllegalArgumentException(strFunction + "(): Map application " + strPackageName + " is not installed on this device");
      }
    }
  }

  /**
   * Builds google.navigation:q=<destination>&mode=<letter> and opens it in the given package.
   * Example: (40.4,-3.7) with mode d gives google.navigation:q=40.4,-3.7&mode=d.
   */
  private void launchRouteToIntent(String strAddress, LatLng destinationLatLng, String mode, String strPackageName) {
    final StringBuilder sbBuilder = new StringBuilder();

    sbBuilder.append("google.navigation:q=");

    //Obtain latitude and longitude first
    if (destinationLatLng != null) {
      sbBuilder.append(destinationLatLng.latitude);
      sbBuilder.append(",");
      sbBuilder.append(destinationLatLng.longitude);
    } else {
      // With neither coordinates nor an address there is no destination, and the method returns
      // without starting anything.
      if (TextUtils.isEmpty(strAddress))
        return;

      // The address is added as is, without URI encoding.
      sbBuilder.append(strAddress);
    }

    //Next optional travel mode
    if (!TextUtils.isEmpty(mode)) {
      sbBuilder.append("&mode=");
      sbBuilder.append(mode);
    }

    final Uri oAddress = Uri.parse(sbBuilder.toString());
    final Intent oIntent = new Intent(Intent.ACTION_VIEW, oAddress);
    oIntent.setPackage(strPackageName);
    final Activity oActivity = getActivity();
    // Navigation is started from a live Activity rather than the application context. With no
    // usable Activity, the request is dropped silently.
    if (oActivity == null)
      return;

    oActivity.startActivity(oIntent);
  }
  //endregion

  //region Javascript helper methods
  private Context getContext() {
    // context already holds the application context, so this returns the same object again.
    return context.getApplicationContext();
  }

  private IXoneAndroidApp getApp() {
    // The cast requires the host Application class to implement IXoneAndroidApp. Otherwise every
    // GPS call throws ClassCastException.
    return (IXoneAndroidApp) getContext();
  }

  private PackageManager getPackageManager() {
    return getContext().getPackageManager();
  }

  private LocationManager getLocationManager() {
    return getSystemService(Context.LOCATION_SERVICE);
  }

  /**
   * Unchecked generic cast: the caller's expected type must match the service that is returned, or
   * a ClassCastException occurs where the result is used.
   */
  @SuppressWarnings("unchecked")
  private <T> T getSystemService(String strServiceName) {
    if (TextUtils.isEmpty(strServiceName))
      throw new NullPointerException("Service name cannot be empty");

    final Object oService = getContext().getSystemService(strServiceName);
    // Throws instead of returning null, so getLocationManager callers never receive a null
    // manager.
    if (oService == null)
      throw new NullPointerException("Cannot obtain system service " + strServiceName);

    return (T) oService;
  }

  /**
   * Prefers the app's last edit view and falls back to its main entry. A destroyed screen gives
   * null instead of an Activity that can no longer start others.
   */
  private Activity getActivity() {
    final IXoneAndroidApp app = getApp();
    final IXoneActivity lastEditView = (IXoneActivity) app.getLastEditView();
    if (lastEditView != null) {
      // When the last edit view exists but is destroyed, null is returned right away without
      // trying the main entry.
      if (lastEditView.isDestroyedCompat())
        return null;

      return (Activity)lastEditView;
    }

    final IMainEntry oMainEntry = app.getMainEntry();
    if (oMainEntry == null)
      return null;

    if (oMainEntry.isDestroyedCompat())
      return null;

    return (Activity) oMainEntry;
  }
  //endregion
}
