/*
 * Turns asynchronous store, push, ad and compliance providers into blocking calls behind static
 * methods that take strings and return Result JSON. Each waiting method creates a fresh one-count
 * CountDownLatch, starts a provider call that reports through a callback built in init, awaits the
 * latch, and serializes the Result stored by setResult or by the compliance callback. Most methods
 * read the static capabilities, so init or updateCapabilities must run first, and its publish
 * region picks the WW or CN branch. The store type encrypted by getStoreInfo or
 * saveSignInSessionToken later steers signOut and the forwarded activity lifecycle calls. Failures
 * come back as Result JSON from getErrorResult.
 */
package com.obtarel.lcx.android.nativeplugin.core;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import com.obtarel.lcx.android.nativeplugin.core.error.ErrorCode;
import com.obtarel.lcx.android.nativeplugin.core.error.ErrorType;
import com.obtarel.lcx.android.nativeplugin.core.error.LCXNativeException;
import com.obtarel.lcx.android.nativeplugin.core.model.AdEvent;
import com.obtarel.lcx.android.nativeplugin.core.model.Capabilities;
import com.obtarel.lcx.android.nativeplugin.core.model.DeleteEvents;
import com.obtarel.lcx.android.nativeplugin.core.model.DeviceInfo;
import com.obtarel.lcx.android.nativeplugin.core.model.IncompletePurchases;
import com.obtarel.lcx.android.nativeplugin.core.model.Product;
import com.obtarel.lcx.android.nativeplugin.core.model.PurchaseFinishResult;
import com.obtarel.lcx.android.nativeplugin.core.model.PurchaseResult;
import com.obtarel.lcx.android.nativeplugin.core.model.Result;
import com.obtarel.lcx.android.nativeplugin.core.model.SDKInternalLog;
import com.obtarel.lcx.android.nativeplugin.core.model.UserEvent;
import com.obtarel.lcx.android.nativeplugin.core.utility.EventCache;
import com.obtarel.lcx.android.nativeplugin.core.utility.JsonUtility;
import com.obtarel.lcx.android.nativeplugin.core.utility.KeyStoreManager;
import com.obtarel.lcx.android.nativeplugin.core.utility.LCXEventType;
import com.obtarel.lcx.android.nativeplugin.core.utility.LCXLog;
import com.obtarel.lcx.android.nativeplugin.core.utility.LCXUserId;
import com.obtarel.lcx.android.nativeplugin.core.utility.PublishRegion;
import com.obtarel.lcx.android.nativeplugin.core.utility.PushProviderType;
import com.obtarel.lcx.android.nativeplugin.core.utility.StoreType;
import com.obtarel.lcx.android.nativeplugin.core.utility.Util;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * core utility
 */
public class LCXSDK {
    private static final String TAG = LCXSDK.class.getSimpleName();
    /**
     * Keystore aliases under which KeyStoreManager encrypts the session token and the chosen store
     * type. getStoreInfo and saveSignInSessionToken write the STORE_TYPE_KEY alias, and signOut
     * and the three lifecycle forwarders read it.
     */
    private static final String SIGN_IN_SESSION_TOKEN_KEY = "SignInSessionToken";
    public static final String STORE_TYPE_KEY = "StoreType";
    /**
     * Count argument passed to EventCache.get by getUserEvents and getSDKInternalLogs, so both
     * readers ask for 10.
     */
    private static final int EVENT_COUNT = 10;
    /**
     * Shared hand-off for the store, push and ad calls. A waiting method replaces latch with a new
     * count-1 latch, and setResult writes result and then counts the latch down. Every method that
     * awaits latch is synchronized on the class, so two of them never reassign it at the same
     * time.
     */
    private static CountDownLatch latch;
    private static Result result;
    /**
     * Set by init and replaced by updateCapabilities, and null until one of them runs. A region
     * lookup on it before then throws a NullPointerException, which the surrounding try turns into
     * an error result.
     */
    private static Capabilities capabilities;
    /**
     * Separate latch and result pair used only by the three government methods and
     * govProviderCallback, so those waits never share state with latch and result.
     */
    private static CountDownLatch mLatch;
    private static Result mResult;
    /**
     * Filled by adProviderCallback during init and copied onto each DeviceInfo built by
     * getDeviceInfo and getFrequentlyDeviceInfo. It stays null until init reaches its
     * advertising-id step.
     */
    private static String advertisingId;

    /**
     * Read only by onInitResult to build its payload. getDeviceInfo and getFrequentlyDeviceInfo
     * build their own local DeviceInfo instead.
     */
    private static DeviceInfo deviceInfo;
    /**
     * Assigned by init and passed to providers by later methods. The store, push and ad callbacks
     * funnel their arguments into setResult, while the government callback writes mResult and
     * releases mLatch.
     */
    private static StoreProvider.StoreProviderCallback storeProviderCallback;
    private static PushProvider.PushProviderCallback pushProviderCallback;
    private static AdProvider.AdProviderCallback adProviderCallback;
    private static CNWrapper.GovernmentProviderCallback govProviderCallback;

    /**
     * SDK initialization (Store SDK, Ad SDK and device information)
     *
     * @return Device Information of the device which SDK ran on
     */
    public static synchronized String init(Activity activity, String sandboxFlg) {
        // 1. register activity lifecycle callbacks for the caller activity
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksImpl(activity));

