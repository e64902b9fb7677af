/*
 * Drives MainActivity under Robolectric, invoking the clients' callbacks by hand. Each test starts
 * from a fresh activity with one blank tab. tab() asserts that the frame holds exactly one
 * WebView, so every use of it also checks that switching tabs never leaves two attached. Shadows
 * replace real loading: history entries are pushed directly and loadUrl only records its URL. The
 * chrome client is fetched from the current tab each time, so a tab opened by onCreateWindow is
 * checked with its own client.
 */
package com.talvazo.ashleyprivatebrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity as Robolectric starts it, and the clients its tabs hold. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private FrameLayout tabs;

    @Before
    public void start() {
        // setup runs the full create, start and resume sequence, so onCreate has already opened
        // the first tab.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tabs = activity.findViewById(R.id.tabs);
    }

    private WebView tab() {
        assertEquals(1, tabs.getChildCount());
        return (WebView) tabs.getChildAt(0);
    }

    private static void idle() {
        // Runs queued main-looper messages; dialog button clicks are delivered through the queue,
        // so their handlers run only after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CustomWebChromeClient chrome() {
        return (CustomWebChromeClient) shadowOf(tab()).getWebChromeClient();
    }

    private void go(String text) {
        EditText url = activity.findViewById(R.id.url);
        url.setText(text);
        // Sends Go straight to the field's listener, as the keyboard would.
        url.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    @Test
    public void typedUrlLoadsInTheTabAndAnEmptyFieldLoadsNothing() {
        assertTrue(shadowOf(tab()).getWebViewClient() instanceof CustomWebViewClient);
        assertTrue(tab().getSettings().getJavaScriptEnabled());
        go("  ");
        // Whitespace-only text trims to empty, so no URL is loaded.
        assertNull(shadowOf(tab()).getLastLoadedUrl());
        go("example.com");
        // guessUrl adds the http scheme and a trailing slash.
        assertEquals("http://example.com/", shadowOf(tab()).getLastLoadedUrl());
    }

    @Test
    public void progressShowsAndNavigationStateFollowsHistory() {
        WebView tab = tab();
        // Two pushed entries leave b.example current, with one step back and none forward.
        shadowOf(tab).pushEntryToHistory("http://a.example/");
        shadowOf(tab).pushEntryToHistory("http://b.example/");
        View progress = activity.findViewById(R.id.progress);
        View back = activity.findViewById(R.id.back);
        View forward = activity.findViewById(R.id.forward);

        chrome().onProgressChanged(tab, 50);
        assertEquals(50, ((ProgressBar) progress).getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());

        // At 100 the chrome client is expected to copy the URL into the field and set each button
        // from canGoBack and canGoForward.
        chrome().onProgressChanged(tab, 100);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("http://b.example/", ((TextView) activity.findViewById(R.id.url)).getText().toString());
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());

        back.performClick();
        // Clicking back changes the history but not the buttons; a new report of 100 refreshes
        // them, now with back disabled and forward enabled.
        chrome().onProgressChanged(tab, 100);
        assertEquals("http://a.example/", tab.getUrl());
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals("http://b.example/", tab.getUrl());
    }

    @Test
    public void onlyAGoogleCseResultPageGetsTheAdRemovingScript() {
        WebView tab = tab();
        tab.loadUrl("http://other.example/");
        chrome().onProgressChanged(tab, 100);
        // A page other than the CSE result page gets no script evaluated.
        assertNull(shadowOf(tab).getLastEvaluatedJavascript());

        tab.loadUrl("https://cse.google.com/cse?q=x");
        chrome().onProgressChanged(tab, 100);
        // Only the class selector is checked, not the whole script text.
        assertTrue(shadowOf(tab).getLastEvaluatedJavascript().contains(".gsc-adBlock"));
    }

    @Test
    public void newWindowOpensATabThatBackClosesAgain() {
        WebView first = tab();
        assertTrue(first.getSettings().supportMultipleWindows());
        // The hit test result supplies the link the page asked to open; onCreateWindow is expected
        // to read it and load it in a new tab.
        shadowOf(first).setHitTestResult(
                ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://link.example/"));
        assertTrue(chrome().onCreateWindow(first, false, true, null));
        WebView second = tab();
        assertEquals("http://link.example/", shadowOf(second).getLastLoadedUrl());
        assertTrue(shadowOf(second).getWebChromeClient() instanceof CustomWebChromeClient);

        // The new tab has no history, so Back closes it instead of finishing the activity.
        activity.onBackPressed();
        assertSame(first, tab());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fileUploadHandsThePickedUriOrNull() {
        List<Uri[]> received = new ArrayList<>();
        Uri picked = Uri.parse("content://files/1");
        // received::add stands as the page's callback; true tells WebView the callback will be
        // answered.
        assertTrue(chrome().onShowFileChooser(tab(), received::add, null));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Returns a result to onActivityResult as if the picker had finished.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, received.get(0));

        chrome().onShowFileChooser(tab(), received::add, null);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled picker with no data must still answer the callback, with null.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(received.get(1));
    }

    @Test
    public void fullScreenVideoFillsTheDecorViewUntilASecondRequest() {
        CustomWebChromeClient chrome = chrome();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Saved before going full screen so the test can check that both are restored exactly.
        int bars = decor.getSystemUiVisibility();
        int orientation = activity.getRequestedOrientation();
        View video = new View(activity);
        boolean[] hidden = {false};
        WebChromeClient.CustomViewCallback callback = () -> hidden[0] = true;

        // The first request attaches the video view to the decor view, hides the system bars and
        // lets the user rotate.
        chrome.onShowCustomView(video, callback);
        assertSame(decor, video.getParent());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());

        // A request while a view is already shown hides the current one: the video is detached,
        // flags and orientation are restored and the callback is notified, and the second view is
        // not shown.
        chrome.onShowCustomView(new View(activity), callback);
        assertNull(video.getParent());
        assertEquals(bars, decor.getSystemUiVisibility());
        assertEquals(orientation, activity.getRequestedOrientation());
        assertTrue(hidden[0]);

        // The default poster is expected to be a 10 by 10 bitmap.
        Bitmap poster = chrome.getDefaultVideoPoster();
        assertEquals(10, poster.getWidth());
        assertEquals(10, poster.getHeight());
    }

    @Test
    public void basicAuthDialogHandsTheTypedLoginOnOrCancels() {
        List<String> calls = new ArrayList<>();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                calls.add(username + ":" + password);
            }

            @Override
            public void cancel() {
                calls.add("cancel");
            }
        };
        CustomWebViewClient client = (CustomWebViewClient) shadowOf(tab()).getWebViewClient();

        // The dialog message should name the host that asks for credentials.
        client.onReceivedHttpAuthRequest(tab(), handler, "example.org", "realm");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        TextView message = dialog.findViewById(R.id.basic_auth_message);
        assertTrue(message.getText().toString().contains("example.org"));
        ((EditText) dialog.findViewById(R.id.basic_auth_username)).setText("ann");
        ((EditText) dialog.findViewById(R.id.basic_auth_password)).setText("secret");
        // The positive button passes the typed username and password to proceed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("ann:secret"), calls);

        client.onReceivedHttpAuthRequest(tab(), handler, "example.org", "realm");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(List.of("ann:secret", "cancel"), calls);
    }
}
