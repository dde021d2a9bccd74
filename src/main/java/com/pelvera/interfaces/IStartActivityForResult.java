/*
 * Starts activities for a result, with or without a bundle, and lets callers add and remove result
 * callbacks.
 */
package com.pelvera.interfaces;

import android.content.Intent;
import android.os.Bundle;

public interface IStartActivityForResult {
    void startActivityForResult(Intent intent, int requestCode);
    void startActivityForResult(Intent intent, int requestCode, Bundle savedInstanceState);
    void addStartActivityForResultCallback(IStartActivityForResultCallback callback);
    void removeStartActivityForResultCallback(IStartActivityForResultCallback callback);
}
