/*
 * Input filter that lower-cases inserted text with the default locale, keeping the source's spans
 * when it has any.
 */
package com.pelvera.android.framework.inputfilters;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.Locale;

public class AllLowerCase implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Only the inserted range is scanned; the first uppercase character makes the whole range
        // lower-cased, so inserting "aB" yields "ab".
        for (int i = start; i < end; i++) {
            if (Character.isUpperCase(source.charAt(i))) {
                char[] v = new char[end - start];
                TextUtils.getChars(source, start, end, v, 0);
                String s = new String(v);

                s = s.toLowerCase(Locale.getDefault());

                if (source instanceof Spanned) {
                    SpannableString ss = new SpannableString(s);
                    TextUtils.copySpansFrom((Spanned) source, start, end, null, ss, 0);
                    return ss;
                }
                else {
                    return s;
                }
            }
        }
        return null; // keep original
    }
}
