/*
 * Script-facing sensor manager. It maps sensor names to Android type constants, lists and fetches
 * sensors, and reports display rotation. It also registers itself as a SensorEventListener so that
 * readings reach JavaScript callbacks. listen stores the callbacks and the current "self" object,
 * then registers this manager. Each reading or accuracy change is wrapped in ScriptSensorEvent or
 * ScriptSensor and passed to invokeCallback, which runs the script with "self" swapped in and
 * reports failures to the current activity. Fall detection works on its own path: a
 * ScriptFallListener is registered on the accelerometer and handed a lazily created single-thread
 * executor.
 */
package com.pelvera.android.script.runtimeobjects;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.listeners.ScriptFallListener;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;

@ScriptAllowed
public class ScriptSensorManager extends BaseFunction implements IRuntimeObject, SensorEventListener, ThreadFactory {
    private static final String TAG = "SensorManager";
    /**
     * Shared reflected list of the methods exposed to JavaScript, installed on each new instance.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ScriptSensorManager.class, ScriptAllowed.class);

    private final IXoneAndroidApp app;
    private final IXoneApp appData;

    /**
     * Set by listen and replaced on each later call. Because every sensor registration delivers to
     * this same listener, new callbacks also apply to sensors registered earlier. A null callback
     * makes that event a no-op.
     */
    private Function jsOnSensorChanged, jsOnSensorAccuracyChanged;
    /**
     * Captured at registration time and installed as the global "self" while a callback runs,
     * since callbacks fire later from the sensor thread.
     */
    private IXoneObject selfObject;

    /**
     * Created on the first listenForFalls and reused by later registrations.
     */
    private ExecutorService fallListenerExecutor;
    /**
     * The fall listener currently registered, if any; listenForFalls unregisters it before
     * installing a new one.
     */
    private ScriptFallListener scriptFallListener;

    public ScriptSensorManager(IXoneAndroidApp app, IXoneApp appData) {
        this.app = app;
        this.appData = appData;
        addJavascriptFunctions();
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling the manager from script yields a fresh instance that shares the app handles but
        // has its own callbacks and registrations.
        return new ScriptSensorManager(app, appData);
    }

    /*** Implementation of interfaces IRuntimeObject ***/
    @Override public String getDefaultMethod() { throw new UnsupportedOperationException(TAG + "(): Not implemented on VBScript"); }
    /**
     * These IRuntimeObject entry points, like getDefaultMethod above, all throw; the manager is
     * reached through its JavaScript properties instead.
     */
    @Override public IRuntimeScope getScope() { throw new UnsupportedOperationException(TAG + "(): Not implemented on VBScript"); }
    @Override public IRuntimeTypeInfo GetTypeInfo(String s) { throw new UnsupportedOperationException(TAG + "(): Not implemented on VBScript"); }
    @Override public Object GetPropertyManager(String s, Object[] objects) { throw new UnsupportedOperationException(TAG + "(): Not implemented on VBScript"); }
    @Override public Object Invoke(String s, int i, Object[] objects) { throw new UnsupportedOperationException(TAG + "(): Not implemented on VBScript"); }

