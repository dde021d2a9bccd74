/*
 * Renders one video property of a data object as a ConstraintLayout. createView and Refresh read
 * that property's attributes (path, autoplay, background image, button images, tint colour,
 * readonly, size) and work out whether it is hidden or locked. They size the container and any
 * embedded player, load the background and, when editing is allowed, show record and clear buttons
 * whose clicks go to the content's listener. Playback is handed to a PlayVideoRunnable posted on
 * the UI handler. The buttons and their row are built once and reused; later calls only toggle
 * their visibility, and bExternalEnabled decides whether touches reach the children.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.runnables.PlayVideoRunnable;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.format.FrameworkUtils;
import com.pelvera.utils.LocalizationUtils;

import java.io.IOException;
import java.util.List;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XOneVideo extends ConstraintLayout implements IXoneView {
    private String sPropName;
    private String sPath;
    private String sImgBk;
    private String sForecolor;
    private String sImgVideo;
    private String sImgDelete;

    private int nWidth;
    private int nHeight;

    /**
     * Defaults to true when the keep-aspect-ratio attribute is absent, and is passed on to
     * PlayVideoRunnable.
     */
    private boolean bKeepAspectRatio;

    /**
     * Holds the result of ControlsUtils.isPropertyVisible; when true the whole control and its
     * buttons are set to GONE.
     */
    private boolean bDisableVisible;
    private boolean bDisableEdit;
    private boolean bReadOnly;
    private boolean bAutoPlay;
    /**
     * Cleared at the start of createView and set only at its end, so an exception part way through
     * leaves isCreated() reporting false.
     */
    private boolean bIsCreated;
    /**
     * When false, onInterceptTouchEvent takes every touch so child buttons and the player get
     * none.
     */
    private boolean bExternalEnabled;

    private LinearLayout linearLayoutButtons;
    private ImageButton videoButton;
    private ImageButton deleteButton;

    public XOneVideo(Context context) {
        super(context);
    }

    public XOneVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XOneVideo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void createView(Context context, IXoneAndroidApp app, IEditBaseContent content, IXoneObject xoneobject,
                           XoneDataLayout dataLayout, Boolean bIsChanged, Boolean bMultiSelected,
                           Boolean bExtraProps, Boolean bLocked, IXoneCSSBaseObject xoneCSSBase,
                           int nIndPadLeft, int nIndPadTop, int nIndPadRight, int nIndPadBottom, int nShowVideo,
                           List<FrameBitmapData> lstFrameBitmapData, int nZoomFactorX, int nZoomFactorY) throws Exception {
        // Reset first so the control reads as not created while it is being built.
        bIsCreated = false;
        bExternalEnabled = true;
        sPropName = dataLayout.getPropData().getPropName();
        bAutoPlay = StringUtils.ParseBoolValue(xoneobject.FieldPropertyValue(sPropName, "autoplay"), false);
        // The raw path attribute is resolved to an absolute path using the app name and execution
        // path before being handed to the player runnable.
        sPath = FrameworkUtils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), xoneobject, sPropName, xoneobject.FieldPropertyValue(sPropName, "path"));

        sImgBk = xoneobject.FieldPropertyValue(sPropName, "imgbk");

        sForecolor = xoneobject.FieldPropertyValue(sPropName, "forecolor");
        sImgVideo = xoneobject.FieldPropertyValue(sPropName, "img-video");
        sImgDelete = xoneobject.FieldPropertyValue(sPropName, "img-delete");
        bReadOnly = StringUtils.ParseBoolValue(xoneobject.FieldPropertyValue(sPropName, "readonly"), false);

        // Must run before the visibility branches below, since it sets bDisableVisible and
        // bDisableEdit; a true bLocked forces editing off.
        evaluateDisables(xoneobject, dataLayout, bLocked);
        ControlsUtils.applyPaddingToView(this, xoneobject, sPropName, nIndPadLeft, nIndPadTop, nIndPadRight, nIndPadBottom, nZoomFactorX, nZoomFactorY);


        // Sizes are parsed relative to the app's base width and height with the indent padding;
        // refreshSize treats a negative result as WRAP_CONTENT.
        nWidth = Utils.getDimensionFromString(context, xoneobject.FieldPropertyValue(sPropName, "width"),
                app.getBaseWidth(), nIndPadLeft, nIndPadRight);
        nHeight = Utils.getDimensionFromString(context, xoneobject.FieldPropertyValue(sPropName, "height"),
                app.getBaseHeight(),  nIndPadTop, nIndPadBottom);

        bKeepAspectRatio = StringUtils.ParseBoolValue(xoneobject.FieldPropertyValue(sPropName, "keep-aspect-ratio"), true);

        // refreshSize writes into the existing layout params, so this view must already have
        // params when createView runs.
        refreshSize(nZoomFactorX, nZoomFactorY);

        // The same property name is set as the tag on both buttons, letting the shared click
        // listener tell which property was clicked.
        setTag(sPropName);

        // Hidden case: the buttons are hidden only when both already exist, and no background,
        // buttons or playback are set up.
        if (bDisableVisible) {
            setVisibility(GONE);
            if (deleteButton != null && videoButton != null) {
                deleteButton.setVisibility(GONE);
                videoButton.setVisibility(GONE);
            }
        } else {
            // Background is applied before the buttons; it may be deferred until the view has a
            // real size.
            applyBackground(xoneobject);

            // Readonly or non-editable controls keep any existing buttons hidden and never create
            // them.
            if (!bReadOnly) {
                if (!bDisableEdit) {
                    // First editable pass builds both buttons; if only one of them exists, neither
                    // branch runs and nothing changes.
                    if (deleteButton == null && videoButton == null) {
                        createButtonsActions(context, xoneobject, content);
                        deleteButton.setVisibility(VISIBLE);
                        videoButton.setVisibility(VISIBLE);
                    } else if (deleteButton != null && videoButton != null) {
                        deleteButton.setVisibility(VISIBLE);
                        videoButton.setVisibility(VISIBLE);
                    }
                } else {
                    if (deleteButton != null && videoButton != null) {
                        deleteButton.setVisibility(GONE);
                        videoButton.setVisibility(GONE);
                    }
                }
            } else {
                if (deleteButton != null && videoButton != null) {
                    deleteButton.setVisibility(GONE);
                    videoButton.setVisibility(GONE);
                }
            }

            // Playback is requested only when nShowVideo is exactly 1, and is posted at the front
            // of the UI queue so it runs ahead of other pending messages.
            if (nShowVideo == 1) {
                content.getUiHandler().postAtFrontOfQueue(new PlayVideoRunnable(
                        content.getXoneActivity(),
                        xoneobject,
                        content.getWebViewVideoPlayers(),
                        this,
                        sPropName,
                        bDisableEdit,
                        bAutoPlay,
                        sPath,
                        bKeepAspectRatio
                ));
            }

            setVisibility(VISIBLE);
        }

        // Reached only when every step above finished without throwing.
        bIsCreated = true;
    }

    @Override
    public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent content, IXoneObject xoneobject, XoneDataLayout dataLayout, Boolean bExtraProps, IXoneCSSBaseObject xoneCSSBase, int nIndPadLeft, int nIndPadTop, int nIndPadRight, int nIndPadBottom, int nShowVideo, List<FrameBitmapData> lstFrameBitmapData, int nZoomFactorX, int nZoomFactorY) throws Exception {
        // Repeats the reads from createView but leaves bIsCreated and the view tag untouched.
        sPropName = dataLayout.getPropData().getPropName();
        bAutoPlay = StringUtils.ParseBoolValue(xoneobject.FieldPropertyValue(sPropName, "autoplay"), false);
        sPath = FrameworkUtils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), xoneobject, sPropName, xoneobject.FieldPropertyValue(sPropName, "path"));

        sImgBk = xoneobject.FieldPropertyValue(sPropName, "imgbk");
        sForecolor = xoneobject.FieldPropertyValue(sPropName, "forecolor");
        sImgVideo = xoneobject.FieldPropertyValue(sPropName, "img-video");
        sImgDelete = xoneobject.FieldPropertyValue(sPropName, "img-delete");
        bReadOnly = StringUtils.ParseBoolValue(xoneobject.FieldPropertyValue(sPropName, "readonly"), false);

        // Here bExtraProps is the value evaluateDisables takes as its lock flag, so true forces
        // editing off.
        evaluateDisables(xoneobject, dataLayout, bExtraProps);
        ControlsUtils.applyPaddingToView(this, xoneobject, sPropName, nIndPadLeft, nIndPadTop, nIndPadRight, nIndPadBottom, nZoomFactorX, nZoomFactorY);

        nWidth = Utils.getDimensionFromString(context, xoneobject.FieldPropertyValue(sPropName, "width"),
                app.getBaseWidth(), nIndPadLeft, nIndPadRight);
        nHeight = Utils.getDimensionFromString(context, xoneobject.FieldPropertyValue(sPropName, "height"),
                app.getBaseHeight(),  nIndPadTop, nIndPadBottom);

        refreshSize(nZoomFactorX, nZoomFactorY);

        if (bDisableVisible) {
            setVisibility(GONE);
            if (deleteButton != null && videoButton != null) {
                deleteButton.setVisibility(GONE);
                videoButton.setVisibility(GONE);
            }
        } else {
            applyBackground(xoneobject);

            // In this pass button visibility depends only on bDisableEdit, not on the readonly
            // attribute.
            if (!bDisableEdit) {
                if (deleteButton == null && videoButton == null) {
                    createButtonsActions(context, xoneobject, content);
                    deleteButton.setVisibility(VISIBLE);
                    videoButton.setVisibility(VISIBLE);
                } else if (deleteButton != null && videoButton != null) {
                    deleteButton.setVisibility(VISIBLE);
                    videoButton.setVisibility(VISIBLE);
                }
            } else {
                if (deleteButton != null && videoButton != null) {
                    deleteButton.setVisibility(GONE);
                    videoButton.setVisibility(GONE);
                }
            }

            if (nShowVideo == 1) {
                content.getUiHandler().postAtFrontOfQueue(new PlayVideoRunnable(
                        content.getXoneActivity(),
                        xoneobject,
                        content.getWebViewVideoPlayers(),
                        this,
                        sPropName,
                        bDisableEdit,
                        bAutoPlay,
                        sPath,
                        bKeepAspectRatio
                ));
            }

            setVisibility(VISIBLE);
        }
    }

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    @Override
    public void setExternalEnabled(boolean enabled) {
        bExternalEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true claims the gesture for this view's own onTouchEvent, so buttons and
        // player get no touches while externally disabled.
        if (!bExternalEnabled)
            return true;

        return super.onInterceptTouchEvent(ev);
    }

    IXoneAndroidApp getApp() {
        // Relies on the Application object implementing IXoneAndroidApp; otherwise the cast throws
        // ClassCastException.
        return (IXoneAndroidApp) getContext().getApplicationContext();
    }

    private void applyBackground(IXoneObject xoneObject) throws Exception {
        // With no imgbk attribute the current background is left as it is.
        if (TextUtils.isEmpty(sImgBk))
            return;

        final String sBackgroundImage = FrameworkUtils.getAbsolutePath(getApp().getAppName(),
                getApp().getExecutionPath(), xoneObject, sPropName, sImgBk);

        if (TextUtils.isEmpty(sBackgroundImage))
            return;

        // When both sizes are known the image is decoded at that size now; a zero or negative
        // width or height (for example WRAP_CONTENT from -1) defers loading instead.
        if (nWidth > 0 && nHeight > 0) {
            final Drawable drawable = getApp().loadExternalFixedDrawableFile(sBackgroundImage,
                    0,
                    nWidth,
                    nHeight,
                    false);

            // setBackground exists from API 16; older versions use the equivalent
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                setBackground(drawable);
            else
                setBackgroundDrawable(drawable);
        } else {
            // Size not known yet, wait for layout to load the background
            post(new Runnable() {
                // Runs later from the view's message queue and reads the size the view has at that
                // moment.
                @Override
                public void run() {
                    try {
                        int nWidth = getWidth();
                        int nHeight = getHeight();

                        Drawable drawable = getApp().loadExternalFixedDrawableFile(sBackgroundImage,
                                0,
                                nWidth,
                                nHeight,
                                false);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            setBackground(drawable);
                        else
                            setBackgroundDrawable(drawable);
                    } catch (Exception e) {
                        // Failures are only printed, leaving the previous background in place.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void createButtonsActions(Context context, IXoneObject xoneobject, IEditBaseContent content) throws Exception {
        // The button row is created once, filling this layout with start gravity; as a default
        // LinearLayout it lays the buttons out horizontally.
        if (linearLayoutButtons == null) {
            linearLayoutButtons = new LinearLayout(context);
            linearLayoutButtons.setGravity(Gravity.START);
            linearLayoutButtons.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            this.addView(linearLayoutButtons);
        }

        // img-width and img-height fall back to 48 when missing, and are converted through
        // Utils.toPixels before sizing the buttons.
        int nImageWidth = (int) Utils.toPixels(context,
                NumberUtils.SafeToInt(xoneobject.FieldPropertyValue(sPropName, "img-width"), 48));
        int nImageHeight = (int) Utils.toPixels(context,
                NumberUtils.SafeToInt(xoneobject.FieldPropertyValue(sPropName, "img-height"), 48));

        // The video button is added first, so it comes before the delete button in the row.
        videoButton = generateButton(context, nImageWidth, nImageHeight, R.id.editvideoshut, R.drawable.video_camera, content);
        deleteButton = generateButton(context, nImageWidth, nImageHeight, R.id.editphotoclear, R.drawable.delete2, content);
    }

    private ImageButton generateButton(Context context, int nImageWidth, int nImageHeight,
                                       int nImageId, int nDrawableId, IEditBaseContent content) throws IOException {
        // Looking up by id first means an existing button is returned as is and never added to the
        // row twice.
        ImageButton oImageButton = findViewById(nImageId);

        if (oImageButton == null) {
            Drawable imageDrawable = getImageDrawable(nImageId, nDrawableId, nImageWidth, nImageHeight);

            // forecolor tints the icon with SRC_ATOP; a string Color.parseColor cannot read throws
            // IllegalArgumentException out of this call.
            if (imageDrawable != null && !StringUtils.IsEmptyString(sForecolor))
                imageDrawable.setColorFilter(Color.parseColor(sForecolor), PorterDuff.Mode.SRC_ATOP);

            oImageButton = new ImageButton(context);
            oImageButton.setId(nImageId);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                oImageButton.setBackground(imageDrawable);
            else
                oImageButton.setBackgroundDrawable(imageDrawable);

            oImageButton.setTag(sPropName);
            // The content object is the click listener for both buttons and tells them apart by id
            // and tag.
            oImageButton.setOnClickListener(content);

            // A disabled button is added hidden and without explicit layout params.
            if(bDisableEdit) {
                oImageButton.setVisibility(GONE);
            } else {
                oImageButton.setVisibility(VISIBLE);

                // A newly constructed ImageButton has no layout params yet, so the else branch
                // normally supplies them.
                ViewGroup.LayoutParams layoutParams = oImageButton.getLayoutParams();

                if (layoutParams != null) {
                    layoutParams.width = nImageWidth;
                    layoutParams.height = nImageHeight;
                } else {
                    // LinearLayout converts these to its own params on addView, keeping the width
                    // and height.
                    layoutParams = new ConstraintLayout.LayoutParams(nImageWidth, nImageHeight);
                }

                oImageButton.setLayoutParams(layoutParams);
            }

            // Must run after the background is set, because the ripple is layered over that
            // background.
            addRippleEffect(oImageButton);

            linearLayoutButtons.addView(oImageButton);
        }

        return oImageButton;
    }

    private Drawable getImageDrawable(int nImageId, int drawable, int nImageWidth, int nImageHeight) throws IOException {
        Drawable returnDrawable = null;

        // A custom image from img-video or img-delete wins; when it cannot be loaded the bundled
        // drawable is used, and any other id yields null.
        if (nImageId == R.id.editvideoshut) {
            returnDrawable = getImage(sImgVideo, nImageWidth, nImageHeight);

            if (returnDrawable == null) {
                returnDrawable = getResources().getDrawable(drawable);
            }
        } else if (nImageId == R.id.editphotoclear) {
            returnDrawable = getImage(sImgDelete, nImageWidth, nImageHeight);

            if (returnDrawable == null) {
                returnDrawable = getResources().getDrawable(drawable);
            }
        }

        return returnDrawable;
    }

    private Drawable getImage(String sImageName, int nImageWidth, int nImageHeight) throws IOException {
        IXoneAndroidApp app = getApp();
        Context ctx = (Context) app;

        // The file name is resolved to an absolute path, then swapped for a localized variant when
        // the app uses translations, and loaded at the button size.
        String sFinalFileName = Utils.getAbsolutePath(ctx, app.getAppName(), app.getExecutionPath(), sImageName, false, 2);
        sFinalFileName = LocalizationUtils.getLocaleFileName(ctx, sFinalFileName, app.useTranslation());

        return app.loadExternalFixedDrawableFile(ctx, sFinalFileName, 0, nImageWidth, nImageHeight);
    }

    private void addRippleEffect(View view) {
        // Ripples need Lollipop or later; older versions keep the plain background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        final TypedArray typedArray = view.getContext().getTheme()
                .obtainStyledAttributes(new int[] { android.R.attr.selectableItemBackground});

        try {
            final Drawable selectableBackground = typedArray.getDrawable(0);
            // The existing background sits at the bottom and the theme's selectable ripple on top,
            // so the icon stays visible under the touch feedback.
            final Drawable[] layers = {view.getBackground(), selectableBackground};
            final LayerDrawable layerDrawable = new LayerDrawable(layers);

            view.setBackground(layerDrawable);
        } finally {
            // The TypedArray is recycled even if building the layers throws.
            typedArray.recycle();
        }
    }

    private void refreshSize(int nZoomFactorX, int nZoomFactorY) {
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();

        // A non-negative size is scaled by the zoom factor through Utils.getZoom, while a negative
        // one becomes WRAP_CONTENT; so nWidth -1 wraps content, while 0 is zoomed and stays a
        // size.
        if (nWidth >= 0)
            layoutParams.width = Utils.getZoom(nWidth, nZoomFactorX);
        else
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

        if (nHeight >= 0)
            layoutParams.height = Utils.getZoom(nHeight, nZoomFactorY);
        else
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        setLayoutParams(layoutParams);

        // Any embedded player child gets the same final width and height as this container.
        final View videoPlayer = getVideoPlayer();

        if (videoPlayer != null) {
            ViewGroup.LayoutParams params = videoPlayer.getLayoutParams();

            // A player without params gets new FrameLayout params of that size; otherwise its
            // existing params are resized in place.
            if(params == null)
                params = new FrameLayout.LayoutParams(layoutParams.width, layoutParams.height);
            else {
                params.width = layoutParams.width;
                params.height = layoutParams.height;
            }
            videoPlayer.setLayoutParams(params);

            if (videoPlayer instanceof VideoView) {
                final VideoView videoView = (VideoView) videoPlayer;
                final SurfaceHolder surfaceHolder = videoView.getHolder();

                // A VideoView's surface buffer is also fixed to the layout size so the picture
                // matches the container.
                if (surfaceHolder != null)
                    surfaceHolder.setFixedSize(layoutParams.width, layoutParams.height);
            }
        }
    }

    /**
     * A locked control is never editable; otherwise the data layout's disabled rule decides.
     */
    private void evaluateDisables(IXoneObject xoneobject, XoneDataLayout dataLayout, boolean bLocked) throws Exception {
        bDisableVisible = ControlsUtils.isPropertyVisible(xoneobject, dataLayout, sPropName);

        if(bLocked)
            bDisableEdit = true;

        if (!bLocked)
            bDisableEdit = ControlsUtils.isPropertyDisabled(xoneobject, dataLayout, sPropName);
    }

    /**
     * Prefers the native player id and falls back to the web view player; the unchecked cast means
     * a wrong T at the call site fails with ClassCastException there.
     */
    private <T extends View> T getVideoPlayer() {
        View videoPlayer = findViewById(R.id.videoplayer);

        if (videoPlayer == null)
            videoPlayer = findViewById(R.id.webviewplayer);

        return (T) videoPlayer;
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        // This control has no CSS item, so callers always get null.
        return null;
    }
}
