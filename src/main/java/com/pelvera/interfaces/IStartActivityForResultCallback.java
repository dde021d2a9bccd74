package com.pelvera.interfaces;

import android.content.Intent;

/**
 * Told the result of an activity started for result with its request code.
 */
public interface IStartActivityForResultCallback {
    int getRequestCode();

    void onActivityResult(int nResultCode, Intent data);
}