    /*** Implementation of interfaces ThreadFactory ***/
    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r);
        // Threads from this factory carry TAG as their name so they can be recognized in thread
        // dumps.
        t.setName(TAG);
        return t;
    }

    /*** Implementation of interfaces SensorEventListener ***/
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Ignored unless listen supplied an onSensorChanged function.
        invokeCallback(jsOnSensorChanged, new ScriptSensorEvent(event));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // The script callback gets the sensor wrapper first and the raw Android accuracy int
        // second.
        invokeCallback(jsOnSensorAccuracyChanged, new ScriptSensor(sensor), accuracy);
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        for (Method method : lstScriptAllowedMethods)
            putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));
    }

    /**
     * Matching is exact and case-sensitive. Null or empty input throws IllegalArgumentException.
     * Names whose constant needs a newer API level throw UnsupportedOperationException there. Any
     * unrecognized name, e.g. "Gyroscope", falls back to TYPE_ALL instead of failing.
     */
    public static int toSensorType(String strSensorType) {
        if (TextUtils.isEmpty(strSensorType))
            throw new IllegalArgumentException("Empty sensor type argument");

        switch (strSensorType) {
            case "accelerometer": return Sensor.TYPE_ACCELEROMETER;
            case "accelerometer_uncalibrated":
                // E.g. on API 25 "accelerometer_uncalibrated" throws, because the constant
                // requires API 26 (O).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    return Sensor.TYPE_ACCELEROMETER_UNCALIBRATED;
                else
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");

            case "ambient_temperature":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    return Sensor.TYPE_AMBIENT_TEMPERATURE;
                else
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");

            case "game_rotation_vector":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    return Sensor.TYPE_GAME_ROTATION_VECTOR;
                else
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");

            case "geomagnetic_rotation_vector":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    return Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR;
                else
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");

            case "gravity":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                    return Sensor.TYPE_GRAVITY;
                else
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");

            case "gyroscope": return Sensor.TYPE_GYROSCOPE;
            case "gyroscope_uncalibrated":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    return Sensor.TYPE_GYROSCOPE_UNCALIBRATED;
                else
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");

            case "heart_beat":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    return Sensor.TYPE_HEART_BEAT;
                else
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");

            case "heart_rate":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                    return Sensor.TYPE_HEART_RATE;
                else
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");

            case "light": return Sensor.TYPE_LIGHT;
            case "linear_acceleration":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                    return Sensor.TYPE_LINEAR_ACCELERATION;
                else
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");

            case "low_latency_offbody_detect":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    return Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT;
                else
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");

            case "magnetic_field": return Sensor.TYPE_MAGNETIC_FIELD;
            case "magnetic_field_uncalibrated":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    return Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED;
                else
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");

            case "motion_detect":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    return Sensor.TYPE_MOTION_DETECT;
                else
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");

            case "pose_6dof":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    return Sensor.TYPE_POSE_6DOF;
                else
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");

            case "pressure": return Sensor.TYPE_PRESSURE;
            case "proximity": return Sensor.TYPE_PROXIMITY;
            case "relative_humidity":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    return Sensor.TYPE_RELATIVE_HUMIDITY;
                else
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");

            case "rotation_vector":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                    return Sensor.TYPE_ROTATION_VECTOR;
                else
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");

            case "significant_motion":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    return Sensor.TYPE_SIGNIFICANT_MOTION;
                else
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");

            case "stationary_detect":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    return Sensor.TYPE_STATIONARY_DETECT;
                else
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");

            case "step_counter":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    return Sensor.TYPE_STEP_COUNTER;
                else
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");

            case "step_detector":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    return Sensor.TYPE_STEP_DETECTOR;
                else
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");

            case "orientation": return Sensor.TYPE_ORIENTATION;
            case "temperature": return Sensor.TYPE_TEMPERATURE;
            case "all": return Sensor.TYPE_ALL;
            // Unknown names select every sensor, so a typo in getSensorList returns the full list.
            default: return Sensor.TYPE_ALL;
        }
    }

    public static String toSensorName(SensorEvent sensorEvent) {
        // Both overloads delegate to the int version and need a non-null event or sensor.
        return toSensorName(sensorEvent.sensor.getType());
    }

    public static String toSensorName(Sensor sensor) {
        return toSensorName(sensor.getType());
    }

    private IXoneObject getSelfObject() {
        // Whatever the script currently has as "self"; values that are not IXoneObject, including
        // an absent one, give null.
        Object obj = XOneJavascript.getGlobalScope().get("self");
        if (obj instanceof IXoneObject)
            return (IXoneObject) obj;
        else
            return null;
    }

    /**
     * A null function returns at once. Any exception from the script is caught and sent to
     * handleError, so nothing propagates back into the sensor delivery thread.
     */
    public void invokeCallback(Function function, Object... params) {
        if (function == null)
            return;

        try {
            ScriptableObject scope = XOneJavascript.getGlobalScope();
            // Without a global scope the callback still runs, just without the "self" swap.
            if (scope == null) {
                XOneJavascript.run(function, params);
                return;
            }

            // The previous "self" is saved first so that it can be put back afterwards.
            Object self = ScriptableObject.getProperty(scope, "self");
            ScriptableObject.putProperty(scope, "self", selfObject); // Asignamos el objeto que llama a listener

            // The restore sits in finally, so a throwing callback still leaves the caller's "self"
            // in place for later scripts.
            try {
                XOneJavascript.run(function, params);
            } finally {
                ScriptableObject.putProperty(scope, "self", self); // Restauramos el objeto original
            }
        } catch(Exception e) {
            handleError(e);
        }
    }

    private IXoneAndroidApp getApp() {
        // Assumes the application context implements IXoneAndroidApp; the cast fails otherwise.
        return (IXoneAndroidApp)app.getApplicationContext();
    }

    private IXoneActivity getActivity() {
        IXoneActivity result = (IXoneActivity)getApp().getLastEditView();
        // A destroyed activity counts as no activity, so errors are not routed into a dead screen.
        if (result == null || result.isDestroyedCompat())
            return null;

        return result;
    }

    private void handleError(Throwable t) {
        if (t == null)
            return;

        IXoneActivity activity = getActivity();
        if (activity != null) {
            // The error is shown through the live activity; with none available it only goes to
            // the stack trace output.
            activity.handleError(t);
        } else {
            t.printStackTrace();
        }
    }

    private SensorManager getSensorManager() {
        // "sensor" is the platform's sensor service name.
        Object objSensorManager = app.getSystemService("sensor");
        if (objSensorManager instanceof SensorManager)
            return (SensorManager)objSensorManager;

        //Should never reach this
        throw new IllegalStateException("Cannot obtain SensorManager instance");
    }

    @ScriptAllowed
    public NativeArray getSensorList(Object... args) {
        // Accepts zero or one argument.
        Utils.CheckIncorrectParamRange("GetSensorList", args, 0, 1);

        // With no argument the type is "all", which selects every sensor; e.g. "light" yields only
        // the light sensors.
        int nType = toSensorType(Utils.SafeGetParameter(args, 0, "all"));
        List<Sensor> lstResult = getSensorManager().getSensorList(nType);
        // A null list from the platform is treated as empty, so scripts always get an array.
        if (lstResult == null)
            lstResult = new ArrayList<>();

        // Presized to the platform list, since each sensor gets exactly one wrapper.
        List<ScriptSensor> lstSensors = new ArrayList<>(lstResult.size());

        for (Sensor result : lstResult)
            lstSensors.add(new ScriptSensor(result));

        return TypeConverter.toJavascript(lstSensors);
    }

    @ScriptAllowed
    public ScriptSensor getSensor(Object... args) {
        Utils.CheckIncorrectParamRange("GetSensor", args, 0, 1);

        // Unlike getSensorList, the type is required here; an empty or missing value throws before
        // any lookup.
        String sensorType = Utils.SafeGetParameter(args, 0, "");
        if (TextUtils.isEmpty(sensorType))
            throw new IllegalArgumentException("GetSensor(): Empty sensor type argument");

        int nType = toSensorType(sensorType);
        Sensor result = getSensorManager().getDefaultSensor(nType);

        return new ScriptSensor(result);
    }

    @ScriptAllowed
    public int getDisplayOrientation() {
        // "window" is the platform's window service name; if it or its display is missing, 0
        // degrees is reported.
        WindowManager windowManager = (WindowManager)app.getSystemService("window");
        if (windowManager == null)
            return 0;

        Display display = windowManager.getDefaultDisplay();
        if (display == null)
            return 0;

        int rotation = display.getRotation();
        // Rotation constants become degrees, e.g. ROTATION_90 gives 90; unknown values give 0.
        switch (rotation) {
            case Surface.ROTATION_0: return 0;
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            default: return 0;
        }

    }

    @ScriptAllowed
    public synchronized void listen(Object... args) {
        Utils.CheckNullParameters("Listen", args);
        Utils.CheckIncorrectParamCount("Listen", args, 1);

        // The argument is an object with a "type" name and optional onSensorChanged and
        // onSensorAccuracyChanged functions. A missing "type" makes toSensorType throw
        // IllegalArgumentException. The callbacks are stored before that check, so they are
        // updated even when the call then fails.
        if (args[0] instanceof NativeObject) {
            NativeObject samplingPeriod = (NativeObject)args[0];
            jsOnSensorChanged = RhinoUtils.SafeGetFunction(samplingPeriod, "onSensorChanged", null);
            jsOnSensorAccuracyChanged = RhinoUtils.SafeGetFunction(samplingPeriod, "onSensorAccuracyChanged", null);
            int nSensorType = toSensorType(RhinoUtils.SafeGetString(samplingPeriod, "type", null));
            SensorManager sm = getSensorManager();
            Sensor sensor = sm.getDefaultSensor(nSensorType);

            // "self" is read now, while the calling script's context is current, because the
            // callbacks run later.
            selfObject = getSelfObject();
            // Registration always uses SENSOR_DELAY_NORMAL.
            sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else
            if (args[0] == null)
                throw new IllegalArgumentException("Listen(): Empty argument");
            else
                throw new IllegalArgumentException("Listen(): Invalid argument of type " + args[0].getClass().getSimpleName());
    }

    @ScriptAllowed
    public synchronized void stopListening(Object... args) {
        SensorManager sm = getSensorManager();
        // With a type object only the default sensor of that type is unregistered; otherwise every
        // registration of this manager is removed. The stored callbacks are kept in both cases.
        if (args != null && args.length > 0 && (args[0] instanceof NativeObject)) {
            NativeObject samplingPeriod = (NativeObject)args[0];
            int nSensorType = toSensorType(RhinoUtils.SafeGetString(samplingPeriod, "type", null));
            Sensor sensor = sm.getDefaultSensor(nSensorType);
            sm.unregisterListener(this, sensor);
        } else
            sm.unregisterListener(this);
    }

    @ScriptAllowed
    public void listenForFalls(Object... args) {
        Utils.CheckNullParameters("ListenForFalls", args);
        Utils.CheckIncorrectParamCount("ListenForFalls", args, 1);

        // Same argument shape as listen, but with an onFallDetected function and an optional
        // "sensitivity" that defaults to 2.0. The accelerometer is always the sensor used.
        if (args[0] instanceof NativeObject) {
            NativeObject onFallCallback = (NativeObject)args[0];
            Function jsOnFallDetected = RhinoUtils.SafeGetFunction(onFallCallback, "onFallDetected", null);
            float sensitivity = RhinoUtils.SafeGetFloat(onFallCallback, "sensitivity", 2.0f);
            SensorManager sm = getSensorManager();
            Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor == null)
                throw new NullPointerException("ListenForFalls(): Cannot obtain accelerometer sensor in this device");

            selfObject = getSelfObject();

            if (scriptFallListener != null) // Si ya teníamos un listener registrado, lo liberamos
                sm.unregisterListener(scriptFallListener);

            if (fallListenerExecutor == null)
                fallListenerExecutor = Executors.newSingleThreadExecutor(new ListenForFallsThreadFactory());

            // The new listener receives this manager, the shared executor, the callback and the
            // sensitivity.
            scriptFallListener = new ScriptFallListener(this, fallListenerExecutor, jsOnFallDetected, sensitivity);
            sm.registerListener(scriptFallListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else
            if (args[0] == null)
                throw new IllegalArgumentException("ListenForFalls(): Empty argument");
            else
                throw new IllegalArgumentException("ListenForFalls(): Invalid argument of type " + args[0].getClass().getSimpleName());
    }

    @ScriptAllowed
    public void stopListeningForFalls(Object... args) {
        // A no-op if listenForFalls never installed a listener.
        if (scriptFallListener == null)
            return;

        getSensorManager().unregisterListener(scriptFallListener);
    }

    /**
     * Reverse of toSensorType for the listed constants, e.g. TYPE_PROXIMITY gives "proximity",
     * which maps back to TYPE_PROXIMITY. Any other type value gives "all".
     */
    public static String toSensorName(int nType) {
        switch (nType) {
            case Sensor.TYPE_ACCELEROMETER: return "accelerometer";
            case Sensor.TYPE_ACCELEROMETER_UNCALIBRATED: return "accelerometer_uncalibrated";
            case Sensor.TYPE_AMBIENT_TEMPERATURE: return "ambient_temperature";
            case Sensor.TYPE_GAME_ROTATION_VECTOR: return "game_rotation_vector";
            case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR: return "geomagnetic_rotation_vector";
            case Sensor.TYPE_GRAVITY: return "gravity";
            case Sensor.TYPE_GYROSCOPE: return "gyroscope";
            case Sensor.TYPE_GYROSCOPE_UNCALIBRATED: return "gyroscope_uncalibrated";
            case Sensor.TYPE_HEART_BEAT: return "heart_beat";
            case Sensor.TYPE_HEART_RATE: return "heart_rate";
            case Sensor.TYPE_LIGHT: return "light";
            case Sensor.TYPE_LINEAR_ACCELERATION: return "linear_acceleration";
            case Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT: return "low_latency_offbody_detect";
            case Sensor.TYPE_MAGNETIC_FIELD: return "magnetic_field";
            case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED: return "magnetic_field_uncalibrated";
            case Sensor.TYPE_MOTION_DETECT: return "motion_detect";
            case Sensor.TYPE_POSE_6DOF: return "pose_6dof";
            case Sensor.TYPE_PRESSURE: return "pressure";
            case Sensor.TYPE_PROXIMITY: return "proximity";
            case Sensor.TYPE_RELATIVE_HUMIDITY: return "relative_humidity";
            case Sensor.TYPE_ROTATION_VECTOR: return "rotation_vector";
            case Sensor.TYPE_SIGNIFICANT_MOTION: return "significant_motion";
            case Sensor.TYPE_STATIONARY_DETECT: return "stationary_detect";
            case Sensor.TYPE_STEP_COUNTER: return "step_counter";
            case Sensor.TYPE_STEP_DETECTOR: return "step_detector";
            case Sensor.TYPE_ORIENTATION: return "orientation";
            case Sensor.TYPE_TEMPERATURE: return "temperature";
            case Sensor.TYPE_ALL: return "all";
            default: return "all";
        }
    }

    @Override
    public String getName() {
        // Rhino reports the function name as TAG.
        return TAG;
    }

    /**
     * Names the fall-detection executor's thread so it is distinguishable from the manager's own
     * threads.
     */
    static class ListenForFallsThreadFactory implements ThreadFactory {
        private static final String TAG = "ListenForFallsThread";

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName(TAG);
            return t;
        }
    }
}
