/*
 * All billing methods go through the static billingClient that initPurchase builds, so
 * initPurchase must run first. Each method answers its callback once, with data or with a
 * SYSTEM_ERROR whose code comes from the billing response. A purchase starts in purchase, which
 * stores its callback and opens the store's screen; the outcome arrives in PURCHASES_UPDATED. The
 * game later passes the purchase's JSON to finishPurchaseTransaction to consume or acknowledge it,
 * and getIncompletePurchases lists the purchases still waiting. Store info works differently:
 * getStoreInfo opens the sign-in screen, and its result comes back through
 * NativePluginBaseActivityImpl.
 */
package com.obtarel.lcx.android.nativeplugin.google;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.obtarel.lcx.android.nativeplugin.core.StoreProvider.StoreProviderCallback;
import com.obtarel.lcx.android.nativeplugin.core.error.ErrorType;
import com.obtarel.lcx.android.nativeplugin.core.model.IncompletePurchases;
import com.obtarel.lcx.android.nativeplugin.core.model.PurchaseFinishResult;
import com.obtarel.lcx.android.nativeplugin.core.model.PurchaseResult;
import com.obtarel.lcx.android.nativeplugin.core.model.Result;
import com.obtarel.lcx.android.nativeplugin.google.error.ErrorCode;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The Google store plugin that core.StoreProvider finds by name: Google sign-in for the store
 * info, and Play Billing for products and purchases (consumable products are in-app products,
 * the others subscriptions). Core makes a new instance for every call, so the billing client and
 * the callback of the purchase in progress are kept statically.
 */
public class StoreProvider {
    /**
     * Every failure here carries this type, and the error code tells the billing cases apart.
     */
    private static final String SYSTEM_ERROR = ErrorType.SYSTEM_ERROR.name();
    /**
     * Request code of the sign-in screen; NativePluginBaseActivityImpl reads its result.
     */
    public static final int GOOGLE_SIGN_IN = 2222;
    /**
     * The application's manifest meta-data naming the OAuth client id of the server that checks
     * the id token.
     */
    public static final String SERVER_CLIENT_ID = "com.obtarel.lcx.android.nativeplugin.google.SERVER_CLIENT_ID";

    /**
     * Replaced by each initPurchase call, so the client from the latest call is the one every
     * method uses.
     */
    private static BillingClient billingClient;
    /**
     * Set by purchase and cleared once answered. Only one purchase can wait at a time, since a
     * second call replaces the callback.
     */
    private static StoreProviderCallback purchaseCallback;

