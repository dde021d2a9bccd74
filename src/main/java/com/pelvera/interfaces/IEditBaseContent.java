package com.pelvera.interfaces;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;

import com.pelvera.layout.XoneDataLayout;
import com.pelvera.properties.PropData;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A container that shows the controls of a form or list: it lays them out, refreshes and
 * animates them, and takes their click, touch, focus and check events.
 */
public interface IEditBaseContent extends View.OnClickListener, View.OnLongClickListener, View.OnTouchListener,
        View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener {
    void createView(Handler uiHandler, String sPropName, XoneDataLayout dataLayout, IXoneObject dataObject,
                    int nWidthWork, int nHeightWork, int nLayoutLevel, boolean bFormPopupMode,
                    int nMaxImageWidth, int nMaxImageHeight) throws Exception;

    void refreshContentView(Context context, List<PropData> lstPropData, IXoneObject dataObject, int nParentWidth,
                            int nParentHeight, HashSet<String> lstExcludedContents, int nParentWorkWidth, int nParentWorkHeight) throws Exception;

    void refreshContentView(Context context, XoneDataLayout dataLayout, int nParentWidth, int nParentHeight, boolean bIgnoreContents,
                            HashSet<String> lstExcludedContents, int nParentWorkWidth, int nParentWorkHeight) throws Exception;

    void cleanAll() throws Exception;

    void cleanAll(boolean bFinishRequestedMainActivity, boolean bGcNow) throws Exception;

    void cleanWebViews(boolean bFinishRequestedMainActivity) throws Exception;

    void cleanWebViews(boolean bFinishRequestedMainActivity, boolean bGcNow) throws Exception;

    WebView getWebView();

    CopyOnWriteArrayList<WebView> getWebViewVideoPlayers();

    void goToOriginalUrl();

    void addViewToContentList(View view);

    void animateProperty(Context context, View view, IXoneObject dataObject, String sProperty, boolean bHorizontal, int nBaseDimension);

    void animateFrame(Context context, View view, IXoneObject dataObject, String sProperty, boolean bHorizontal, int nBaseDimension);

    void showFrameInFullScreen(Context context, View vFrameLayout, String sProperty) throws Exception;

    int getScreenWidth();

    int getScreenHeight();

    IXoneActivity getXoneActivity();

    Handler getUiHandler();
}
