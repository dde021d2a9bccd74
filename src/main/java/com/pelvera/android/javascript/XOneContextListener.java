/*
 * Configures each Rhino Context as it is created: it installs the class shutter when a setter
 * exists, sets the language level, turns off wrapping of Java primitives and chooses compiled or
 * interpreted execution. Releasing a context does nothing.
 */
package com.pelvera.android.javascript;

import android.os.Build;

import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class XOneContextListener implements ContextFactory.Listener {
    private final IXoneAndroidApp app;

    public XOneContextListener(IXoneAndroidApp app) {
        this.app = app;
    }

    @Override
    public void contextCreated(Context cx) {
        // A shutter already installed on the context is kept, not replaced: Rhino then gives no
        // setter.
        Context.ClassShutterSetter shutterSetter = cx.getClassShutterSetter();
        if (shutterSetter != null) {
            shutterSetter.setClassShutter(new JavascriptAllowedClassShutter());
        }
        // ES6 language level
        cx.setLanguageVersion(200);

        // Java strings, numbers and booleans returned to scripts arrive as script primitives, not
        // as wrapped Java objects.
        cx.getWrapFactory().setJavaPrimitiveWrap(false);

        // Compiles only when no debug implementation is set and the device runs API 21 or later. A
        // configured level of 12 becomes 9, while negative levels pass through unchanged.
        if(XOneJavascript.getDebugImpl() == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final int intOptimizationDefault = 9;
            int intOptimization;
            IXoneApp data = app.appData();

            if(data != null) intOptimization = data.getScriptOptimizationLevel();
            else intOptimization = intOptimizationDefault;

            if(intOptimization > 9) intOptimization = intOptimizationDefault;
            cx.setOptimizationLevel(intOptimization);
        }
        else {
            //just interpreted code
            cx.setOptimizationLevel(-1);
        }
    }

    @Override
    public void contextReleased(Context cx) {
    }
}
