package com.pelvera.android.script.plugins;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.android.script.data.PluginInfo;
import com.pelvera.android.script.exceptions.SignatureException;
import com.pelvera.interfaces.IXoneApp;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Locale;

import dalvik.system.PathClassLoader;
import xone.interfaces.IRuntimeObject;
import xone.utils.BundleUtils;

/**
 * Loads a script object class from another installed APK (a plugin). The plugin's signing
 * certificate must be one of the trusted ones, given as colon separated SHA-1 hashes
 * ("AB:CD:..."); otherwise SignatureException is thrown and nothing is loaded. The class needs a
 * public (Context, IXoneApp) constructor.
 */
public class XOnePluginLoader {

    /**
     * Meta-data key under which a plugin APK lists its script objects, as "alias:classid" pairs
     * separated by commas.
     */
    public static final String META_DATA_PLUGINS = "xone_plugins";

    private final String sPackage;
    private final String sClassName;
    private final Context context;
    private HashSet<String> signatures;
    private Constructor<?> pluginConstructor;

    public XOnePluginLoader(Context context, String sPackage, String sClassName, HashSet<String> signatures)
            throws ClassNotFoundException, NoSuchMethodException {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.sPackage = sPackage;
        this.sClassName = sClassName;
        this.signatures = signatures == null ? new HashSet<String>() : signatures;

        final PackageInfo pi = getPackageInfo();
        if (pi == null) {
            // Not installed: isLoaded() stays false
            return;
        }

        checkSignatures(pi);

        final ApplicationInfo ai = pi.applicationInfo;
        final PathClassLoader classLoader = new PathClassLoader(ai.sourceDir, ai.nativeLibraryDir, this.context.getClassLoader());
        final Class<?> cls = classLoader.loadClass(sClassName);
        pluginConstructor = cls.getConstructor(Context.class, IXoneApp.class);
    }

    @SuppressWarnings("deprecation")
    private PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(sPackage, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean isLoaded() {
        return pluginConstructor != null;
    }

    /**
     * Takes a new set of trusted signatures and checks the installed plugin against it again, as
     * the package may have been replaced since it was loaded.
     */
    public void update(HashSet<String> signatures) {
        this.signatures = signatures == null ? new HashSet<String>() : signatures;

        final PackageInfo pi = getPackageInfo();
        if (pi == null) {
            throw new SignatureException("Plugin package " + sPackage + " is no longer installed");
        }

        checkSignatures(pi);
    }

    @SuppressWarnings("deprecation")
    private void checkSignatures(PackageInfo pi) {
        if (pi.signatures == null || pi.signatures.length <= 0) {
            throw new SignatureException("Error, no signatures found on plugin " + sPackage);
        }

        for (Signature signature : pi.signatures) {
            if (signatures.contains(getCertificateHash(signature))) {
                return;
            }
        }

        throw new SignatureException("Error, plugin " + sPackage + " is not signed by a trusted certificate");
    }

    public static String getCertificateHash(Signature signature) {
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            return toHexFormattedString(sha1.digest(certificate.getEncoded()));
        } catch (CertificateException | NoSuchAlgorithmException e) {
            throw new SignatureException("Error, cannot read plugin signature", e);
        }
    }

    /**
     * A new instance of the plugin's class for the given app.
     */
    public IRuntimeObject getNewObject(Context context, IXoneApp appData)
            throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (pluginConstructor == null) {
            throw new IllegalStateException("Plugin " + sPackage + "/" + sClassName + " is not loaded");
        }

        return (IRuntimeObject) pluginConstructor.newInstance(context, appData);
    }

    /**
     * Upper-case hex bytes separated by colons, e.g. {0x0a, 0xff} gives "0A:FF".
     */
    public static String toHexFormattedString(byte[] data) {
        if (data == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format(Locale.US, "%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Looks through the installed packages for a plugin published under this alias. Null when none
     * has it.
     */
    public static PluginInfo findPluginByAlias(Context context, String sAlias) {
        if (TextUtils.isEmpty(sAlias)) {
            throw new NullPointerException("findPluginByAlias(): sAlias == null");
        }

        for (ApplicationInfo info : context.getApplicationContext().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (info == null) {
                continue;
            }

            Bundle metaData = info.metaData;
            if (metaData == null) {
                continue;
            }

            String sPlugins = BundleUtils.SafeGetString(metaData, META_DATA_PLUGINS, "");
            if (TextUtils.isEmpty(sPlugins)) {
                continue;
            }

            for (String sComponent : sPlugins.split(",")) {
                String[] sPair = sComponent.trim().split(":");
                if (sPair.length == 2 && sPair[0].trim().compareTo(sAlias) == 0) {
                    return new PluginInfo(info.packageName, sPair[0].trim(), sPair[1].trim());
                }
            }
        }

        return null;
    }
}
