/*
 * Static helpers that read a JSON asset, name a calling method from the stack, and hex-encode a
 * SHA-1 digest.
 */
package com.obtarel.lcx.android.nativeplugin.core.utility;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    public static JSONObject getJSONObject(Activity activity, String path) throws IOException, JSONException {
        AssetManager assetManager = activity.getAssets();

        InputStream input = assetManager.open(path);

        InputStreamReader reader = new InputStreamReader(input);
        StringBuilder sb = new StringBuilder();
        BufferedReader bufferedReader = new BufferedReader(reader);

        // Lines are joined without separators, and JSON stays valid because line breaks between
        // tokens are only whitespace.
        String line = bufferedReader.readLine();
        while (line != null) {
            sb.append(line);
            line = bufferedReader.readLine();
        }
        bufferedReader.close();
        return new JSONObject(sb.toString());
    }

    public static String getMethodName() {
        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        for (StackTraceElement s : ste) {
            LCXLog.d("Util", "getMethodName: " + s.getMethodName());
        }
        // Returns the method name at index 3 of a fresh stack trace, so the result depends on how
        // many frames the runtime places above the caller; every frame is logged at debug level
        // first.
        return Thread.currentThread().getStackTrace()[3].getMethodName();
    }

    /**
     * Get hex-code of SHA-1 digest
     *
     * @param bytes input bytes
     * @return hex-code of sha1
     * @throws NoSuchAlgorithmException throws exception
     */
    public static String sha1Hex(byte[] bytes) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.reset();
        md.update(bytes);
        byte[] digest = md.digest();
        // Signum 1 keeps the 20-byte digest positive, and %040x pads with zeros so a digest that
        // starts with a zero byte still gives 40 hex digits.
        return String.format("%040x", new BigInteger(1, digest));
    }
}
