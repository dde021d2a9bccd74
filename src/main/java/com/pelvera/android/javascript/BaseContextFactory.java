/*
 * Rhino context factory that turns on source-form toString, strict mode and warnings-as-errors for
 * every context it hands out, leaves all other features at Rhino's defaults, and loads application
 * classes through this class's own loader.
 */
package com.pelvera.android.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class BaseContextFactory extends ContextFactory {
    @Override
    protected boolean hasFeature(Context cx, int featureIndex) {
        switch (featureIndex) {
            case Context.FEATURE_TO_STRING_AS_SOURCE:
                return true;

            case Context.FEATURE_STRICT_MODE:
                return true;

            case Context.FEATURE_WARNING_AS_ERROR:
                return true;
        }
        return super.hasFeature(cx, featureIndex);
    }

    public BaseContextFactory() {
        super();
        this.initApplicationClassLoader(BaseContextFactory.class.getClassLoader());
    }
}
