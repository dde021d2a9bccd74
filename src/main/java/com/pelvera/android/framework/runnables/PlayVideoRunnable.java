/*
 * Builds and starts a video player inside a container view for one property of a data object. run
 * calls createVideo, which resolves the path, takes its authority and picks a player. Authorities
 * containing youtube or ooyala get a WebView with generated content; anything else gets a
 * VideoView with a MediaController. The same object then serves as click listener on the container
 * and touch listener on the VideoView, reusing the fields filled during setup. Errors during setup
 * go to the activity's handleError, or are printed once the activity is gone.
 */
package com.pelvera.android.framework.runnables;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.listeners.DisableEditTouchListener;
import com.pelvera.android.framework.listeners.VideoPlayerOnErrorLogger;
import com.pelvera.android.framework.listeners.VideoPlayerSeekToPreparedListener;
import com.pelvera.android.framework.views.XOneExtendedVideoView;
import com.pelvera.android.framework.webclients.XOneVideoPlayerWebClient;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.runnables.SetVisibilityRunnable;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.format.FrameworkUtils;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class PlayVideoRunnable implements Runnable, View.OnTouchListener, View.OnClickListener {

    /**
     * Weak so the runnable and its listeners do not keep the activity alive; always read through
     * getBaseActivity, which also filters out destroyed activities.
     */
    private final WeakReference<IXoneActivity> weakReferenceBaseActivity;
    private final IXoneObject dataObject;
    /**
     * List supplied by the caller; createWebViewPlayer adds the web player here after a contains
     * check, so the same WebView is never listed twice. When null, nothing is recorded.
     */
    private final CopyOnWriteArrayList<WebView> lstWebViewVideoPlayers;
    private final ViewGroup vContainer;
    private final String sProp;
    private final boolean bDisableEdit;
    private final boolean bIsAutoplay;
    /**
     * Not final: createVideo fills it from the property when the constructor received an empty
     * path.
     */
    private String sVideoPath;
    private final boolean bKeepAspectRatio;
    /**
     * Host part of the path from FrameworkUtils.getAuthority, set in createVideo; onClick reuses
     * it to choose the player type again and treats null as empty.
     */
    private String sAuthority;

    /**
     * Web player found in or added to the container; it stays null unless createWebViewPlayer ran,
     * which onClick checks.
     */
    private WebView mWebVideoView;
    /**
     * Native player set by createVideoViewPlayer; onTouch only reacts when the touched view is
     * this one.
     */
    VideoView vVideo;
    /**
     * Created lazily in onTouch to hide the controller after a delay; cancelled and cleared when
     * the controller is hidden.
     */
    private Timer timer;

    public PlayVideoRunnable(IXoneActivity baseActivity, IXoneObject dataObject, CopyOnWriteArrayList<WebView> lstWebViewPlayer,
                      ViewGroup container, String prop, boolean disableEdit, boolean isAutoplay, String path,
                      boolean keepAspectRatio) {

        this.weakReferenceBaseActivity = new WeakReference<>(baseActivity);
        this.dataObject = dataObject;
        this.lstWebViewVideoPlayers = lstWebViewPlayer;
        this.vContainer = container;
        this.sProp = prop;
        this.bDisableEdit = disableEdit;
        this.bIsAutoplay = isAutoplay;
        this.sVideoPath = path;
        this.bKeepAspectRatio = keepAspectRatio;
    }

    /**
     * Only createWebViewPlayer registers this listener on the container. A click clears the
     * container background. When autoplay is on, it also reloads the web player, choosing youtube
     * 0, ooyala 1 or anything else 2 from sAuthority, with the property's autoplay-mode attribute
     * and 0 passed as SafeToInt's fallback. The web view becomes visible even if loading throws,
     * because the exception is only printed.
     */
    @Override
    public void onClick(View view) {

        if (view == vContainer) {

            if (mWebVideoView != null) {
                vContainer.setBackgroundResource(0);
                try {
                    if (bIsAutoplay) {
                        if (sAuthority == null) {
                            sAuthority = "";
                        }
                        int nPlayerType;

                        if (sAuthority.contains("youtube")) {
                            nPlayerType = 0;
                        } else if (sAuthority.contains("ooyala")) {
                            nPlayerType = 1;
                        } else {
                            nPlayerType = 2;
                        }

                        playWebVideo(mWebVideoView, sVideoPath, nPlayerType,
                                NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "autoplay-mode"), 0));
                    }
                } catch (Exception cause) {
                    cause.printStackTrace();
                }

                mWebVideoView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Entry point: any exception from createVideo is reported through handleError instead of
     * reaching the thread that runs this.
     */
    @Override
    public void run() {
        try {
            createVideo();
        } catch (Exception cause) {
            handleError(cause);
        }
    }

    /**
     * Toggles the media controller when the VideoView is touched. It treats the last child of the
     * video's FrameLayout parent as the controller, which is why at least two children are needed.
     * Showing it schedules a TimerTask that calls onTouch again after 3000 ms with a null event;
     * the controller is then visible, so that call hides it. Visibility changes go through
     * runOnUiThread because Timer tasks run on the timer's own thread. Returns false in every
     * case, so the touch is never consumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (vVideo == null) {
            return false;
        }

        if (view != vVideo) {
            return false;
        }

        ViewParent view_parent = vVideo.getParent();
        if (!(view_parent instanceof FrameLayout)) {
            return false;
        }

        FrameLayout vLayoutParent = (FrameLayout) view_parent;

        final int nChilds = vLayoutParent.getChildCount();
        //Debe haber al menos 2 hijos
        if (nChilds <= 1) {
            return false;
        }

        IXoneActivity baseActivity = getBaseActivity();
        if (baseActivity == null) {
            return false;
        }

        View vMediaController = vLayoutParent.getChildAt(nChilds - 1);
        if (vMediaController.getVisibility() == View.GONE) {
            baseActivity.runOnUiThread(new SetVisibilityRunnable(vMediaController, View.VISIBLE));
            if (timer == null) {
                timer = new Timer();
            }
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTouch(vVideo, null);
                }
            }, 3000);
        } else {
            if (timer != null) {
                // A cancelled Timer cannot schedule again, so it is dropped and the next show
                // creates a fresh one.
                timer.cancel();
                timer = null;
            }
            baseActivity.runOnUiThread(new SetVisibilityRunnable(vMediaController, View.GONE));
        }

        return false;
    }

    /**
     * Configures the WebView for embedded playback and loads content by player type. Type 0 builds
     * an HTML page that embeds a flash player with the path as its video parameter. Type 1 builds
     * an embed page whose flashvars carry an embed code. Any other type loads the path directly
     * with an autoplay parameter. The WebView client is set last, tied to the data object,
     * property and container.
     */
    private void playWebVideo(WebView webView, String sVideoPath, int nPlayerType, int autoplayMode) {
        if (webView == null) {
            return;
        }

        WebSettings webSettings = webView.getSettings();
        if (webSettings == null) {
            return;
        }

        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setLoadWithOverviewMode(true);
        webView.setInitialScale(2);

        webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

        if (nPlayerType == 0) {
            webView.loadDataWithBaseURL(null,
                    "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head>" +
                            "<body style=\"margin:0; pading:0; background-color: black;\">" +
                            "<embed style=\"width:100%; height:100%\" "+
                            "src=\"./FLVPlayer.swf?fullscreen=true&video="+
                            sVideoPath +
                            "\" autoplay=\"true\" quality=\"high\" bgcolor=\"#000000\" name=\"VideoPlayer\" align=\"middle\" allowScriptAccess=\"*\" allowFullScreen=\"true\" type=\"application/x-shockwave-flash\" "+
                            "pluginspage=\"http://www.macromedia.com/go/getflashplayer\">"+
                            "</embed>"+
                            "</body></html>", "text/html", "utf-8", null);
        }
        else {
            if (nPlayerType == 1) {
                StringBuilder sb = new StringBuilder();

                sb.append("<!DOCTYPE html>")
                        .append("<html>")
                        .append("<head>")
                        .append("<meta charset=\"utf-8\">")
                        .append("</head>")
                        .append("<body style=\"margin:0; pading:0; background-color: black;\">")
                        .append("<embed style=\"width:100%; height:100%\" ")
                        .append("src=\"").append(sVideoPath).append("\" ");
                sb.append("bgcolor='#000000' name='ooyalaPlayer_2wsyk_h3edkka8' align='middle' play='true' loop='false' allowscriptaccess='always' allowfullscreen='true' type='application/x-shockwave-flash' ");
                sb.append("flashvars='&embedCode=");


                // Uses the value of an embedcode key, matched case-insensitively, from the query;
                // for example a query of a=1&embedCode=xyz yields xyz. A key with no value is
                // skipped. Only the parameter is reassigned, not the field. If the URI cannot be
                // parsed or has no query, the exception is printed and the full path is appended
                // instead.
                try {
                    URI uri = new URI(sVideoPath);
                    String query = uri.getQuery();
                    String[] fields = query.split("&");
                    for (String field : fields) {
                        String[] key_value = field.split("=");
                        if (key_value[0].toLowerCase().equals("embedcode")) {
                            if (key_value.length > 1) {
                                sVideoPath = key_value[1];
                                break;
                            }
                        }
                    }
                }
                catch (Exception cause) {
                    cause.printStackTrace();
                }

                sb.append(sVideoPath);

                sb.append("&videoPcode=YOUR_OOYALA_PCODE' >")
                        .append("</embed>")
                        .append("</body>")
                        .append("</html>");

                webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
            }
            else {
                // Joins the autoplay parameter with & when the path already holds a '?', otherwise
                // with '?'; for example v.mp4?x=1 with mode 1 becomes v.mp4?x=1&autoplay=1.
                if (sVideoPath.indexOf("?") > 0) {
                    webView.loadUrl(sVideoPath + "&autoplay=" + autoplayMode);
                } else {
                    webView.loadUrl(sVideoPath + "?autoplay=" + autoplayMode);
                }
            }
        }

        webView.setWebViewClient(new XOneVideoPlayerWebClient(dataObject, sProp, vContainer));

    }
    public void createVideo() throws Exception {

        IXoneActivity baseActivity = getBaseActivity();
        if (baseActivity == null) {
            return;
        }

        if (baseActivity instanceof XoneBaseActivity) {
            if (!((XoneBaseActivity)baseActivity).updateLastFocusedView()) {
                return;
            }
        }

        if (vContainer == null) {
            return;
        }

        // Runs before the empty-property check, so the activity's selection is updated even when
        // nothing is played.
        baseActivity.setPropSelected(sProp);
        baseActivity.setSelectedView(null);

        if (TextUtils.isEmpty(sProp)) {
            return;
        }

        //Si no hay path, se obtiene de la propiedad "path".
        boolean emptyPath = StringUtils.IsEmptyString(sVideoPath);
        if (emptyPath) {
            final IXoneAndroidApp app = xoneApp.get();
            sVideoPath = FrameworkUtils.getAbsolutePath(app.getAppName(), app.getExecutionPath(),
                    dataObject, sProp, dataObject.FieldPropertyValue(sProp, "path"));
        }

        sAuthority = FrameworkUtils.getAuthority(sVideoPath);

        int nPlayerType = -1;

        if (!TextUtils.isEmpty(sAuthority)) {
            if (sAuthority.contains("youtube")) {
                nPlayerType = 0;
            } else if (sAuthority.contains("ooyala")) {
                nPlayerType = 1;
            }
        }

        // Cases 0 and 1 both go to the web player, which derives its own type from the authority
        // string.
        switch (nPlayerType) {
            case 0:
                createWebViewPlayer(sAuthority);
                break;
            case 1:
                createWebViewPlayer(sAuthority);
                break;
            default:
                createVideoViewPlayer();
        }
    }

    /**
     * Reuses the WebView with id webviewplayer in the container, or creates one filling the
     * container and inserts it at index 0, ahead of existing children. It is tagged with the
     * property name, loaded, enabled only when editing is allowed and made visible. The container
     * is then made clickable with this object as its listener, so a tap runs onClick.
     */
    private void createWebViewPlayer(String sPlayerType) throws Exception {

        int nPlayerType;
        Context context;

        IXoneActivity baseActivity = getBaseActivity();
        if (baseActivity == null) {
            return;
        }

        mWebVideoView = vContainer.findViewById(R.id.webviewplayer);
        if (mWebVideoView == null) {

            // The cast requires the activity object to also be an Android Context.
            context = (Context) baseActivity;
            mWebVideoView = new WebView(context);
            vContainer.addView(mWebVideoView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mWebVideoView.setId(R.id.webviewplayer);
        }

        mWebVideoView.setOnTouchListener(new DisableEditTouchListener(bDisableEdit));
        mWebVideoView.setTag(sProp);

        //Mantenemos una referencia al reproductor.
        if (lstWebViewVideoPlayers != null) {
            if (!lstWebViewVideoPlayers.contains(mWebVideoView)) {
                lstWebViewVideoPlayers.add(mWebVideoView);
            }
        }

        if (sPlayerType.contains("youtube")) {
            nPlayerType = 0;
        } else if (sPlayerType.contains("ooyala")) {
            nPlayerType = 1;
        } else {
            nPlayerType = 2;
        }

        playWebVideo(mWebVideoView, sVideoPath, nPlayerType,
                NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "autoplay-mode"), 0));

        mWebVideoView.requestFocus();
        mWebVideoView.setVisibility(View.VISIBLE);
        mWebVideoView.setEnabled(!bDisableEdit);

        vContainer.setClickable(true);
        vContainer.setOnClickListener(this);
    }

    /**
     * Reuses an existing VideoView with id videoplayer, or builds an XOneExtendedVideoView with
     * the aspect-ratio flag, an error logger and wrap-content size, constrained to all parent
     * edges inside a ConstraintLayout. The source is the online URI when getOnlineUri returns one,
     * else a non-empty local path. With neither, the video and any controller are hidden and the
     * container shows the no_video drawable. Otherwise playback starts only when autoplay is on
     * and editing is not disabled.
     */
    private void createVideoViewPlayer() {
        View videoReferenceView = vContainer.findViewById(R.id.videoplayer);
        if (videoReferenceView instanceof  VideoView) {
            vVideo = (VideoView)videoReferenceView;
        }
        else {

            IXoneActivity baseActivity = getBaseActivity();
            if (baseActivity == null) {
                return;
            }

            vVideo = new XOneExtendedVideoView((Context) baseActivity);
            ((XOneExtendedVideoView)vVideo).init(bKeepAspectRatio);
            vVideo.setOnErrorListener(new VideoPlayerOnErrorLogger());
            final ViewGroup.LayoutParams layoutParams;
            if (vContainer instanceof ConstraintLayout) {
                layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);

                ConstraintLayout.LayoutParams frameLayoutLayoutParams = (ConstraintLayout.LayoutParams) layoutParams;
                frameLayoutLayoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                frameLayoutLayoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                frameLayoutLayoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                frameLayoutLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            }
            else {
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            vContainer.addView(vVideo, layoutParams);

            vVideo.setId(R.id.videoplayer);
        }

        // Ends up true whenever any source was set, URI or path, and decides below whether the
        // player is shown.
        boolean fromURI = false;
        Uri uri = FrameworkUtils.getOnlineUri(sVideoPath);

        if (uri != null) {
            fromURI = true;
        }

        if (fromURI) {
            vVideo.setVideoURI(uri);
        }
        else {
            if (!TextUtils.isEmpty(sVideoPath)) {
                vVideo.setVideoPath(sVideoPath);
                fromURI = true;
            }
        }

        if (!fromURI) {
            vVideo.setVisibility(View.GONE);
            MediaController mediaController = vContainer.findViewById(R.id.videoplayer_mediacontroller);
            if (mediaController != null) {
                mediaController.setVisibility(View.GONE);
            }

            vContainer.setBackgroundResource(R.drawable.no_video);
        }
         else {
            vContainer.setBackgroundResource(0);

            addMediaController(vContainer, vVideo);

            vVideo.setOnTouchListener(this);
            vVideo.setOnPreparedListener(new VideoPlayerSeekToPreparedListener(vVideo));
            vVideo.requestFocus();
            vVideo.setVisibility(View.VISIBLE);

            if (!bDisableEdit && bIsAutoplay) {
                vVideo.start();
            }
        }
    }

    /**
     * If a controller with id videoplayer_mediacontroller already exists, it is made visible and
     * nothing else happens. Otherwise a new one is created, bound to the video and appended to the
     * container at full width, pinned to the bottom when the container is a ConstraintLayout.
     */
    private void addMediaController(ViewGroup vContainer, VideoView vVideo) {
        MediaController mediaController = vContainer.findViewById(R.id.videoplayer_mediacontroller);
        if (mediaController != null) {
            mediaController.setVisibility(View.VISIBLE);
            return;
        }

        mediaController = new MediaController(vVideo.getContext());
        mediaController.setVisibility(View.VISIBLE);
        mediaController.setId(R.id.videoplayer_mediacontroller);
        vVideo.setMediaController(mediaController);

        // A View that already has a parent cannot be added to another ViewGroup, so it is detached
        // first.
        ViewParent viewParent = mediaController.getParent();
        if (viewParent instanceof ViewGroup) {
            ((ViewGroup)viewParent).removeView(mediaController);
        }

        final ViewGroup.MarginLayoutParams layoutParams;
        if (vContainer instanceof ConstraintLayout) {
            layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((ConstraintLayout.LayoutParams)layoutParams).bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        }
        else {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        vContainer.addView(mediaController, layoutParams);
    }

    /**
     * Returns the activity only while it is still referenced and not reported destroyed; callers
     * treat null as a reason to skip the work.
     */
    public IXoneActivity getBaseActivity() {
        final IXoneActivity baseActivity = weakReferenceBaseActivity.get();
        if (baseActivity == null) {
            return null;
        }
        if (baseActivity.isDestroyedCompat()) {
            return null;
        }
        return baseActivity;
    }

    /**
     * Once the activity is gone, the exception can only be printed.
     */
    private void handleError(Throwable cause) {
        final IXoneActivity baseActivity = getBaseActivity();
        if (baseActivity != null) {
            baseActivity.handleError(cause);
        }
        else {
            cause.printStackTrace();
        }
    }

}
