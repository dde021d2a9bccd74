package com.pelvera.android.framework.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvera.interfaces.ILoadingScreen;

/**
 * The loading screen shown while a script or a node runs: a spinner with a text over a dimmed
 * window. It cannot be cancelled by the user.
 */
public class LoadingScreenDialog extends Dialog implements ILoadingScreen {

    private final TextView vText;

    public LoadingScreenDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        LinearLayout vRoot = new LinearLayout(context);
        vRoot.setOrientation(LinearLayout.VERTICAL);
        vRoot.setGravity(Gravity.CENTER);
        int nPadding = (int) (24 * context.getResources().getDisplayMetrics().density);
        vRoot.setPadding(nPadding, nPadding, nPadding, nPadding);
        ProgressBar vProgress = new ProgressBar(context);
        vProgress.setIndeterminate(true);
        vRoot.addView(vProgress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        vText = new TextView(context);
        vText.setTextColor(Color.WHITE);
        vText.setGravity(Gravity.CENTER);
        vText.setPadding(0, nPadding / 2, 0, 0);
        vRoot.addView(vText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(vRoot);
        Window window = getWindow();
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setLoadingText(CharSequence sText) {
        vText.setText(sText);
    }

    public void setLoadingText(int nResId) {
        vText.setText(nResId);
    }
}
