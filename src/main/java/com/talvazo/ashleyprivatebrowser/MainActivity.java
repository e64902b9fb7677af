/*
 * Hosts a tabbed web browser in one activity. Each tab is a WebView with its own WebViewClient and
 * WebChromeClient subclass, and these call back into the package-private methods here to update
 * the progress bar, URL field and navigation buttons, open new tabs, run page scripts and start
 * file pickers. The tabs list decides which tab is current: its last entry is always the one
 * placed in the frame, and the URL field, back and forward buttons and the Back key all act on it.
 * onCreate must run before any client callback, since it binds the views and opens the first tab.
 */
package com.talvazo.ashleyprivatebrowser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import java.util.ArrayList;
import java.util.List;

/**
 * The browser's only screen: a URL field, back and forward buttons, a progress bar and tabs,
 * one WebView each, of which the last opened is shown.
 */
public class MainActivity extends Activity {
    /** Request code of the file picker started for a page's file upload. */
    private static final int FILE_CHOOSER_REQUEST = 1;

    /** Open tabs, oldest first; the last one is the current tab. */
    private final List<WebView> tabs = new ArrayList<>();

    /**
     * Frame that holds only the current tab's WebView; showTab swaps its single child.
     */
    private FrameLayout tabsView;
    private EditText urlField;
    private Button backButton;
    private Button forwardButton;
    private ProgressBar progressBar;

    /** The page's callback while the file picker is open. */
    private ValueCallback<Uri[]> filePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tabsView = findViewById(R.id.tabs);
        urlField = findViewById(R.id.url);
        backButton = findViewById(R.id.back);
        forwardButton = findViewById(R.id.forward);
        progressBar = findViewById(R.id.progress);

        urlField.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_GO) {
                return false;
            }
            String text = urlField.getText().toString().trim();
            if (!text.isEmpty()) {
                currentTab().loadUrl(URLUtil.guessUrl(text));
            }
            return true;
        });
        backButton.setOnClickListener(view -> currentTab().goBack());
        forwardButton.setOnClickListener(view -> currentTab().goForward());
        // Opening a blank tab here makes the list non-empty, which currentTab relies on from then
        // on.
        createNewTab(null);
    }

    private WebView currentTab() {
        // This would throw on an empty list, but onBackPressed never removes the last tab.
        return tabs.get(tabs.size() - 1);
    }

    private void showTab(WebView tab) {
        // Clearing first keeps the frame at one child; the tab being left is detached but stays
        // alive in tabs.
        tabsView.removeAllViews();
        tabsView.addView(tab);
    }

    /**
     * Opens a new tab and shows it; earlier tabs are kept.
     * @param url URL to load, or null for a blank tab.
     */
    void createNewTab(String url) {
        WebView tab = new WebView(this);
        tab.getSettings().setJavaScriptEnabled(true);
        // Without it WebView never calls onCreateWindow.
        tab.getSettings().setSupportMultipleWindows(true);
        tab.setWebViewClient(new CustomWebViewClient(this));
        tab.setWebChromeClient(new CustomWebChromeClient(this));
        // Adding the tab before loading makes it current, so its clients' callbacks act on the tab
        // the user sees.
        tabs.add(tab);
        showTab(tab);
        if (url != null) {
            tab.loadUrl(url);
        }
    }

    /** Goes back in the current tab; a tab with no history is closed while others are open. */
    @Override
    public void onBackPressed() {
        WebView tab = currentTab();
        if (tab.canGoBack()) {
            tab.goBack();
        } else if (tabs.size() > 1) {
            // With two tabs where the second has no history, this drops and destroys the second
            // and puts the first back in the frame with its history intact.
            tabs.remove(tab);
            tab.destroy();
            showTab(currentTab());
        } else {
            // Only a last tab with no history lets the activity handle Back normally.
            super.onBackPressed();
        }
    }

    /**
     * Starts a picker for any openable file; its result goes to the callback.
     * @param callback The page's callback for the picked file.
     * @return true, as the callback will be called.
     */
    boolean showFileChooser(ValueCallback<Uri[]> callback) {
        // Only one callback is held, so a second request before a result replaces the first, which
        // is then never answered.
        filePathCallback = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        startActivityForResult(intent, FILE_CHOOSER_REQUEST);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or results that arrive after the callback was already
        // answered, are ignored.
        if (requestCode != FILE_CHOOSER_REQUEST || filePathCallback == null) {
            return;
        }
        // A cancelled pick or a result without data gives null, which the page takes to mean no
        // file was chosen.
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        filePathCallback.onReceiveValue(uri == null ? null : new Uri[] {uri});
        // Cleared so each callback is answered at most once.
        filePathCallback = null;
    }

    /** Shows the percentage loaded; the bar hides at 100. */
    void updateProgress(int progress) {
        progressBar.setProgress(progress);
        // For example, 50 shows the bar half full, and 100 hides it until the next load reports
        // less.
        progressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
    }

    void updateUrl(WebView view) {
        urlField.setText(view.getUrl());
    }

    void toggleForwardButton(boolean enabled) {
        forwardButton.setEnabled(enabled);
    }

    void toggleBackButton(boolean enabled) {
        backButton.setEnabled(enabled);
    }

    /** Removes the ad block from a Google CSE result page. */
    void modifyGoogleCseResultPage(WebView view) {
        // The result callback is null because the script's value is not used.
        view.evaluateJavascript("document.querySelectorAll('.gsc-adBlock')"
                + ".forEach(function (e) { e.remove(); });", null);
    }
}
