/*
 * Rhino function that ignores its scope, this object and arguments and always returns the value
 * given at construction.
 */
package com.pelvera.android.script.data;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public final class ValueMethodWrapper extends BaseFunction {
    private final Object value;

    public ValueMethodWrapper(Object valueParam) {
        this.value = valueParam;
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return value;
    }
}
