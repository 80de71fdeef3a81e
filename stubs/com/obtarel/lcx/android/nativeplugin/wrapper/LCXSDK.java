/*
 * Serves RSA key pairs only; Android's provider also makes EC key pairs and AES and HMAC keys.
 */
package com.obtarel.lcx.android.nativeplugin.wrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;

import com.obtarel.lcx.android.nativeplugin.core.CNWrapper;
import com.obtarel.lcx.android.nativeplugin.core.PushProvider;
import com.obtarel.lcx.android.nativeplugin.core.StoreProvider;
import com.obtarel.lcx.android.nativeplugin.core.error.ErrorType;
import com.obtarel.lcx.android.nativeplugin.core.error.LCXNativeException;
import com.obtarel.lcx.android.nativeplugin.core.model.IncompletePurchases;
import com.obtarel.lcx.android.nativeplugin.core.model.Product;
import com.obtarel.lcx.android.nativeplugin.core.model.PurchaseFinishResult;
import com.obtarel.lcx.android.nativeplugin.core.model.PurchaseResult;
import com.obtarel.lcx.android.nativeplugin.core.model.Result;
import com.obtarel.lcx.android.nativeplugin.core.utility.Util;

import org.json.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

/**
 * Stand-in for the CN wrapper plug-in's entry class (the real plug-in wraps Chinese channel SDKs
 * for sign-in, payment, push and government compliance, and is not part of this project): the
 * public static methods that core CNWrapper calls by name. The channel's settings and product
 * catalogue come from channel.json beside this class; the account, tokens and owned purchases are
 * kept per install in SharedPreferences. Its payment never takes money: a purchase answers
 * unpaid, and only a test's own putOwnedPurchase call puts an owned purchase in.
 */
public class LCXSDK {
    private static final String PREFS = "cn_wrapper";
    private static final String OWNED = "ownedPurchases";
    private static JSONObject settings;

    /**
     * A piece of channel work whose answer is the Result's data.
     */
    interface Work {
        String run() throws Exception;
    }

    public static void initNativePlugin(Activity activity, boolean isSandbox, StoreProvider.StoreProviderCallback callback) {
        String[] answer = outcome("initNativePlugin", () -> settings().getString("channel") + (isSandbox ? " (sandbox)" : ""));
        callback.onInitResult(answer[0], answer[1], answer[2], answer[3]);
    }

    /**
     * Signs in to the channel account of this install, with a fresh token made from it.
     */
    public static void getStoreInfo(Activity activity) {
        answer("getStoreInfo", () -> {
            String accountId = installValue(activity, "accountId");
            String token = Util.sha1Hex((accountId + ":" + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8));
            prefs(activity).edit().putString("token", token).commit();
            return new JSONObject().put("channel", settings().getString("channel"))
                    .put("accountId", accountId).put("token", token).toString();
        });
    }

    public static void signOut(Activity activity) {
        answer("signOut", () -> {
            if (prefs(activity).getString("token", null) == null) {
                throw new LCXNativeException("no channel account is signed in", "CN_NOT_SIGNED_IN");
            }
            prefs(activity).edit().remove("token").commit();
            return "signed out " + installValue(activity, "accountId");
        });
    }

    /**
     * The catalogue's entries (JSON strings) for the ids it knows, in the order asked.
     */
    public static void getProductList(Activity activity, List<String> productIds) {
        answer("getProductList", () -> {
            JSONObject catalogue = settings().getJSONObject("products");
            List<String> products = new ArrayList<>();
            for (String productId : productIds) {
                if (catalogue.has(productId)) {
                    products.add(new JSONObject(catalogue.getJSONObject(productId).toString()).put("productId", productId).toString());
                }
            }
            return products.toString();
        });
    }

    /**
     * The channel's payment sheet is closed without paying.
     */
    public static void purchase(Activity activity, String userId, Product product, String title, String body) {
        answer("purchase", () -> {
            String productId = new JSONObject(product.getProductDetail()).getString("productId");
            if (!settings().getJSONObject("products").has(productId)) {
                throw new LCXNativeException("unknown product " + productId, "CN_PRODUCT_NOT_FOUND");
            }
            throw new LCXNativeException("payment \"" + title + "\" for " + productId + " of " + userId + " was not paid", "CN_PURCHASE_UNPAID");
        });
    }

