/*
 * Drives the Apple sign-in web screen to an end under Robolectric. It builds the activity from the
 * launching intent and hands the activity's WebViewClient the callback address the server would
 * redirect to. It backs out whenever that did not finish the activity. The finished activity goes
 * back to the host, which passes its result code and intent to the Unity activity.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.obtarel.lcx.android.nativeplugin.apple.R;
import com.obtarel.lcx.android.nativeplugin.apple.SignInWebViewActivity;

import org.robolectric.Robolectric;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Sign in with Apple: Android creates SignInWebViewActivity, then the LCX server's page in its
 * WebView redirects to "lcx-serverAppId://storeAccountIdToken=..&state=.." (the activity puts the
 * '?' in itself) with the state from the address the activity loaded, or the second extra
 * instead. The first extra is the token; an empty one is the server's failure, the bare callback
 * address. With no token given, the user presses Back.
 */
public class AppleSignInScreen implements UnityHost.Screen {
    @Override
    public boolean plays(Intent intent) {
        // Matches only on the intent's explicit component class; an implicit intent has no
        // component and is never played here.
        return intent.getComponent() != null
                && intent.getComponent().getClassName().equals(SignInWebViewActivity.class.getName());
    }

    @Override
    public Activity play(Intent intent, List<String> extras) {
        Activity activity = Robolectric.buildActivity(SignInWebViewActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        String token = extras.isEmpty() ? null : extras.get(0);
        if (token != null) {
            // A second extra overrides the state; otherwise the state is read from the last URL
            // the WebView loaded, so the callback carries the state the activity sent.
            String state = extras.size() > 1 ? extras.get(1)
                    : Uri.parse(shadowOf(webView).getLastLoadedUrl()).getQueryParameter("state");
            String callback = "lcx-" + intent.getStringExtra("serverAppId") + "://";
            String url = token.isEmpty() ? callback
                    : callback + "storeAccountIdToken=" + Uri.encode(token) + "&state=" + Uri.encode(state);
            shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        }
        // This also runs after a callback, so the screen always ends, whether or not the callback
        // finished it.
        if (!activity.isFinishing()) {
            activity.onBackPressed();
        }
        return activity;
    }
}
