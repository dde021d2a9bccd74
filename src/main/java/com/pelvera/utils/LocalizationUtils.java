package com.pelvera.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

/**
 * Picks the files of an application that belong to the device's language, and names the
 * encrypted form of a file.
 */
public class LocalizationUtils {
    private static final String CRYPTO_EXTENSION = ".sec";

    private LocalizationUtils() {
    }

    /**
     * The device's language code, such as "es".
     */
    public static String getLanguage(Context context) {
        return getLocale(context).getLanguage();
    }

    private static Locale getLocale(Context context) {
        if (context != null) {
            final Configuration configuration = context.getResources().getConfiguration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (!configuration.getLocales().isEmpty())
                    return configuration.getLocales().get(0);
            } else if (configuration.locale != null) {
                return configuration.locale;
            }
        }
        return Locale.getDefault();
    }

    /**
     * With bUseTranslation, the version of sFilePath for the device's language when there is one:
     * "dir/name_es_ES.ext", then "dir/name_es.ext" (an encrypted file keeps its ".sec" ending after
     * the language part). Otherwise, and when no such file exists, sFilePath itself.
     */
    public static String getLocaleFileName(Context context, String sFilePath, boolean bUseTranslation) {
        if (!bUseTranslation || TextUtils.isEmpty(sFilePath))
            return sFilePath;
        final Locale locale = getLocale(context);
        final String sLanguage = locale.getLanguage();
        if (TextUtils.isEmpty(sLanguage))
            return sFilePath;

        String sBase = sFilePath;
        String sSuffix = "";
        if (sBase.toLowerCase(Locale.US).endsWith(CRYPTO_EXTENSION)) {
            sSuffix = sBase.substring(sBase.length() - CRYPTO_EXTENSION.length());
            sBase = sBase.substring(0, sBase.length() - CRYPTO_EXTENSION.length());
        }
        final int nSlash = Math.max(sBase.lastIndexOf('/'), sBase.lastIndexOf('\\'));
        final int nDot = sBase.lastIndexOf('.');
        String sExtension = "";
        if (nDot > nSlash + 1) {
            sExtension = sBase.substring(nDot);
            sBase = sBase.substring(0, nDot);
        }
        final String sCountry = locale.getCountry();
        if (!TextUtils.isEmpty(sCountry)) {
            final String sCandidate = sBase + "_" + sLanguage + "_" + sCountry + sExtension + sSuffix;
            if (new File(sCandidate).exists())
                return sCandidate;
        }
        final String sCandidate = sBase + "_" + sLanguage + sExtension + sSuffix;
        if (new File(sCandidate).exists())
            return sCandidate;
        return sFilePath;
    }

    /**
     * The name of the encrypted form of sFilePath (the name with ".sec" added) when bCrypto is set;
     * sFilePath itself otherwise.
     */
    public static String getCryptoFormatFile(String sFilePath, boolean bCrypto) {
        if (!bCrypto || sFilePath == null)
            return sFilePath;
        if (sFilePath.toLowerCase(Locale.US).endsWith(CRYPTO_EXTENSION))
            return sFilePath;
        return sFilePath + CRYPTO_EXTENSION;
    }
}
