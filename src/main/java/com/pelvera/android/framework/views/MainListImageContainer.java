/*
 * Horizontal, centred container holding an indeterminate progress bar and an image view, both
 * added hidden by init. create gives both children the same size, resolved from dimension strings.
 * The show and hide methods change visibility directly on the UI thread. On any other thread they
 * post the change to the view's queue, so it happens later on the UI thread. Every instance gets
 * the fixed id R.id.editimgframe.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.RequiresApi;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.ui.runtime.UiUtils;

public class MainListImageContainer extends LinearLayout {
    /**
     * Set once in init. The null checks in the show and hide methods guard their use.
     */
    ProgressBar vProgressBar;
    ImageView vImageView;

    public MainListImageContainer(Context context) {
        super(context);
        init();
    }

    public MainListImageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MainListImageContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();

    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public MainListImageContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Every instance shares this id, so a lookup by it returns whichever matching view is
        // found first.
        this.setId(R.id.editimgframe);
        this.setGravity(Gravity.CENTER);
        this.setOrientation(LinearLayout.HORIZONTAL);
        // Wrap-content params for the container itself. A parent that adds it with other params
        // replaces these.
        this.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The progress bar gets a themed context while the image view uses the plain one.
        vProgressBar = new ProgressBar(UiUtils.getNewThemedContext(getContext()));
        vProgressBar.setVisibility(View.GONE);
        vProgressBar.setIndeterminate(true);
        // Adding with a width and height gives each child LayoutParams, so create can later read
        // and change them without a null check.
        this.addView(vProgressBar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        vImageView = new ImageView(this.getContext());
        vImageView.setVisibility(View.GONE);
        this.addView(vImageView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Both strings go through Utils.getDimensionFromString with the app's base width or height,
     * the aux value and WRAP_CONTENT. The two resulting pixel sizes are applied to both children,
     * so the spinner takes the same space as the image.
     */
    public void create(String sWidth, String sHeight, int nAuxWidth, int nAuxHeight) {
        xoneApp theApp = xoneApp.get();

        int nWidth = Utils.getDimensionFromString(theApp, sWidth, theApp.getBaseWidth(), 0, nAuxWidth, LayoutParams.WRAP_CONTENT);
        int nHeight = Utils.getDimensionFromString(theApp, sHeight, theApp.getBaseHeight(), 0, nAuxHeight, LayoutParams.WRAP_CONTENT);

        ViewGroup.LayoutParams pProgressParams = vProgressBar.getLayoutParams();
        pProgressParams.width = nWidth;
        pProgressParams.height = nHeight;
        vProgressBar.setLayoutParams(pProgressParams);

        ViewGroup.LayoutParams pImageViewParams = vImageView.getLayoutParams();
        pImageViewParams.width = nWidth;
        pImageViewParams.height = nHeight;
        vImageView.setLayoutParams(pImageViewParams);
    }

    public void showProgressBar() {
        if (this.vProgressBar == null) {
            return;
        }

        // Off the UI thread the change is only queued, so the bar may still be hidden when this
        // method returns. Queued calls run in the order they were posted.
        if (Utils.isUiThread()) {
            this.vProgressBar.setVisibility(View.VISIBLE);
        } else {
            this.post(new Runnable() {
                @Override
                public void run() {
                    if (vProgressBar != null) {
                        vProgressBar.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    public void hideProgressBar() {
        if (this.vProgressBar == null) {
            return;
        }

        if (Utils.isUiThread()) {
            this.vProgressBar.setVisibility(View.GONE);
        } else {
            this.post(new Runnable() {
                @Override
                public void run() {
                    if (vProgressBar != null) {
                        vProgressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Returns the image view at once, even when making it visible was only posted, so the caller
     * can set its content before it appears.
     */
    public ImageView showImageView() {
        if (this.vImageView == null) {
            return null;
        }

        if (Utils.isUiThread()) {
            this.vImageView.setVisibility(View.VISIBLE);
        } else {
            this.post(new Runnable() {
                @Override
                public void run() {
                    if (vImageView != null) {
                        vImageView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        return this.vImageView;
    }

    public void hideImageView() {
        if (this.vImageView == null) {
            return;
        }

        if (Utils.isUiThread()) {
            this.vImageView.setVisibility(View.GONE);
        } else {
            this.post(new Runnable() {
                @Override
                public void run() {
                    if (vImageView != null) {
                        vImageView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    public ImageView getImageView() {
        return vImageView;
    }
}