        // 2. load capabilities json from assets and convert to native plugin's internal instance
        String jsonString;
        try {
            // The asset is read before anything else is assigned, so an unreadable file returns
            // early and leaves capabilities and the callbacks as they were. The lifecycle
            // callbacks registered above stay registered.
            jsonString = JsonUtility.loadJsonFromAsset(activity);
            // init keypair for encrypting stored values (session token, store type)
            KeyStoreManager keyStoreManager = KeyStoreManager.getInstance(activity);
            keyStoreManager.createKeyPair();
        } catch (IOException e) {
            // The IOException is wrapped so that the result carries CORE_LOAD_JSON_ERROR instead
            // of CORE_UNDEFINED_ERROR.
            LCXNativeException exception = new LCXNativeException(e.getMessage(), ErrorCode.CORE_LOAD_JSON_ERROR.name());
            return getErrorResult(exception, Util.getMethodName());
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
        capabilities = Capabilities.fromJsonString(jsonString);
        // 3. set sandbox flag
        boolean isSandbox = Boolean.parseBoolean(sandboxFlg);
        // Boolean.parseBoolean accepts "true" in any letter case and maps null or any other text
        // to false, so "TRUE" turns sandbox on while "1" leaves it off. The flag arguments of the
        // methods below are instead compared to exactly "True".
        capabilities.setSandbox(isSandbox);

        // Every store callback hands its outcome to setResult, and that call unblocks the
        // latch.await of init and of the store methods below.
        storeProviderCallback = new StoreProvider.StoreProviderCallback() {
            @Override
            public void onInitResult(String data, String errorMessage, String errorType, String errorCode) {
                // Ignores its error arguments and reports only the static deviceInfo as JSON, or
                // null data when it is unset. Init never reads result after this wait; it returns
                // getDeviceInfo instead.
                LCXSDK.setResult(new Result(deviceInfo != null ? deviceInfo.toJsonString() : null, null, null, null));
            }

            @Override
            public void onInitPurchase() {
                // Releases the waiting call with a null result. Init does not read result after
                // its store wait.
                LCXSDK.setResult(null);
            }

            @Override
            public void onGetProductList(List<String> data, String errorMessage, String errorType, String errorCode) {
                // The list becomes its toString form, so ids a and b give the data "[a, b]".
                LCXSDK.setResult(new Result(data != null ? data.toString() : null, errorMessage, errorType, errorCode));
            }

            @Override
            public void onCompleteSignOut(String data, String errorMessage, String errorType, String errorCode) {
                LCXSDK.setResult(new Result(data, errorMessage, errorType, errorCode));
            }

            @Override
            public void onPurchaseResult(PurchaseResult data, String errorMessage, String errorType, String errorCode) {
                LCXSDK.setResult(new Result(data != null ? data.toJsonString() : null, errorMessage, errorType, errorCode));
            }

            @Override
            public void onFinishPurchaseTransactionResult(PurchaseFinishResult data, String errorMessage, String errorType, String errorCode) {
                LCXSDK.setResult(new Result(data != null ? data.toJsonString() : null, errorMessage, errorType, errorCode));
            }

            @Override
            public void onGetIncompletePurchases(IncompletePurchases data, String errorMessage, String errorType, String errorCode) {
                LCXSDK.setResult(new Result(data != null ? data.toJsonString() : null, errorMessage, errorType, errorCode));
            }

            @Override
            public void onGetSubscriptionInfo(String data, String errorMessage, String errorType, String errorCode) {
                LCXSDK.setResult(new Result(data, errorMessage, errorType, errorCode));
            }
        };
        pushProviderCallback = new PushProvider.PushProviderCallback() {
            @Override
            public void onGetNotificationDeviceToken(String data, String errorMessage, String errorType, String errorCode) {
                // The only push callback. It releases the wait in getNotificationDeviceToken with
                // the token or error it receives.
                setResult(new Result(data, errorMessage, errorType, errorCode));
            }
        };
        adProviderCallback = new AdProvider.AdProviderCallback() {
            @Override
            public void onFinishedReportEvent(String data, String errorMessage, String errorType, String errorCode) {
                setResult(new Result(data, errorMessage, errorType, errorCode));
            }

            @Override
            public void onGetAdvertisingId(String id) {
                // The id is kept in the static field before setResult releases init. The null
                // result carries no payload because init reads only advertisingId afterwards.
                advertisingId = id;
                setResult(null);

            }
        };
        govProviderCallback = new CNWrapper.GovernmentProviderCallback() {
            @Override
            public void onFinishedNotify(String data, String errorMessage, String errorType, String errorCode) {
                // Writes mResult and counts down mLatch without touching latch or result, so the
                // government waits stay apart from the store, push and ad waits.
                mResult = new Result(data, errorMessage, errorType, errorCode);
                // The count check means a repeated callback after release only overwrites mResult
                // and leaves the zeroed latch alone.
                if (mLatch != null && mLatch.getCount() == 1) {
                    mLatch.countDown();

                }
            }
        };

        // init store plugin
        try {
            String publishRegion = capabilities.getPublishRegion();
            // The latch is created before the provider call, so a callback that fires
            // synchronously inside initPurchase still finds a count-1 latch to release. Creating
            // it afterwards would leave await with nothing to release it.
            latch = new CountDownLatch(1);
            // WW initializes the GOOGLE store through StoreProvider, and any other region type
            // goes to CNWrapper with the sandbox flag. Both wait with no timeout, holding the
            // class lock, until a store callback calls setResult.
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.WW) {
                StoreProvider.initPurchase(StoreType.GOOGLE.name(), activity, storeProviderCallback);
                latch.await();
            } else {
                CNWrapper.getInstance().initNativePlugin(activity, capabilities.isSandbox(), storeProviderCallback);
                latch.await();
            }
        } catch (Exception e) {
            // A failed store init, including an interrupted await, returns an error result and
            // skips the advertising-id and device-info steps.
            return getErrorResult(e, Util.getMethodName());
        }

