/*
 * Scanner control: prepare gives a view; start, stop and code-type setup.
 */
package com.pelvera.interfaces;

import android.view.View;

public interface IScanditManager {
    void start();
    void stop();
    void setCodeTypes(String code, int min, int max);
    View prepare();
}
