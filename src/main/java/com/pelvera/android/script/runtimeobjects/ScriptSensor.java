/*
 * Wraps an Android Sensor as a Rhino script object that exposes its name, type, vendor and
 * version. The constructor installs each reflected @ScriptAllowed method as a JavaScript property
 * through BaseFunctionJavaMethodWrapper. Calling the object as a function throws, so scripts only
 * receive instances the Java side builds, such as sensor lists and events.
 */
package com.pelvera.android.script.runtimeobjects;

import android.hardware.Sensor;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

@ScriptAllowed
public class ScriptSensor extends BaseFunction {
    /**
     * Reflected once per class and shared by every instance, so the constructor only installs
     * wrappers and does no reflection per object.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ScriptSensor.class, ScriptAllowed.class);
    private final Sensor sensor;

    public ScriptSensor(Sensor sensor) {
        this.sensor = sensor;
        addJavascriptFunctions();
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        throw new UnsupportedOperationException("Cannot instantiate objects of type sensor");
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        for (Method method : lstScriptAllowedMethods)
            ScriptableObject.putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));
    }

    @ScriptAllowed
    public String getName() {
        return sensor.getName();
    }

    @ScriptAllowed
    public String getType() {
        // The numeric type is turned into the script-side name, e.g. TYPE_GYROSCOPE gives
        // "gyroscope"; types the mapping does not list come back as "all".
        return ScriptSensorManager.toSensorName(sensor.getType());
    }

    @ScriptAllowed
    public String getVendor() {
        return sensor.getVendor();
    }

    @ScriptAllowed
    public int getVersion() {
        return sensor.getVersion();
    }
}
