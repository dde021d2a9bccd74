package com.pelvera.interfaces;

import android.content.Intent;

/**
 * A script intent object: the intent it builds.
 */
public interface IAndroidIntent {
    Intent getTargetIntent();
}