    /**
     * Finishes the owned purchase whose order id and receipt match.
     */
    public static void finishPurchaseTransaction(Activity activity, String receiptString, String receiptJsonString) {
        answer("finishPurchaseTransaction", () -> {
            String orderId = new JSONObject(receiptJsonString).getString("orderId");
            JSONObject owned = new JSONObject(prefs(activity).getString(OWNED, "{}"));
            JSONObject purchase = owned.optJSONObject(orderId);
            if (purchase == null || !purchase.getString("receipt").equals(receiptString)) {
                throw new LCXNativeException("no unfinished purchase " + orderId + " with this receipt", "CN_PURCHASE_NOT_FOUND");
            }
            owned.remove(orderId);
            prefs(activity).edit().putString(OWNED, owned.toString()).commit();
            return new PurchaseFinishResult(orderId, Arrays.asList(purchase.getString("productId"))).toJsonString();
        });
    }

    public static void getIncompletePurchases(Activity activity) {
        answer("getIncompletePurchases", () -> {
            JSONObject owned = new JSONObject(prefs(activity).getString(OWNED, "{}"));
            List<PurchaseResult> purchases = new ArrayList<>();
            for (Iterator<String> orderIds = owned.keys(); orderIds.hasNext(); ) {
                JSONObject purchase = owned.getJSONObject(orderIds.next());
                purchases.add(new PurchaseResult(purchase.getString("productId"), purchase.getString("receipt"), purchase.getString("receiptJson")));
            }
            return new IncompletePurchases(purchases).toJsonString();
        });
    }

    /**
     * For a test only: the channel delivers a paid, unfinished purchase of the product to this
     * install's account. Returns its order id.
     */
    public static String putOwnedPurchase(Context context, String productId) throws Exception {
        String orderId = "CN-" + UUID.randomUUID();
        String receiptJson = new JSONObject().put("orderId", orderId).put("productId", productId)
                .put("accountId", installValue(context, "accountId")).put("purchaseTime", System.currentTimeMillis()).toString();
        JSONObject owned = new JSONObject(prefs(context).getString(OWNED, "{}"));
        owned.put(orderId, new JSONObject().put("productId", productId).put("receiptJson", receiptJson)
                .put("receipt", Util.sha1Hex((receiptJson + installValue(context, "signingKey")).getBytes(StandardCharsets.UTF_8))));
        prefs(context).edit().putString(OWNED, owned.toString()).commit();
        return orderId;
    }

    public static void getNotificationDeviceToken(Activity activity, PushProvider.PushProviderCallback callback) {
        String[] answer = outcome("getNotificationDeviceToken",
                () -> settings().getString("pushProviderType").toLowerCase() + ":" + installValue(activity, "pushToken"));
        callback.onGetNotificationDeviceToken(answer[0], answer[1], answer[2], answer[3]);
    }

    /**
     * Registers the player's session with the compliance service.
     */
    public static void governmentSignInNotify(Activity activity, String clientId, String accessToken, String refreshToken, CNWrapper.GovernmentProviderCallback callback) {
        String[] answer = outcome("governmentSignInNotify", () -> {
            require(clientId, "clientId");
            require(accessToken, "accessToken");
            prefs(activity).edit().putString("govClientId", clientId).putString("govAccessToken", accessToken)
                    .putString("govRefreshToken", refreshToken).putString("govTotal", "0").commit();
            return new JSONObject().put("clientId", clientId).put("status", "signedIn").toString();
        });
        callback.onFinishedNotify(answer[0], answer[1], answer[2], answer[3]);
    }

    /**
     * Records the purchase against the signed-in player's spending total.
     */
    public static void governmentPurchaseNotify(Activity activity, String productId, String amount, CNWrapper.GovernmentProviderCallback callback) {
        String[] answer = outcome("governmentPurchaseNotify", () -> {
            String clientId = require(prefs(activity).getString("govClientId", null), "signed-in clientId");
            BigDecimal paid = new BigDecimal(require(amount, "amount"));
            BigDecimal total = new BigDecimal(prefs(activity).getString("govTotal", "0")).add(paid);
            prefs(activity).edit().putString("govTotal", total.toPlainString()).commit();
            return new JSONObject().put("clientId", clientId).put("productId", require(productId, "productId"))
                    .put("amount", paid.toPlainString()).put("total", total.toPlainString()).toString();
        });
        callback.onFinishedNotify(answer[0], answer[1], answer[2], answer[3]);
    }

