/*
 * Takes a snapshot of one SensorEvent as a script object. The constructor copies sensor, accuracy,
 * timestamp and values, then installs the reflected @ScriptAllowed getters as JavaScript
 * properties. getTimestamp turns the sensor's nanosecond clock into wall-clock JavaScript dates by
 * using one reference pair that all events share and that the first call fixes.
 */
package com.pelvera.android.script.runtimeobjects;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

@ScriptAllowed
public class ScriptSensorEvent extends BaseFunction {
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ScriptSensorEvent.class, ScriptAllowed.class);
    private final Sensor sensor;
    private final int accuracy;
    private final long timestamp;
    private final float[] values;

    /**
     * Process-wide pair that links the sensor clock (nanoseconds) to the wall clock
     * (milliseconds); both being zero means the pair is not set yet.
     */
    private static long nSensorTimeReference, nMyTimeReference;

    public ScriptSensorEvent(SensorEvent sensorEvent) {
        // The framework reuses the event object for later readings, so its values are copied.
        this.sensor = sensorEvent.sensor;
        this.accuracy = sensorEvent.accuracy;
        this.timestamp = sensorEvent.timestamp;
        this.values = sensorEvent.values.clone();
        addJavascriptFunctions();
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Scripts cannot build events themselves; instances only come from the sensor listener.
        throw new UnsupportedOperationException("Cannot instantiate objects of type sensor event");
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        for (Method method : lstScriptAllowedMethods)
            ScriptableObject.putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));
    }

    @ScriptAllowed
    public ScriptSensor getSensor() {
        // A new wrapper is built on each call, so two calls give distinct script objects for the
        // same sensor.
        return new ScriptSensor(sensor);
    }

    @ScriptAllowed
    public int getAccuracy() {
        return accuracy;
    }

    @ScriptAllowed
    public Scriptable getTimestamp() {
        // The reference is shared by all instances and is fixed on the first call, so later events
        // are placed relative to it.
        if (nSensorTimeReference == 0 && nMyTimeReference == 0) {
            nSensorTimeReference = timestamp; // Nanoseconds
            nMyTimeReference = System.currentTimeMillis(); // Milliseconds
        }

        // Elapsed sensor time is scaled to milliseconds, rounded and added to the wall-clock
        // reference. E.g. reference 5,000,000,000 ns at 1,000,000 ms, event at 5,250,400,000 ns:
        // 250,400,000 / 1e6 = 250.4, rounded to 250, result 1,000,250 ms.
        long result = nMyTimeReference + Math.round((timestamp - nSensorTimeReference) / 1000000.0); // Convert to return milliseconds
        return TypeConverter.toJavascriptDate(result);
    }

    @ScriptAllowed
    public NativeArray getValues() {
        // The array built here comes from the copied values, so later framework readings do not
        // change it.
        return TypeConverter.toJavascript(values);
    }
}
