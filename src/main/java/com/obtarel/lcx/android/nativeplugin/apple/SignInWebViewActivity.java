/*
 * Runs a sign-in flow in a WebView: onCreate reads the serverDomain and serverAppId extras, makes
 * a random state value and loads the server's Apple authorize URL with that state. The
 * WebViewClient passes each page-start URL to checkCallbackUri, which ignores any URL outside the
 * lcx-<serverAppId>:// scheme. On a match it picks the activity result from the query values,
 * attaching the storeAccountIdToken extra on success, and then finishes. serverAppId and
 * originalState are static, so every instance shares them and each new launch replaces them.
 */
package com.obtarel.lcx.android.nativeplugin.apple;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtarel.lcx.android.nativeplugin.core.utility.LCXLog;

import java.util.UUID;

public class SignInWebViewActivity extends Activity {

    private static final String TAG = SignInWebViewActivity.class.getSimpleName();
    /**
     * Custom code -2, kept apart from RESULT_OK (-1) and RESULT_CANCELED (0), and set when nothing
     * follows the callback prefix.
     */
    private static final int RESULT_NG = -2;
    private static String serverAppId;
    private static String originalState;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_in_web_view);

        Intent intent = getIntent();
        final String serverDomain = intent.getStringExtra("serverDomain");
        serverAppId = intent.getStringExtra("serverAppId");

        WebView webView = findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (url != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        checkCallbackUri(url, view);
                    } else {
                        checkCallbackUri(url, view);
                    }
                }
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);

        // Compared with the state returned in the callback; because each launch makes a fresh
        // UUID, callbacks from an earlier request fail the check.
        originalState = UUID.randomUUID().toString();

        final String loadUrl = serverDomain + "/identity/oauth/authorize/APPLE?state=" + originalState;
        webView.loadUrl(loadUrl);
    }

    private boolean checkCallbackUri(String uri, WebView view) {
        // Only the scheme is logged, the callback URI carries the ID token
        LCXLog.d(TAG, "checkCallbackUri: " + Uri.parse(uri).getScheme());
        String callback = "lcx-" + serverAppId + "://";
        if (!uri.startsWith(callback)) {
            return false;
        }

        view.setVisibility(View.INVISIBLE);

        Intent intent = new Intent();
        String msg = uri.substring(callback.length());
        if (msg.isEmpty()) {
            setResult(RESULT_NG, intent);
            LCXLog.d(TAG, "checkCallbackUri: message empty");
        } else {
            final String callbackUrl = callback + "?" + msg;
            final Uri url = Uri.parse(callbackUrl);

            LCXLog.d(TAG, "checkCallbackUri: uri: " + url.getScheme());

            final String idToken = url.getQueryParameter("storeAccountIdToken");
            LCXLog.d(TAG, "checkCallbackUri: id_token present : " + (idToken != null));
            final String state = url.getQueryParameter("state");
            LCXLog.d(TAG, "checkCallbackUri: state : " + state);

            // A missing or different state yields RESULT_CANCELED without the token.
            if (state == null || !state.equals(originalState)) {
                LCXLog.d(TAG, "checkCallbackUri: state check ng");
                setResult(RESULT_CANCELED, intent);
            } else {
                LCXLog.d(TAG, "checkCallbackUri: state check ok");
                intent.putExtra("storeAccountIdToken", idToken);
                setResult(RESULT_OK, intent);
            }
        }

        finish();
        // True means the URL was the callback; onPageStarted ignores this value.
        return true;
    }
}
