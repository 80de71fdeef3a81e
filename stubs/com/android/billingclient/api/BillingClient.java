/*
 * Every request is posted to the main looper and only does its work once startConnection's posted
 * setup has set connected. Owned purchases are stored as JSON strings, with one list for each
 * type. acknowledgePurchase rewrites an entry in place and consumeAsync removes one, both found by
 * purchase token.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for Play Billing's client (com.android.billingclient:billing 4), whose service needs the
 * Play Store app and Google's servers. The catalogue is catalogue.json next to this class; the
 * purchases the player owns are kept in a preferences file of the stand-in's own, standing for the
 * Play Store's records. A purchase flow never pays: the player leaves it (USER_CANCELED). Answers
 * come on the main thread, as the real client's do.
 */
public class BillingClient {
    /**
     * The product types.
     */
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /**
     * The store's response codes.
     */
    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");
    private static final BillingResult NOT_OWNED = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "The item is not owned by the user.");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static JSONObject catalogue;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Builds the client.
     */
    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This does nothing here. The real builder's build() throws unless this method was called,
         * and it also throws when no listener is set; this one lets both through.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context.getApplicationContext(), listener);
        }
    }

    /**
     * Setup always succeeds here and connected is never cleared, so onBillingServiceDisconnected
     * is never called. The real client calls it when the service connection drops.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            connected = true;
            stateListener.onBillingSetupFinished(OK);
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener answer) {
        serve(() -> {
            List<SkuDetails> found = new ArrayList<>();
            for (String sku : params.skus) {
                JSONObject product = product(params.type, sku);
                if (product != null) {
                    found.add(new SkuDetails(product.toString()));
                }
            }
            answer.onSkuDetailsResponse(OK, found);
        }, result -> answer.onSkuDetailsResponse(result, null));
    }

    /**
     * The player leaves the flow without paying; a product not in the catalogue cannot be bought.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return disconnected();
        }
        JSONObject sku = params.skuDetails.json;
        BillingResult outcome = product(sku.optString("type"), sku.optString("productId")) == null
                ? new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "The item is not available for purchase.")
                : new BillingResult(BillingResponseCode.USER_CANCELED, "The player left the purchase flow without paying.");
        main.post(() -> listener.onPurchasesUpdated(outcome, null));
        return OK;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener answer) {
        serve(() -> {
            List<String> owned = owned(context, SkuType.INAPP);
            int index = indexOf(owned, params.purchaseToken);
            if (index >= 0) {
                owned.remove(index);
                save(context, SkuType.INAPP, owned);
            }
            answer.onConsumeResponse(index >= 0 ? OK : NOT_OWNED, params.purchaseToken);
        }, result -> answer.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener answer) {
        serve(() -> {
            for (String type : new String[]{SkuType.INAPP, SkuType.SUBS}) {
                List<String> owned = owned(context, type);
                int index = indexOf(owned, params.purchaseToken);
                if (index >= 0) {
                    owned.set(index, new JSONObject(owned.get(index)).put("acknowledged", true).toString());
                    save(context, type, owned);
                    answer.onAcknowledgePurchaseResponse(OK);
                    return;
                }
            }
            answer.onAcknowledgePurchaseResponse(NOT_OWNED);
        }, answer::onAcknowledgePurchaseResponse);
    }

    /**
     * Each purchase comes with its signature: a SHA-256 digest of its JSON stands for Google's.
     */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener answer) {
        serve(() -> {
            List<Purchase> purchases = new ArrayList<>();
            for (String json : owned(context, skuType)) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
                purchases.add(new Purchase(json, Base64.encodeToString(digest, Base64.NO_WRAP)));
            }
            answer.onQueryPurchasesResponse(OK, purchases);
        }, result -> answer.onQueryPurchasesResponse(result, new ArrayList<>()));
    }

    /**
     * Only tests call this: the player has paid for the product elsewhere, so the store records it
     * as owned and not acknowledged. Gives the purchase's JSON.
     */
    public static String putOwnedPurchase(Context context, String skuType, String sku) throws JSONException {
        if (product(skuType, sku) == null) {
            throw new IllegalArgumentException("Not in the catalogue: " + sku);
        }
        byte[] token = new byte[48];
        RANDOM.nextBytes(token);
        String json = new JSONObject()
                .put("orderId", "GPA." + (3300 + RANDOM.nextInt(100)) + "-" + (1000 + RANDOM.nextInt(9000)) + "-" + (10000 + RANDOM.nextInt(90000)))
                .put("packageName", context.getPackageName())
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("purchaseToken", Base64.encodeToString(token, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP))
                .put("quantity", 1)
                .put("acknowledged", false)
                .toString();
        List<String> owned = owned(context, skuType);
        owned.add(json);
        save(context, skuType, owned);
        return json;
    }

    private interface Work {
        void run() throws Exception;
    }

    /**
     * Answers a request on the main thread once connected, as the store's service does.
     */
    private void serve(Work work, Consumer<BillingResult> otherwise) {
        main.post(() -> {
            try {
                if (connected) {
                    work.run();
                } else {
                    otherwise.accept(disconnected());
                }
            } catch (Exception e) {
                otherwise.accept(new BillingResult(BillingResponseCode.ERROR, String.valueOf(e.getMessage())));
            }
        });
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "The billing service is not connected.");
    }

    private static synchronized JSONObject product(String type, String sku) {
        try {
            if (catalogue == null) {
                try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json")) {
                    catalogue = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            JSONArray products = catalogue.getJSONArray(type);
            for (int i = 0; i < products.length(); i++) {
                if (products.getJSONObject(i).getString("productId").equals(sku)) {
                    return products.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private static List<String> owned(Context context, String type) throws JSONException {
        SharedPreferences store = context.getSharedPreferences("billing_stand_in_owned", Context.MODE_PRIVATE);
        JSONArray owned = new JSONArray(store.getString(type, "[]"));
        List<String> list = new ArrayList<>();
        for (int i = 0; i < owned.length(); i++) {
            list.add(owned.getString(i));
        }
        return list;
    }

    private static void save(Context context, String type, List<String> owned) {
        SharedPreferences store = context.getSharedPreferences("billing_stand_in_owned", Context.MODE_PRIVATE);
        store.edit().putString(type, new JSONArray(owned).toString()).commit();
    }

    private static int indexOf(List<String> owned, String purchaseToken) throws JSONException {
        for (int i = 0; i < owned.size(); i++) {
            if (new JSONObject(owned.get(i)).getString("purchaseToken").equals(purchaseToken)) {
                return i;
            }
        }
        return -1;
    }
}
