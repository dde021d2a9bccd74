/*
 * Exposes the device vibrator to Rhino scripts as a callable object. The constructor looks up the
 * system Vibrator and registers every @ScriptAllowed method as a script property, so scripts can
 * call hasVibrator, vibrate and cancel by name. vibrate and cancel both check hasVibrator first,
 * and both return this so calls can be chained. The VBScript-facing interface methods all throw
 * UnsupportedOperationException.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;

@ScriptAllowed
public class VibrationManager extends BaseFunction implements IRuntimeObject {
    /**
     * Built once when the class loads and shared by all instances; addJavascriptFunctions wraps
     * each of these methods per instance.
     */
    private final static ArrayList<Method>   lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(VibrationManager.class, ScriptAllowed.class);
    private static final String TAG = "VibrationManager";
    private final Context context;
    private final IXoneApp appData;
    private final Vibrator vibratorService;

    public VibrationManager(Context context, IXoneApp appData){
        // Keeps the application context, which call() then passes on to each new instance; the
        // Vibrator itself is looked up through the context that was passed in.
        this.context = context.getApplicationContext();
        this.appData = appData;
        this.vibratorService = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        addJavascriptFunctions();
    }

    /**
     * Runs when a script invokes the object as a function, and returns a fresh manager built from
     * the same application context and app data.
     */
    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new VibrationManager(context, appData);
    }

    @Override
    public String getDefaultMethod() {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public IRuntimeScope getScope() {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public Object Invoke(String name, int dispId, Object[] args) throws Exception {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name) {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public Object GetPropertyManager(String name, Object[] args) throws XoneScriptException {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public boolean hasVibrator() {
        if (vibratorService == null)
            return false;

        // Vibrator.hasVibrator only exists from Honeycomb on, so older devices are assumed to have
        // a vibrator once the service lookup has succeeded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            return vibratorService.hasVibrator();
        else
            return true;
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public VibrationManager vibrate(Object... args) {
        // Accepts zero or one argument; the optional argument is a script array of millisecond
        // durations converted to long[].
        Utils.CheckIncorrectParamRange("Vibrate", args, 0, 1);

        if (!hasVibrator())
            return this;

        long[] vibrationPattern;
        NativeArray arrPattern = Utils.SafeGetValue(args, 0, null);

        // Android reads a pattern as alternating off/on durations starting with a delay, so the
        // default {0,1000,500,1000,500,1000} gives three one-second pulses with half-second gaps,
        // 4500 ms in total.
        if (arrPattern != null)
            vibrationPattern = TypeConverter.toJavaLongArray(arrPattern);
        else
            vibrationPattern = new long[]{0,1000,500,1000,500,1000};

        // A repeat index of -1 plays the pattern once. Oreo and later take a VibrationEffect
        // waveform, and older releases use the long[] overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VibrationEffect vibrationEffect = VibrationEffect.createWaveform(vibrationPattern, -1);
            vibratorService.vibrate(vibrationEffect);
        } else
            vibratorService.vibrate(vibrationPattern, -1);

        return this;
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public VibrationManager cancel() {
        if (!hasVibrator())
            return this;

        vibratorService.cancel();
        return this;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "VibrationManager script object";
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        // Each wrapper binds the method to this instance, so a script call such as
        // obj.vibrate([0,200]) reaches the Java method on the object it was read from.
        for (Method m : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this,
                    m.getName(),
                    new BaseFunctionJavaMethodWrapper(this, m));
        }
    }

    @Override
    public String getName() {
        return TAG;
    }
}
