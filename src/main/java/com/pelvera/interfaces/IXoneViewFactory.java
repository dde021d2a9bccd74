package com.pelvera.interfaces;

import android.content.Context;
import android.view.View;

/**
 * A factory of custom views loaded from a plugin package.
 */
public interface IXoneViewFactory {
    boolean isInitialized();

    void init(Context context);

    <T extends View> T getNewView(Context context);
}
