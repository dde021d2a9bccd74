/*
 * Gives scripts access to an X509Certificate. The methods marked ScriptAllowed are collected once
 * per class, and each instance installs them as properties that wrap those methods, so scripts can
 * call them by name. The methods read validity, signature algorithm, subject name and the date
 * bounds from the wrapped certificate. Dates are turned into script objects through TypeConverter.
 */
package com.pelvera.android.javascript.objects;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;

import java.lang.reflect.Method;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

@ScriptAllowed
public class ScriptCertificate extends BaseFunction {

    /**
     * Computed once when the class loads and shared by every instance.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ScriptCertificate.class, ScriptAllowed.class, false);
    private final X509Certificate certificate;

    public ScriptCertificate(@ScriptAllowed X509Certificate certificate) {

        // A null certificate is rejected so that every exposed method can use the field without a
        // check.
        if (certificate == null)
            throw new IllegalArgumentException("certificate == null");
        this.certificate = certificate;
        addJavascriptFunctions();

    }

    private void addJavascriptFunctions() {

        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }
        for (Method method : lstScriptAllowedMethods) {
            // Each property is named after its Java method, and a later method with the same name
            // replaces an earlier one.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));
        }

    }

    @ScriptAllowed
    public void checkValidity(Object... args) throws CertificateNotYetValidException, CertificateExpiredException {

        // Checks that 0 or 1 arguments were given.
        Utils.CheckIncorrectParamRange("CheckValidity", args, 0, 1);

        // A missing argument gives null, so the certificate is checked against the current time.
        // Otherwise the argument must be a Scriptable date, and either validity exception reaches
        // the script.
        Date date = TypeConverter.toJava((Scriptable) Utils.SafeGetValue(args, 0, null));
        if (date == null)
            certificate.checkValidity();
        else
            certificate.checkValidity(date);

    }

    @ScriptAllowed
    public String getSignatureAlgorithm() {
        return certificate.getSigAlgName();
    }

    @ScriptAllowed
    public String getSubjectPrincipal() {
        // The name comes in the default RFC 2253 format of X500Principal.
        return certificate.getSubjectX500Principal().getName();
    }

    @ScriptAllowed
    public Scriptable getNotBeforeDate() {
        return TypeConverter.toJavascript(certificate.getNotBefore());
    }

    @ScriptAllowed
    public Scriptable getNotAfterDate() {
        return TypeConverter.toJavascript(certificate.getNotAfter());
    }

    public X509Certificate getObject() {
        return certificate;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return certificate.toString();
    }

}
