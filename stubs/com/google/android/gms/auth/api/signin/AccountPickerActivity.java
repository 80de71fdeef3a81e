/*
 * Hands the caller RESULT_OK with the token under idToken, or RESULT_CANCELED with a
 * CommonStatusCodes status. Unlike a real Google id, sub is the first 21 decimal digits of the
 * SHA-256 of the lower-cased e-mail. So the same address always gives the same sub, whatever its
 * case, and even an empty e-mail signs in.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.CommonStatusCodes;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Stand-in for Google sign-in's account screen (Google Play services): the player types the
 * e-mail of the Google account (field tagged "email") and goes on ("next"), or backs out. The
 * account's id token, for the server client id that the intent names, is made here: an unsigned
 * JWT (alg "none"), where Google signs one with its own key.
 */
public class AccountPickerActivity extends Activity {
    static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    static final String EXTRA_ID_TOKEN = "idToken";
    static final String EXTRA_STATUS = "status";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText email = new EditText(this);
        email.setTag("email");
        email.setHint("Email");
        Button next = new Button(this);
        next.setTag("next");
        next.setText("Next");
        next.setOnClickListener(view -> signIn(email.getText().toString()));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(email);
        layout.addView(next);
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_STATUS, CommonStatusCodes.CANCELED));
        finish();
    }

    private void signIn(String email) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(email.toLowerCase().getBytes(StandardCharsets.UTF_8));
            long now = System.currentTimeMillis() / 1000;
            JSONObject claims = new JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("aud", getIntent().getStringExtra(EXTRA_SERVER_CLIENT_ID))
                    .put("sub", new BigInteger(1, digest).toString().substring(0, 21))
                    .put("email", email)
                    .put("iat", now)
                    .put("exp", now + 3600);
            String idToken = encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(claims.toString()) + ".";
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ID_TOKEN, idToken));
        } catch (Exception e) {
            setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_STATUS, CommonStatusCodes.INTERNAL_ERROR));
        }
        finish();
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