    /**
     * Each purchase flow's outcome, for the purchase call waiting on it. An update with none
     * waiting (a pending purchase going through) is left for getIncompletePurchases.
     */
    private static final PurchasesUpdatedListener PURCHASES_UPDATED = (billingResult, purchases) -> {
        // Taking and clearing the callback before answering means each purchase is answered at
        // most once, even if the store reports again.
        StoreProviderCallback callback = purchaseCallback;
        purchaseCallback = null;
        if (callback == null) {
            return;
        }
        // A success with a null list counts as a failure, and of several purchases only the first
        // is reported.
        if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
            callback.onPurchaseResult(toPurchaseResult(purchases.get(0)), null, null, null);
        } else {
            callback.onPurchaseResult(null, errorMessage(billingResult, "purchase"), SYSTEM_ERROR, errorCode(billingResult));
        }
    };

    /**
     * Connects Play Billing. Core forwards only onInitPurchase, so a failed connection shows in
     * the later calls' errors.
     */
    public void initPurchase(Activity activity, final StoreProviderCallback callback) {
        // Every client built here gets the one static listener, so purchase outcomes always reach
        // PURCHASES_UPDATED whichever client is current.
        billingClient = BillingClient.newBuilder(activity).setListener(PURCHASES_UPDATED).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                callback.onInitPurchase();
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Opens Google sign-in for an id token for the server named in the manifest; the screen's
     * result reaches LCXSDK.setResult through NativePluginBaseActivityImpl. code is not used.
     */
    public void getStoreInfo(Activity activity, String code) throws PackageManager.NameNotFoundException {
        String serverClientId = activity.getPackageManager()
                .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(SERVER_CLIENT_ID);
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId).build();
        // The result goes to the activity's onActivityResult under GOOGLE_SIGN_IN, not to a
        // callback here, so this method answers nothing itself. requestIdToken makes the account
        // carry an id token issued for the server client id.
        activity.startActivityForResult(GoogleSignIn.getClient(activity, options).getSignInIntent(), GOOGLE_SIGN_IN);
    }

    /**
     * Answers the store's product JSON of each id it knows; unknown ids are left out.
     */
    public void getProductList(List<String> productIds, Activity activity, boolean consumable, final StoreProviderCallback callback) {
        // consumable picks in-app products and otherwise subscriptions, so ids of both kinds need
        // two calls.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(productIds).setType(skuType(consumable)).build();
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                List<String> details = new ArrayList<>();
                for (SkuDetails skuDetails : skuDetailsList) {
                    // Each entry is the store's raw JSON, the same string that purchase later
                    // turns back into SkuDetails.
                    details.add(skuDetails.getOriginalJson());
                }
                callback.onGetProductList(details, null, null, null);
            } else {
                callback.onGetProductList(null, errorMessage(billingResult, "getProductList"), SYSTEM_ERROR, errorCode(billingResult));
            }
        });
    }

    /**
     * Starts the purchase flow, on the UI thread, for the product JSON with the account id as the
     * obfuscated account id; PURCHASES_UPDATED answers with its outcome.
     */
    public void purchase(final Activity activity, String productDetail, String accountId, final StoreProviderCallback callback) throws JSONException {
        // The product JSON is parsed first, so malformed JSON throws before the callback is
        // stored, and nothing is answered.
        final BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(new SkuDetails(productDetail)).setObfuscatedAccountId(accountId).build();
        purchaseCallback = callback;
        // launchBillingFlow runs on the UI thread, while purchase itself may be called from
        // another thread.
        activity.runOnUiThread(() -> {
            BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
            if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                // Clearing the callback stops a later store update from answering this failed call
                // a second time.
                purchaseCallback = null;
                callback.onPurchaseResult(null, errorMessage(billingResult, "purchase"), SYSTEM_ERROR, errorCode(billingResult));
            }
        });
    }

    /**
     * Consumes (consumable) or acknowledges the purchase whose JSON is receiptJson.
     */
    public void finishPurchaseTransaction(Activity activity, boolean consumable, String receiptJson, final List<String> productIds,
                                          final StoreProviderCallback callback) throws JSONException {
        // Only the purchase token and the order id are read from this Purchase; the signature
        // argument plays no part in either.
        final Purchase purchase = new Purchase(receiptJson, "");
        // Consuming frees an in-app product to be bought again. A subscription stays owned, so it
        // is only acknowledged.
        if (consumable) {
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.consumeAsync(params, (billingResult, purchaseToken) -> answerFinish(billingResult, purchase, productIds, callback));
        } else {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            // Both paths end in answerFinish, so the callback gets the same result shape either
            // way.
            billingClient.acknowledgePurchase(params, billingResult -> answerFinish(billingResult, purchase, productIds, callback));
        }
    }

    /**
     * Answers the owned purchases not finished yet: every owned in-app purchase (consumable), or
     * the subscriptions not acknowledged.
     */
    public void getIncompletePurchases(Activity activity, final boolean consumable, final StoreProviderCallback callback) {
        // queryPurchasesAsync lists only purchases the account still owns, and a consumed in-app
        // purchase is no longer owned, so every in-app purchase listed still awaits
        // finishPurchaseTransaction.
        billingClient.queryPurchasesAsync(skuType(consumable), (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                List<PurchaseResult> incomplete = new ArrayList<>();
                for (Purchase purchase : purchases) {
                    // For example, two owned subscriptions with one acknowledged give one entry,
                    // while two owned in-app purchases give two.
                    if (consumable || !purchase.isAcknowledged()) {
                        incomplete.add(toPurchaseResult(purchase));
                    }
                }
                callback.onGetIncompletePurchases(new IncompletePurchases(incomplete), null, null, null);
            } else {
                callback.onGetIncompletePurchases(null, errorMessage(billingResult, "getIncompletePurchases"), SYSTEM_ERROR, errorCode(billingResult));
            }
        });
    }

    /**
     * Answers the owned subscriptions: a JSON array of the store's purchase JSON.
     */
    public void getSubscriptionInfo(Activity activity, final StoreProviderCallback callback) {
        billingClient.queryPurchasesAsync(SkuType.SUBS, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                List<String> subscriptions = new ArrayList<>();
                for (Purchase purchase : purchases) {
                    subscriptions.add(purchase.getOriginalJson());
                }
                // Each purchase JSON is an object, so joining them with commas inside brackets
                // gives a JSON array: two purchases give "[{...},{...}]" and none gives "[]".
                callback.onGetSubscriptionInfo("[" + TextUtils.join(",", subscriptions) + "]", null, null, null);
            } else {
                callback.onGetSubscriptionInfo(null, errorMessage(billingResult, "getSubscriptionInfo"), SYSTEM_ERROR, errorCode(billingResult));
            }
        });
    }

    private static void answerFinish(BillingResult billingResult, Purchase purchase, List<String> productIds, StoreProviderCallback callback) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            // The order id comes from the receipt JSON, and the product ids are returned as the
            // caller passed them.
            callback.onFinishPurchaseTransactionResult(new PurchaseFinishResult(purchase.getOrderId(), productIds), null, null, null);
        } else {
            callback.onFinishPurchaseTransactionResult(null, errorMessage(billingResult, "finishPurchaseTransaction"), SYSTEM_ERROR, errorCode(billingResult));
        }
    }

    private static PurchaseResult toPurchaseResult(Purchase purchase) {
        // Only the first product id is kept. The signature becomes receipt and the raw JSON
        // becomes receiptJson, which finishPurchaseTransaction later parses.
        return new PurchaseResult(purchase.getSkus().get(0), purchase.getSignature(), purchase.getOriginalJson());
    }

    private static String skuType(boolean consumable) {
        return consumable ? SkuType.INAPP : SkuType.SUBS;
    }

    private static String errorMessage(BillingResult billingResult, String methodName) {
        // For example, a debug message "Item unavailable" in getProductList becomes
        // "getProductList: Item unavailable".
        return Result.getErrorMessage(billingResult.getDebugMessage(), methodName);
    }

    private static String errorCode(BillingResult billingResult) {
        // Sends, by name, the ErrorCode constant that fromBillingResponseCode maps the billing
        // response code to.
        return ErrorCode.fromBillingResponseCode(billingResult.getResponseCode()).name();
    }
}
