package com.talvazo.ashleyprivatebrowser;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

/**
 * Custom WebChromeClient, extends basic WebChromeClient.
 * Overrides onShowCustomView(), onHideCustomView() and provides basic
 * implementation for full screen video playback.
 */
public class CustomWebChromeClient extends WebChromeClient {
    /** Host activity for this CustomWebChromeClient. */
    private MainActivity activity;

    /** View that was added to Decor view. */
    private View fullscreenView;

    /** Callback for full screen videos. */
    private CustomViewCallback customViewCallback;

    /** Original orientation of the activity. */
    private int originalOrientation;

    /** Original status bars and control bars visibility. */
    private int originalSystemUiVisibility;

    /** Setting for full screen video without control bars and status bar. */
    private static final int FULL_SCREEN_SETTING = View.SYSTEM_UI_FLAG_IMMERSIVE
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

    /**
     * Generates empty poster for videos.
     * @return Default video poster
     */
    @Override
    public Bitmap getDefaultVideoPoster() {
        // A blank bitmap gives video elements a poster instead of none. A new ARGB_8888 bitmap
        // starts fully transparent, and 10x10 costs 400 bytes.
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    }

    /**
     * Updates layout to occupy entire screen when in full screen mode.
     */
    void updateControls() {
        // The cast holds because onShowCustomView added this view to the decor FrameLayout. This
        // runs only from the listener set there, so fullscreenView is non-null.
        LayoutParams layoutParams = (FrameLayout.LayoutParams) fullscreenView.getLayoutParams();
        layoutParams.bottomMargin = 0;
        layoutParams.topMargin = 0;
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;
        layoutParams.height = LayoutParams.MATCH_PARENT;
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER;
        fullscreenView.setLayoutParams(layoutParams);
        // Immersive mode lets the bars return on user interaction. Reapplying the flags on each
        // visibility change hides them again.
        activity.getWindow().getDecorView().setSystemUiVisibility(FULL_SCREEN_SETTING);
    }

    /**
     * Creates a new CustomWebChromeClient and sets its host activity.
     * @param activity The activity that contains this client.
     */
    public CustomWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Called when video is full screen but user presses back button.
     * Detaches full screen view from the activity.
     */
    @Override
    public void onHideCustomView() {
        ((FrameLayout) activity.getWindow()
            .getDecorView())
            .removeView(fullscreenView);

        // Clearing the reference lets the next onShowCustomView enter full screen instead of
        // taking the hide branch.
        fullscreenView = null;

        // These restore the values captured in onShowCustomView before it changed them.
        activity.getWindow()
            .getDecorView()
            .setSystemUiVisibility(originalSystemUiVisibility);

        activity.setRequestedOrientation(originalOrientation);

        // This tells WebView that full screen has ended. It needs the callback stored by
        // onShowCustomView, so this must not run before a show.
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }

    /**
     * Called when video is requested for full screen playback.
     * Adds the view to the activity's decor view; if a full screen view is
     * already shown, hides it instead.
     * @param view Video view to display in full screen.
     * @param customViewCallback Callback to use when full screen is exited.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
        // A second request while a view is shown exits full screen. The new view and its callback
        // are not used.
        if (fullscreenView != null) {
            onHideCustomView();
            return;
        }

        this.fullscreenView = view;
        // These are captured before any change so that onHideCustomView can put them back.
        this.originalSystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        this.originalOrientation = activity.getRequestedOrientation();
        this.customViewCallback = customViewCallback;

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        ((FrameLayout) activity.getWindow()
            .getDecorView())
            .addView(fullscreenView, params);
        activity.getWindow()
            .getDecorView()
            .setSystemUiVisibility(FULL_SCREEN_SETTING);
        // USER lets the device sensor and user preference rotate the video. The previous request
        // is kept in originalOrientation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        // The listener is what keeps the view full screen after the system bars reappear.
        fullscreenView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                updateControls();
            }
        });
    }

    /**
     * Method to handle JavaScript instructions to create new windows.
     * Opens the hit test target in a new tab.
     * @param view The WebView to display targeted URL.
     * @param isDialog Defines whether page is displayed on dialog (true) or full screen (false).
     * @param isUserGesture Whether the request was initiated by a user gesture.
     * @param resultMsg The message to send when one WebView accesses another.
     * @return true always.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The URL comes from the last touched element, not from resultMsg, which is left unsent.
        // The page's new window opens as a tab instead. getExtra() may be null when the touched
        // element carries no URL.
        final String url = view.getHitTestResult().getExtra();
        activity.createNewTab(url);
        return true;
    }

    /**
     * Asks activity to open file picker. User can pick a file or cancel.
     * @param webView The WebView instance that is initiating the request.
     * @param filePathCallback Invoked by the client to provide the FileChooserParams.
     * @param fileChooserParams Object containing the parameters of the file chooser.
     * @return Result of the activity's file chooser.
     * @see MainActivity#showFileChooser(ValueCallback)
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]>
            filePathCallback, FileChooserParams fileChooserParams) {
        return activity.showFileChooser(filePathCallback);
    }

    /**
     * Notifies activity whenever progress of webview changes and finished loading
     * the page.
     *
     * @param view View from which page is loaded.
     * @param newProgress Percentage of page loaded. (0 to 100).
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        activity.updateProgress(newProgress);
        // Code for signalling activity when page loading is finished.
        if (newProgress == 100) {
            // Navigation state is refreshed only once the page reports 100 percent.
            activity.updateUrl(view);
            activity.toggleForwardButton(view.canGoForward());
            activity.toggleBackButton(view.canGoBack());
            // This is a substring match, so any URL containing this text qualifies, including in
            // its path or query.
            if (view.getUrl().contains("cse.google.com")) {
                activity.modifyGoogleCseResultPage(view);
            }
        }
    }
}
