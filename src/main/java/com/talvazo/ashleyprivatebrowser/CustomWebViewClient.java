package com.talvazo.ashleyprivatebrowser;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Handles basic auth dialog.
 */

public class CustomWebViewClient extends WebViewClient {
    /** Main activity. */
    private MainActivity activity;

    /**
     * Custom constructor that assigns activity to webview client.
     * @param activity Main activity.
     */
    public CustomWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Handles basic auth login. Displays dialog to user with ID and
     * password fields. User presses login and detail is sent to webview.
     *
     * @param view View to access page.
     * @param handler HttpAuthHandler for WebView.
     * @param host Hostname.
     * @param realm Receiving realm.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // A null root inflates the view detached from any parent, so the dialog builder can own
        // it.
        View dialogView = activity.getLayoutInflater().inflate(R.layout.basic_auth_dialog,
            null);
        builder.setView(dialogView);

        TextView messageView = dialogView.findViewById(R.id.basic_auth_message);
        final EditText usernameField = dialogView.findViewById(R.id.basic_auth_username);
        final EditText passwordField = dialogView.findViewById(R.id.basic_auth_password);

        // The message string must hold one format placeholder, which receives the host name.
        messageView.setText(String.format(activity.getString(R.string.basic_auth_dialog_message),
                host));

        builder.setTitle(activity.getString(R.string.basic_auth_dialog_title));
        // Empty fields are sent as empty strings; they are not rejected before proceed().
        builder.setPositiveButton(activity.getString(R.string.basic_auth_dialog_button_login), (dialog, which) -> {
            String username = usernameField.getText().toString();
            String password = passwordField.getText().toString();
            handler.proceed(username, password);
        });
        // cancel() makes WebView abandon the authentication request instead of retrying it.
        builder.setNegativeButton(activity.getString(R.string.basic_auth_dialog_button_cancel), (dialog, which) -> {
            dialog.dismiss();
            handler.cancel();
        });
        builder.show();
    }
}
