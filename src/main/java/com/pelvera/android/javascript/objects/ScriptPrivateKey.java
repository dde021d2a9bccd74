/*
 * Gives scripts access to a PrivateKey. The methods marked ScriptAllowed are collected once per
 * class, and each instance installs them as properties that wrap those methods. The getters turn a
 * null algorithm or format into an empty string. The encoded bytes are returned as a script
 * Int8Array.
 */
package com.pelvera.android.javascript.objects;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;

import java.lang.reflect.Method;
import java.security.PrivateKey;
import java.util.ArrayList;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

@ScriptAllowed
public class ScriptPrivateKey extends BaseFunction {

    /**
     * Computed once when the class loads and shared by every instance.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ScriptPrivateKey.class, ScriptAllowed.class, false);
    private final PrivateKey privateKey;

    public ScriptPrivateKey(PrivateKey privateKey) {

        // A null key is rejected so that every exposed method can use the field without a check.
        if (privateKey == null)
            throw new IllegalArgumentException("privateKey == null");
        this.privateKey = privateKey;
        addJavascriptFunctions();

    }

    private void addJavascriptFunctions() {

        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }
        for (Method method : lstScriptAllowedMethods) {
            // Each property is named after its Java method.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));
        }

    }

    @ScriptAllowed
    public String getAlgorithm() {
        String algo = privateKey.getAlgorithm();
        // The key provider may return null; scripts get "" instead.
        return algo == null ? "" : algo;
    }

    @ScriptAllowed
    public NativeInt8Array getEncoded() {
        byte[] encoded = privateKey.getEncoded();
        // Null means the key has no encoded form, and the script receives null.
        if (encoded == null)
            return null;
        return TypeConverter.toJavascript(encoded);
    }

    @ScriptAllowed
    public String getFormat() {
        String format = privateKey.getFormat();
        return format == null ? "" : format;
    }

    @ScriptAllowed
    public boolean isDestroyed() {
        // A key that is not Destroyable always reports false.
        if (privateKey instanceof Destroyable) {
            return privateKey.isDestroyed();
        }
        return false;
    }

    @ScriptAllowed
    public void destroy() throws DestroyFailedException {
        if (privateKey instanceof Destroyable) {
            // A failed destroy throws DestroyFailedException to the script; a key that is not
            // Destroyable is left as it is.
            privateKey.destroy();
        }
    }

    public PrivateKey getObject() {
        return privateKey;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return privateKey.toString();
    }

}
