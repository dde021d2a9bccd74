package com.pelvera.interfaces;

import android.content.Context;

/**
 * Gives scripts the Android context they run in.
 */
public interface ILocale {
    Context currentContext();
}