    /**
     * Gives a new access token for the refresh token recorded at sign-in.
     */
    public static void governmentRefreshAccessToken(Activity activity, String refreshToken, CNWrapper.GovernmentProviderCallback callback) {
        String[] answer = outcome("governmentRefreshAccessToken", () -> {
            if (refreshToken == null || !refreshToken.equals(prefs(activity).getString("govRefreshToken", null))) {
                throw new LCXNativeException("refreshToken is not the one recorded at sign-in", "CN_INVALID_PARAMETER");
            }
            String clientId = prefs(activity).getString("govClientId", null);
            String accessToken = Util.sha1Hex((clientId + ":" + refreshToken + ":" + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8));
            prefs(activity).edit().putString("govAccessToken", accessToken).commit();
            return new JSONObject().put("clientId", clientId).put("accessToken", accessToken).toString();
        });
        callback.onFinishedNotify(answer[0], answer[1], answer[2], answer[3]);
    }

    public static String getPaymentStoreType(Activity activity) throws Exception {
        return settings().getString("paymentStoreType");
    }

    public static String getPushProviderType(Activity activity) throws Exception {
        return settings().getString("pushProviderType");
    }

    public static String getAffCode(Activity activity) throws Exception {
        return settings().getString("affCode");
    }

    /**
     * The device's IMEI, or the channel's configured one where the device gives none.
     */
    public static String getImei(Activity activity) throws Exception {
        String imei = null;
        try {
            imei = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
        } catch (SecurityException e) {
            System.out.println("CN wrapper getImei: " + e.getMessage());
        }
        return imei != null ? imei : settings().getString("imei");
    }

    public static void onRestart(Activity activity) {
        System.out.println("CN wrapper onRestart: " + activity.getClass().getSimpleName());
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        System.out.println("CN wrapper onNewIntent: " + activity.getClass().getSimpleName() + " " + intent.getData());
    }

    public static void onConfigurationChanged(Activity activity, Configuration config) {
        System.out.println("CN wrapper onConfigurationChanged: " + activity.getClass().getSimpleName() + " orientation " + config.orientation);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        System.out.println("CN wrapper onActivityResult: " + activity.getClass().getSimpleName() + " " + requestCode + " " + resultCode
                + " " + (data == null ? null : data.getData()));
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        System.out.println("CN wrapper onRequestPermissionsResult: " + activity.getClass().getSimpleName() + " " + requestCode + " "
                + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
    }

    /**
     * Hands the work's answer to the core, for the calls that pass no callback.
     */
    private static void answer(String method, Work work) {
        String[] answer = outcome(method, work);
        com.obtarel.lcx.android.nativeplugin.core.LCXSDK.setResult(new Result(answer[0], answer[1], answer[2], answer[3]));
    }

    /**
     * Data, error message, type and code of the work: every failure is an answer too.
     */
    static String[] outcome(String method, Work work) {
        try {
            return new String[]{work.run(), null, null, null};
        } catch (LCXNativeException e) {
            return new String[]{null, Result.getErrorMessage(e, method), ErrorType.SYSTEM_ERROR.name(), e.getErrorCodeName()};
        } catch (Exception e) {
            return new String[]{null, Result.getErrorMessage(e, method), ErrorType.SYSTEM_ERROR.name(), "CN_CHANNEL_ERROR"};
        }
    }

    static String require(String value, String name) throws LCXNativeException {
        if (value == null || value.isEmpty()) {
            throw new LCXNativeException(name + " is missing", "CN_INVALID_PARAMETER");
        }
        return value;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A value made once per install and kept.
     */
    static synchronized String installValue(Context context, String key) {
        String value = prefs(context).getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            prefs(context).edit().putString(key, value).commit();
        }
        return value;
    }

    private static synchronized JSONObject settings() throws Exception {
        if (settings == null) {
            try (InputStream in = LCXSDK.class.getResourceAsStream("channel.json")) {
                settings = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            }
        }
        return settings;
    }
}