        try {
            //4.get advertising Id
            String publishRegion = capabilities.getPublishRegion();
            // A second fresh latch is needed because the first one is already at zero, and await
            // on it would return at once.
            latch = new CountDownLatch(1);
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.WW) {
                // Only the store type passed differs between the branches. The wait ends when
                // adProviderCallback is called, and its onGetAdvertisingId saves the id.
                AdProvider.getAdvertisingId(activity, StoreType.GOOGLE, adProviderCallback);
                latch.await();
            } else {
                AdProvider.getAdvertisingId(activity, StoreType.CN, adProviderCallback);
                latch.await();
            }
        } catch (Exception e) {
            // A failure here returns before device info is built, although the store has already
            // been initialized.
            return getErrorResult(e, Util.getMethodName());
        }

        // 5.get device info
        return getDeviceInfo(activity);
    }

    /**
     * Get capabilities json which stored in asset folder
     *
     * @param activity
     * @return json string of capabilities
     */
    public static String getCapabilitiesJson(Activity activity) {
        try {
            // Only IOException is caught here. The raw asset text is returned as the data of a
            // success Result without being parsed, and the static capabilities are left untouched.
            String jsonString = JsonUtility.loadJsonFromAsset(activity);
            return new Result(jsonString, null, null, null).toJsonString();
        } catch (IOException e) {
            LCXNativeException exception = new LCXNativeException(e.getMessage(), ErrorCode.CORE_LOAD_JSON_ERROR.name());
            return getErrorResult(exception, Util.getMethodName());
        }
    }

    /**
     * Updates the capabilities with json string
     *
     * @param activity Context
     * @param jsonString Capabilities json string
     * @return Result json string
     */
    public static String updateCapabilities(Activity activity, String jsonString) {
        // Replaces the instance built by init outright. Init's setSandbox call is not repeated, so
        // the sandbox value now comes only from what Capabilities.fromJsonString produces. There
        // is no try, so any exception from parsing reaches the caller.
        capabilities = Capabilities.fromJsonString(jsonString);
        return new Result(null, null, null, null).toJsonString();
    }

    /**
     * Builds a fresh DeviceInfo from the activity and the current capabilities on each call and
     * attaches the advertising id saved by init. It returns only the output of
     * frequentlyDeviceInfoToJsonString, while getDeviceInfo follows the same steps with the full
     * toJsonString.
     */
    public static synchronized String getFrequentlyDeviceInfo(Activity activity) {
        try {
            LCXLog.d(TAG, "getFrequentlyDeviceInfo: ");
            DeviceInfo deviceInfo = new DeviceInfo(activity, capabilities);
            deviceInfo.setAdvertisingId(advertisingId);
            return new Result(deviceInfo.frequentlyDeviceInfoToJsonString(), null, null, null).toJsonString();
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * Answers "YES" or "NO" as the data string. From API 24 the platform NotificationManager is
     * asked directly, outside the try, so an exception there is thrown to the caller. Older
     * releases go through reflection.
     */
    public static String isNotificationEnabled(Activity activity) {
        String result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
            result = notificationManager.areNotificationsEnabled() ? "YES" : "NO";
        } else {
            try {
                String publishRegion = capabilities.getPublishRegion();
                String notificationManagerCompatName;
                // WW looks up the AndroidX compat class and other regions look up the
                // support-library one. Loading by name means only the packaged library has to
                // exist, and a missing class surfaces as ClassNotFoundException, which becomes an
                // error result.
                if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.WW) {
                    notificationManagerCompatName = "androidx.core.app.NotificationManagerCompat";
                } else {
                    notificationManagerCompatName = "android.support.v4.app.NotificationManagerCompat";
                }
                Class<?> notificationManagerCompat = Class.forName(notificationManagerCompatName);
                Method from = notificationManagerCompat.getDeclaredMethod("from", Context.class);
                // from is static, so invoke gets a null receiver. The instance it returns is then
                // the receiver for areNotificationsEnabled.
                Object compatInstance = from.invoke(null, activity);
                Method method = notificationManagerCompat.getDeclaredMethod("areNotificationsEnabled");
                Object isNotificationEnabled = method.invoke(compatInstance);
                result = (Boolean) isNotificationEnabled ? "YES" : "NO";
            } catch (Exception e) {
                return getErrorResult(e, Util.getMethodName());
            }
        }
        return new Result(result, null, null, null).toJsonString();
    }

    /**
     * Reads the list from StoreProvider.getStoreType without waiting on any latch. An empty list
     * yields a CORE_NO_AVAILABLE_STORE_TYPE_ERROR result. Otherwise the data is the list's
     * toString, so two entries A and B give "[A, B]".
     */
    public static String getStoreType(Activity activity) {
        LCXLog.d(TAG, "getStoreType: ");
        List<String> list = StoreProvider.getStoreType();
        if (list.size() == 0) {
            return new Result(null, Result.getErrorMessage("No available store type.", Util.getMethodName()), ErrorType.SYSTEM_ERROR.name(), ErrorCode.CORE_NO_AVAILABLE_STORE_TYPE_ERROR.name()).toJsonString();
        } else {
            return new Result(list.toString(), null, null, null).toJsonString();
        }
    }

    /**
     * Get Device Information
     *
     * @param activity
     * @return Device Information of the device which SDK ran on
     */
    public static synchronized String getDeviceInfo(Activity activity) {
        try {
            LCXLog.d(TAG, "getDeviceInfo: ");
            // This local shadows the static deviceInfo field, which this method leaves unchanged.
            DeviceInfo deviceInfo = new DeviceInfo(activity, capabilities);
            deviceInfo.setAdvertisingId(advertisingId);
            return new Result(deviceInfo.toJsonString(), null, null, null).toJsonString();
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * Get StoreInfo based on store type
     *
     * @param activity
     * @param storeType
     * @param domainParam
     * @return Result json string
     */
    public static synchronized String getStoreInfo(Activity activity, String storeType, String domainParam) {
        LCXLog.d(TAG, "getStoreInfo: ");
        // The flag is raised before the store is asked and is lowered here only when an exception
        // occurs. A successful call leaves it raised.
        ActivityLifecycleCallbacksImpl.setIsLibActivityAppeared(true);
        try {
            latch = new CountDownLatch(1);
            // 1. save store type for later use
            KeyStoreManager keyStoreManager = KeyStoreManager.getInstance(activity);
            // The type is encrypted before the provider runs, so signOut and the lifecycle
            // forwarders see the newly chosen store even if the store call later fails.
            keyStoreManager.encrypt(storeType.getBytes(), STORE_TYPE_KEY);
            // GOOGLE gets an empty domain and a null parameter, APPLE gets the server domain from
            // capabilities plus domainParam, and every other type goes to CNWrapper. None of these
            // calls receives storeProviderCallback, so the wait is released by a setResult call
            // made elsewhere.
            if (StoreType.getStoreType(storeType) == StoreType.GOOGLE) {
                StoreProvider.getStoreInfo(storeType, activity, "", null);
            } else if (StoreType.getStoreType(storeType) == StoreType.APPLE) {
                StoreProvider.getStoreInfo(storeType, activity, capabilities.getLCXServerDomain(), domainParam);
            } else {
                CNWrapper.getInstance().getStoreInfo(activity);
            }
            latch.await();
            // result holds whatever the last setResult stored. If a provider released the latch
            // with null, toJsonString throws here and the catch turns it into an error result.
            return result.toJsonString();
        } catch (Exception e) {
            ActivityLifecycleCallbacksImpl.setIsLibActivityAppeared(false);
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * Sign out from the store SDK of the saved store type
     *
     * @param activity
     * @return Result json string
     */
    public static synchronized String signOut(Activity activity) {
        try {
            latch = new CountDownLatch(1);
            KeyStoreManager keyStoreManager = KeyStoreManager.getInstance(activity);
            // Reads back the type saved by getStoreInfo or saveSignInSessionToken. When decrypt
            // yields null, building the String throws, and the call returns an error result
            // without contacting any store.
            String storeType = new String(keyStoreManager.decrypt(STORE_TYPE_KEY));
            // GOOGLE and APPLE both go to StoreProvider with the callback, whose onCompleteSignOut
            // releases the wait. Every other value goes to CNWrapper, which gets no callback
            // argument.
            if (StoreType.GOOGLE.name().equals(storeType) || StoreType.APPLE.name().equals(storeType)) {
                StoreProvider.signOut(storeType, activity, storeProviderCallback);
            } else {
                CNWrapper.getInstance().signOut(activity);
            }
            latch.await();
            return result.toJsonString();
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * Sends a sign-out outcome reported by native code as an "OnSignOutEvent" message through
     * MessageManager. It is not synchronized and touches neither latch nor result, so it can run
     * while another call is waiting.
     */
    public static void SignOutNotifyFromNative(String data, String errorMessage, String errorType, String errorCode) {
        Result result = new Result(data, errorMessage, errorType, errorCode);
        MessageManager.sendMessage("OnSignOutEvent", result.toJsonString());
    }

    /**
     * Save sessionToken, userId, and storeType
     *
     * @param activity
     * @param sessionToken Session token
     * @param userId
     * @param storeType
     * @return Result json string
     */
    public static String saveSignInSessionToken(Activity activity, String sessionToken, String userId, String storeType) {
        LCXLog.d(TAG, "saveSignInSessionToken: ");
        try {
            // The user id is saved first and the two encrypted values after it, so a failure in
            // encrypt leaves the new user id stored without the values that follow. A null
            // sessionToken or storeType throws on getBytes and becomes an error result.
            LCXUserId.setLCXUserId(activity, userId);
            KeyStoreManager keyStoreManager = KeyStoreManager.getInstance(activity);
            keyStoreManager.encrypt(sessionToken.getBytes(), SIGN_IN_SESSION_TOKEN_KEY);
            keyStoreManager.encrypt(storeType.getBytes(), STORE_TYPE_KEY);
            return new Result(null, null, null, null).toJsonString();
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * Load specific sessionToken
     *
     * @param activity
     * @return sessionToken
     */
    public static String loadSignInSessionToken(Activity activity) {
        try {
            // load SignInSessionToken
            KeyStoreManager keyStoreManager = KeyStoreManager.getInstance(activity);
            byte[] decryptedToken = keyStoreManager.decrypt(SIGN_IN_SESSION_TOKEN_KEY);
            // A null decrypt result is not an error. The call returns a success Result with null
            // data.
            if (decryptedToken != null) {
                String sessionToken = new String(decryptedToken);
                // Only the method name is logged here, not the token.
                LCXLog.d(TAG, "loadSignInSessionToken: ");
                return new Result(sessionToken, null, null, null).toJsonString();
            }
            return new Result(null, null, null, null).toJsonString();
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * Get ProductInformation of the inApp SDK
     *
     * @param activity
     * @param ids Product ID
     * @return Product Information
     */
    public static synchronized String getProductList(Activity activity, String ids, String forceToFetch) {
        try {
            latch = new CountDownLatch(1);
            // Only the exact text "True" forces a refetch, so "true" or "TRUE" count as false. A
            // null flag throws and returns an error result.
            boolean forceFetchFlg = forceToFetch.equals("True");
            // Ids are split on commas with no trimming. "a,b" gives a and b, "a, b" gives "a" and
            // " b", and an empty string gives one empty id.
            List<String> productIds = Arrays.asList(ids.split(","));
            String publishRegion = capabilities.getPublishRegion();
            // WW asks StoreProvider for the GOOGLE store with storeProviderCallback. Other regions
            // ask CNWrapper without a callback, so its answer has to reach setResult by another
            // route.
            if( PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.WW)
            {
                StoreProvider.getProductList(StoreType.GOOGLE.name(), productIds, activity,forceFetchFlg, storeProviderCallback);
            }
            else
            {
                CNWrapper.getInstance().getProductList(activity, productIds);
            }
            latch.await();
            LCXLog.d(TAG, "getProductList: " + result.toJsonString());
            return result.toJsonString();
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * Purchase a product
     *
     * @param activity
     * @param userId
     * @param productInfo Product Information
     * @param title
     * @param body
     * @return Purchase Information
     */
    public static synchronized String purchase(Activity activity, String userId, String productInfo, String title, String body) {
        try {
            latch = new CountDownLatch(1);
            // The flag is raised before the store is asked and is lowered here only when an
            // exception occurs.
            ActivityLifecycleCallbacksImpl.setIsLibActivityAppeared(true);
            // Gson maps productInfo onto Product. The WW path uses only its product detail and
            // userId, while title and body go only to CNWrapper along with the whole Product.
            Product product = new Gson().fromJson(productInfo, Product.class);
            String publishRegion = capabilities.getPublishRegion();
            if( PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.WW)
            {
                StoreProvider.purchase(activity, StoreType.GOOGLE.name(), product.getProductDetail(), userId, storeProviderCallback);
            }
            else
            {
                CNWrapper.getInstance().purchase(activity, userId, product, title, body);
            }
            latch.await();
            return result.toJsonString();
        } catch (Exception e) {
            ActivityLifecycleCallbacksImpl.setIsLibActivityAppeared(false);
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * Finish acknowledge or consume for specific product
     *
     * @param activity
     * @param isConsumable is consumable item or not
     * @param receiptString receipt string
     * @param receiptJsonString receipt json string
     * @param productId ProductId
     * @return Finish Result
     */
    public static synchronized String finishPurchaseTransaction(Activity activity, String isConsumable, String receiptString, String receiptJsonString, String productId) {
        try {
            LCXLog.d(TAG, "receiptJsonString: " + receiptJsonString);
            latch = new CountDownLatch(1);
            // Only the exact text "True" marks the item consumable. The comma-split id list and
            // the flag are used only on the WW path. CNWrapper instead gets the raw receipt string
            // and receipt JSON.
            boolean isConsumableFlg = isConsumable.equals("True");
            List<String> productIds = Arrays.asList(productId.split(","));
            String publishRegion = capabilities.getPublishRegion();
            if( PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.WW)
            {
                StoreProvider.finishPurchaseTransaction(activity, StoreType.GOOGLE.name(), isConsumableFlg, receiptJsonString, productIds, storeProviderCallback);
            }
            else
            {
                CNWrapper.getInstance().finishPurchaseTransaction(activity, receiptString, receiptJsonString);
            }
            latch.await();
            return result.toJsonString();
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * Get purchase information which is not complete
     *
     * @param activity
     * @return Purchase Information which is uncompleted
     */
    public static synchronized String getIncompletePurchases(Activity activity, String isConsume, String sessionToken) {
        try {
            latch = new CountDownLatch(1);

            // Only the exact text "True" turns on consumption, and only the WW path uses it.
            // CNWrapper is called with the activity alone.
            boolean isConsumeFlg = isConsume.equals("True");
            String publishRegion = capabilities.getPublishRegion();
            if( PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.WW)
            {
                StoreProvider.getIncompletePurchases(activity, StoreType.GOOGLE.name(), isConsumeFlg, storeProviderCallback);
            }
            else
            {
                CNWrapper.getInstance().getIncompletePurchases(activity);
            }
            latch.await();
            return result.toJsonString();
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * Get subscription information
     *
     * @return Subscription Information
     */
    public static synchronized String getSubscriptionInfo(Activity activity) {
        try {
            String publishRegion = capabilities.getPublishRegion();
            if( PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.WW)
            {
                // The latch is created only on the WW branch. Other regions return a
                // CORE_SUBSCRIPTION_NOT_SUPPORT_ERROR result at once without touching latch or
                // result.
                latch = new CountDownLatch(1);
                StoreProvider.getSubscriptionInfo(activity, StoreType.GOOGLE.name(), storeProviderCallback);
                latch.await();
                return result.toJsonString();
            } else{
                return new Result(null, "not support", ErrorType.SYSTEM_ERROR.name(), ErrorCode.CORE_SUBSCRIPTION_NOT_SUPPORT_ERROR.name()).toJsonString();
            }
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * For governmental compliance
     */
    public static synchronized String governmentSignInNotify(Activity activity, String clientId, String accessToken, String refreshToken) {
        try {
            Log.d(TAG, "governmentSignInNotify: ");
            String publishRegion = capabilities.getPublishRegion();
            // Only the CN region type notifies through CNWrapper and then waits on mLatch for
            // govProviderCallback. Every other region answers "OK" immediately without any call.
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.CN)
            {
                // mLatch is created before the wrapper call, so a callback delivered during the
                // call still finds a count of 1 to release.
                mLatch = new CountDownLatch(1);
                CNWrapper.getInstance().governmentSignInNotify(activity,clientId, accessToken, refreshToken, govProviderCallback);
                mLatch.await();
                return mResult.toJsonString();
            } else {
                return new Result("OK", null, null, null).toJsonString();
            }
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    public static synchronized String governmentPurchaseNotify(Activity activity, String productId, String amount) {
        try {
            Log.d(TAG, "governmentPurchaseNotify: ");
            String publishRegion = capabilities.getPublishRegion();
            // Same shape as the sign-in notification. CN forwards the product id and amount
            // unchanged as strings and waits for mResult, and other regions report "OK".
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.CN)
            {
                mLatch = new CountDownLatch(1);
                CNWrapper.getInstance().governmentPurchaseNotify(activity, productId, amount, govProviderCallback);
                mLatch.await();
                return mResult.toJsonString();
            } else {
                return new Result("OK", null, null, null).toJsonString();
            }
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    public static synchronized String governmentRefreshAccessToken(Activity activity, String refreshToken) {
        try {
            Log.d(TAG, "governmentRefreshAccessToken: ");
            String publishRegion = capabilities.getPublishRegion();
            // CN passes the refresh token to CNWrapper and returns whatever mResult the callback
            // stored. Other regions skip the call and report "OK".
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.CN)
            {
                mLatch = new CountDownLatch(1);
                CNWrapper.getInstance().governmentRefreshAccessToken(activity, refreshToken, govProviderCallback);
                mLatch.await();
                return mResult.toJsonString();
            } else {
                return new Result("OK", null, null, null).toJsonString();
            }
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }


    /**
     * Get the notification device token
     *
     * @return Result json string which include notificationDeviceToken
     */
    public static synchronized String getNotificationDeviceToken(Activity activity) {
        try {
            LCXLog.d(TAG, "getNotificationDeviceToken: ");
            latch = new CountDownLatch(1);
            String publishRegion = capabilities.getPublishRegion();
            // WW requests the token from PushProvider with the FCM provider type, and other
            // regions use CNWrapper. Both pass pushProviderCallback, whose single method releases
            // this wait through setResult.
            if( PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.WW)
            {
                PushProvider.getNotificationDeviceToken(activity, PushProviderType.FCM.name(), pushProviderCallback);
            }
            else
            {
                CNWrapper.getInstance().getNotificationDeviceToken(activity, pushProviderCallback);
            }

            latch.await();
            return result.toJsonString();
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    public static synchronized String storeUserEvent(Activity activity, String userEventJson) {
        LCXLog.d(TAG, "storeUserEvent: " + userEventJson);
        // There is no try block, so an exception from parsing userEventJson or from EventCache
        // reaches the caller instead of becoming an error result. The event is cached by request
        // id with its category, event id, payload and player state.
        UserEvent userEvent = UserEvent.fromJsonString(userEventJson);
        EventCache.putUserEvent(activity, userEvent.getRequestId(), userEvent.getEventCategory(), userEvent.getEventId(), userEvent.getPayload(), userEvent.getPlayerState());
        return new Result("OK", null, null, null).toJsonString();
    }

    public static String getUserEvents(Activity activity) {
        // Reads from the USER_EVENT type with EVENT_COUNT (10) as the count and returns the
        // collection's toString as data.
        return new Result(EventCache.get(activity, EVENT_COUNT, LCXEventType.USER_EVENT).toString(), null, null, null).toJsonString();
    }

    public static String deleteUserEvents(Activity activity, String requestIdsJson) {
        // The request ids come from the JSON body. The same success text is returned whatever
        // EventCache.delete did, as long as it did not throw.
        DeleteEvents deleteEvents = DeleteEvents.fromJsonString(requestIdsJson);
        EventCache.delete(activity, deleteEvents.getRequestIds(), LCXEventType.USER_EVENT);
        return new Result("success to delete stored user event", null, null, null).toJsonString();
    }

    // SDK internal logs
    public static synchronized String storeSDKInternalLog(Activity activity, String logJson) {
        LCXLog.d(TAG, "storeUserEvent: " + logJson);
        // Same flow as storeUserEvent, but cached under the SDK_INTERNAL_LOG type with only the
        // request id, category and payload. It also has no try block.
        SDKInternalLog sdkInternalLog = SDKInternalLog.fromJsonString(logJson);
        EventCache.putSDKInternalLog(activity, sdkInternalLog.getRequestId(), sdkInternalLog.getCategory(), sdkInternalLog.getPayload());
        return new Result("OK", null, null, null).toJsonString();
    }

    public static String getSDKInternalLogs(Activity activity) {
        // Mirror of getUserEvents for the SDK_INTERNAL_LOG type, with the same count of 10.
        return new Result(EventCache.get(activity, EVENT_COUNT, LCXEventType.SDK_INTERNAL_LOG).toString(), null, null, null).toJsonString();
    }

    public static String deleteSDKInternalLogs(Activity activity, String requestIdsJson) {
        // Deletes by request id from the SDK_INTERNAL_LOG type and returns the same text that
        // deleteUserEvents uses.
        DeleteEvents deleteEvents = DeleteEvents.fromJsonString(requestIdsJson);
        EventCache.delete(activity, deleteEvents.getRequestIds(), LCXEventType.SDK_INTERNAL_LOG);
        return new Result("success to delete stored user event", null, null, null).toJsonString();
    }

    public static synchronized String reportAdEvent(Activity activity, String adEventJson) {
        try {
            LCXLog.d(TAG, "reportAdEvent: " + adEventJson);
            // Parsing runs before the region check, so it happens in every region even though only
            // CN uses the event id and payload. CN then waits on latch until adProviderCallback
            // calls setResult, and other regions return "OK".
            AdEvent adEvent = AdEvent.fromJsonString(adEventJson);
            String publishRegion = capabilities.getPublishRegion();
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.CN)
            {
                latch = new CountDownLatch(1);
                AdProvider.reportEvent(activity, adEvent.getEventId(), adEvent.getPayload(), adProviderCallback);
                latch.await();
                return result.toJsonString();
            } else {
                return new Result("OK", null, null, null).toJsonString();
            }
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    public static synchronized String getClientSecret(Activity activity) {
        try {
            LCXLog.d(TAG, "getClientSecret");
            // The value stays empty for CN and for sandbox builds. Only a non-sandbox build
            // outside CN computes it from the app's signing certificate.
            String hashedString = "";
            String publishRegion = capabilities.getPublishRegion();
            if (PublishRegion.getPublishRegionType(publishRegion) == PublishRegion.CN) {
                hashedString = "";
            } else {
                if (!capabilities.isSandbox()) {
                    Signature signature;
                    // From API 28 the first APK content signer is read from SigningInfo, and older
                    // releases read the first entry of the signatures array. Only index 0 is
                    // hashed, so any further signers do not affect the value.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        SigningInfo signingInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                                PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                        signature = signingInfo.getApkContentsSigners()[0];
                    } else {
                        signature = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
                    }
                    // The certificate bytes go through Util.sha1Hex, and the text it returns
                    // becomes the Result data.
                    hashedString = Util.sha1Hex(signature.toByteArray());
                }
            }
            return new Result(hashedString, null, null, null).toJsonString();
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * Returns the shared instance itself, which is null before init or updateCapabilities has run.
     */
    public static Capabilities getCapabilities() {
        return capabilities;
    }

    /**
     * Forwards the configuration change to the store plugin that matches the saved store type. For
     * GOOGLE or APPLE it loads NativePluginBaseActivityImpl from that type's package, creates an
     * instance with the no-argument constructor and invokes onConfigurationChanged. Other types go
     * through CNWrapper by method name. Success returns null rather than a Result.
     */
    public static String onConfigurationChanged(Activity activity, Configuration config) {
        LCXLog.d(TAG, "onConfigurationChanged: ");
        try {
            KeyStoreManager keyStoreManager = KeyStoreManager.getInstance(activity);
            byte[] decryptedStoreType = keyStoreManager.decrypt(STORE_TYPE_KEY);
            // With no saved store type nothing is forwarded, and the method still returns null.
            if (decryptedStoreType != null) {
                String storeType = new String(decryptedStoreType);
                if (storeType.equals(StoreType.GOOGLE.name()) || storeType.equals(StoreType.APPLE.name())) {
                    String packageName = StoreType.getStoreType(storeType).getPackageName();
                    String className = packageName + "." + "NativePluginBaseActivityImpl";
                    Class<?> cls = Class.forName(className);
                    Method method = cls.getMethod("onConfigurationChanged", Activity.class, Configuration.class);
                    // A new instance is created on each call, so no instance state carries over
                    // between forwarded calls.
                    method.invoke(cls.newInstance(), activity, config);
                } else {
                    Class[] paramArgs = {Activity.class, Configuration.class};
                    Object[] paramValues = {activity, config};
                    CNWrapper.getInstance().onActivityLifeCycleInvoke("onConfigurationChanged", paramArgs, paramValues);
                }
            }
            return null;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            // Reflection failures are reported as CORE_STORE_PLUGIN_ERROR. These include an
            // exception thrown inside the target method, which arrives wrapped in
            // InvocationTargetException. Anything else falls to the generic handler.
            LCXNativeException exception = new LCXNativeException(e.getMessage(), ErrorCode.CORE_STORE_PLUGIN_ERROR.name());
            return getErrorResult(exception, Util.getMethodName());
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * Same routing as onConfigurationChanged, forwarding requestCode, resultCode and the Intent.
     * The int parameters are looked up as int.class, so the target has to declare primitive int
     * and not Integer.
     */
    public static String onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LCXLog.d(TAG, "onActivityResult: ");
        try {
            KeyStoreManager keyStoreManager = KeyStoreManager.getInstance(activity);
            byte[] decryptedStoreType = keyStoreManager.decrypt(STORE_TYPE_KEY);
            if (decryptedStoreType != null) {
                String storeType = new String(decryptedStoreType);
                if (storeType.equals(StoreType.GOOGLE.name()) || storeType.equals(StoreType.APPLE.name())) {
                    String packageName = StoreType.getStoreType(storeType).getPackageName();
                    String className = packageName + "." + "NativePluginBaseActivityImpl";
                    Class<?> cls = Class.forName(className);
                    Method method = cls.getMethod("onActivityResult", Activity.class, int.class, int.class, Intent.class);
                    method.invoke(cls.newInstance(), activity, requestCode, resultCode, data);
                } else {
                    Class[] paramArgs = {Activity.class, int.class, int.class, Intent.class};
                    // The values are boxed into the Object array while paramArgs keeps int.class,
                    // which matches how reflective invoke unboxes them.
                    Object[] paramValues = {activity, requestCode, resultCode, data};
                    CNWrapper.getInstance().onActivityLifeCycleInvoke("onActivityResult", paramArgs, paramValues);
                }
            }
            return null;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            LCXNativeException exception = new LCXNativeException(e.getMessage(), ErrorCode.CORE_STORE_PLUGIN_ERROR.name());
            return getErrorResult(exception, Util.getMethodName());
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * Same routing again for permission results. The permissions and grant arrays are passed on
     * unchanged, and with no saved store type nothing is forwarded and null is returned.
     */
    public static String onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        LCXLog.d(TAG, "onRequestPermissionsResult: ");
        try {
            KeyStoreManager keyStoreManager = KeyStoreManager.getInstance(activity);
            byte[] decryptedStoreType = keyStoreManager.decrypt(STORE_TYPE_KEY);
            if (decryptedStoreType != null) {
                String storeType = new String(decryptedStoreType);
                if (storeType.equals(StoreType.GOOGLE.name()) || storeType.equals(StoreType.APPLE.name())) {
                    String packageName = StoreType.getStoreType(storeType).getPackageName();
                    String className = packageName + "." + "NativePluginBaseActivityImpl";
                    Class<?> cls = Class.forName(className);
                    Method method = cls.getMethod("onRequestPermissionsResult", Activity.class, int.class, String[].class, int[].class);
                    method.invoke(cls.newInstance(), activity, requestCode, permissions, grantResults);
                } else {
                    Class[] paramArgs = {Activity.class, int.class, String[].class, int[].class};
                    Object[] paramValues = {activity, requestCode, permissions, grantResults};
                    CNWrapper.getInstance().onActivityLifeCycleInvoke("onRequestPermissionsResult", paramArgs, paramValues);
                }
            }
            return null;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            LCXNativeException exception = new LCXNativeException(e.getMessage(), ErrorCode.CORE_STORE_PLUGIN_ERROR.name());
            return getErrorResult(exception, Util.getMethodName());
        } catch (Exception e) {
            return getErrorResult(e, Util.getMethodName());
        }
    }

    /**
     * Called by every store, push and ad callback built in init. The result is written before the
     * countdown, so the released thread reads the new value. The count check leaves an already
     * released latch alone, so a second call only overwrites result. Before any latch exists, the
     * value is only stored.
     */
    public static void setResult(Result result) {
        LCXSDK.result = result;
        if (latch != null && latch.getCount() == 1) {
            latch.countDown();
        }
    }

    /**
     * An LCXNativeException keeps its own error code name, and any other exception is reported as
     * CORE_UNDEFINED_ERROR. Both cases use SYSTEM_ERROR as the type and build the message with
     * Result.getErrorMessage from the exception and the method name.
     */
    private static String getErrorResult(Exception exception, String methodName) {
        if (exception instanceof LCXNativeException) {
            return new Result(null, Result.getErrorMessage(exception, methodName), ErrorType.SYSTEM_ERROR.name(),
                    ((LCXNativeException) exception).getErrorCodeName()).toJsonString();
        }
        return new Result(null, Result.getErrorMessage(exception, methodName), ErrorType.SYSTEM_ERROR.name(),
                ErrorCode.CORE_UNDEFINED_ERROR.name()).toJsonString();
    }
}
