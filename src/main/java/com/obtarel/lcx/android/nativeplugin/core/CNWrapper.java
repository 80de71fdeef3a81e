/*
 * Forwards every call unchanged to a public static method of the same name on the CN plugin's
 * entry class, found by reflection on each call, so the core builds and runs without that plugin.
 * Each public method only names the wrapper method and its exact parameter types and passes its
 * arguments on; the String getters cast what comes back. Callbacks are handed on untouched, while
 * any failure to reach or run the wrapper surfaces as LCXNativeException rather than through them.
 */
package com.obtarel.lcx.android.nativeplugin.core;

import android.app.Activity;

import com.obtarel.lcx.android.nativeplugin.core.error.ErrorCode;
import com.obtarel.lcx.android.nativeplugin.core.error.LCXNativeException;
import com.obtarel.lcx.android.nativeplugin.core.model.Product;
import com.obtarel.lcx.android.nativeplugin.core.utility.StoreType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Bridge to the CN wrapper plugin, whose entry class exposes public static methods with the same
 * names and parameter types as this class. A missing plugin throws instead of calling back.
 */
public class CNWrapper {
    /**
     * Appended to StoreType.CN.getPackageName(); the class StoreProvider.getStoreType looks for.
     */
    private static final String CLASS_NAME_WRAPPER = ".LCXSDK";
    /**
     * The class holds no state; the single instance only gives callers an object to call.
     */
    private static final CNWrapper INSTANCE = new CNWrapper();

    /**
     * Callback for the government compliance notifications.
     */
    public interface GovernmentProviderCallback {
        void onFinishedNotify(String data, String errorMessage, String errorType, String errorCode);
    }

    private CNWrapper() {
    }

    public static CNWrapper getInstance() {
        return INSTANCE;
    }

    public void initNativePlugin(Activity activity, boolean isSandbox, StoreProvider.StoreProviderCallback callback) throws LCXNativeException {
        // Parameter types must match the wrapper's declaration exactly, since getMethod does no
        // widening: boolean here is the primitive type, not Boolean.
        invoke("initNativePlugin", new Class<?>[]{Activity.class, boolean.class, StoreProvider.StoreProviderCallback.class}, activity, isSandbox, callback);
    }

    public void getStoreInfo(Activity activity) throws LCXNativeException {
        invoke("getStoreInfo", new Class<?>[]{Activity.class}, activity);
    }

    public void signOut(Activity activity) throws LCXNativeException {
        invoke("signOut", new Class<?>[]{Activity.class}, activity);
    }

    public void getProductList(Activity activity, List<String> productIds) throws LCXNativeException {
        // Declared as List, so the wrapper's parameter must be List itself, not a subtype such as
        // ArrayList.
        invoke("getProductList", new Class<?>[]{Activity.class, List.class}, activity, productIds);
    }

    public void purchase(Activity activity, String userId, Product product, String title, String body) throws LCXNativeException {
        invoke("purchase", new Class<?>[]{Activity.class, String.class, Product.class, String.class, String.class}, activity, userId, product, title, body);
    }

    public void finishPurchaseTransaction(Activity activity, String receiptString, String receiptJsonString) throws LCXNativeException {
        invoke("finishPurchaseTransaction", new Class<?>[]{Activity.class, String.class, String.class}, activity, receiptString, receiptJsonString);
    }

    public void getIncompletePurchases(Activity activity) throws LCXNativeException {
        invoke("getIncompletePurchases", new Class<?>[]{Activity.class}, activity);
    }

    public void getNotificationDeviceToken(Activity activity, PushProvider.PushProviderCallback callback) throws LCXNativeException {
        invoke("getNotificationDeviceToken", new Class<?>[]{Activity.class, PushProvider.PushProviderCallback.class}, activity, callback);
    }

    public void governmentSignInNotify(Activity activity, String clientId, String accessToken, String refreshToken, GovernmentProviderCallback callback) throws LCXNativeException {
        invoke("governmentSignInNotify", new Class<?>[]{Activity.class, String.class, String.class, String.class, GovernmentProviderCallback.class},
                activity, clientId, accessToken, refreshToken, callback);
    }

    public void governmentPurchaseNotify(Activity activity, String productId, String amount, GovernmentProviderCallback callback) throws LCXNativeException {
        invoke("governmentPurchaseNotify", new Class<?>[]{Activity.class, String.class, String.class, GovernmentProviderCallback.class},
                activity, productId, amount, callback);
    }

    public void governmentRefreshAccessToken(Activity activity, String refreshToken, GovernmentProviderCallback callback) throws LCXNativeException {
        invoke("governmentRefreshAccessToken", new Class<?>[]{Activity.class, String.class, GovernmentProviderCallback.class},
                activity, refreshToken, callback);
    }

    public String getPaymentStoreType(Activity activity) throws LCXNativeException {
        return (String) invoke("getPaymentStoreType", new Class<?>[]{Activity.class}, activity);
    }

    public String getPushProviderType(Activity activity) throws LCXNativeException {
        return (String) invoke("getPushProviderType", new Class<?>[]{Activity.class}, activity);
    }

    public String getAffCode(Activity activity) throws LCXNativeException {
        return (String) invoke("getAffCode", new Class<?>[]{Activity.class}, activity);
    }

    public String getImei(Activity activity) throws LCXNativeException {
        return (String) invoke("getImei", new Class<?>[]{Activity.class}, activity);
    }

    /**
     * Forwards an activity event to the wrapper's static method of that name.
     */
    public void onActivityLifeCycleInvoke(String method, Class<?>[] parameterTypes, Object[] args) throws LCXNativeException {
        // args is passed as the varargs array itself, not wrapped, so its elements become the
        // method's arguments and must match parameterTypes in number and type.
        invoke(method, parameterTypes, args);
    }

    /**
     * Calls the wrapper's public static method. An LCXNativeException thrown by the wrapper keeps
     * its code; every other failure becomes CORE_STORE_PLUGIN_ERROR.
     */
    private Object invoke(String methodName, Class<?>[] parameterTypes, Object... args) throws LCXNativeException {
        try {
            // A missing plugin gives ClassNotFoundException, whose message is the class name, and
            // it is reported as CORE_STORE_PLUGIN_ERROR.
            Class<?> wrapperClass = Class.forName(StoreType.CN.getPackageName() + CLASS_NAME_WRAPPER);
            // A wrong name or parameter list gives NoSuchMethodException, which is reported the
            // same way.
            Method method = wrapperClass.getMethod(methodName, parameterTypes);
            // The null receiver requires a static method; a non-static one fails with
            // NullPointerException, which the generic catch turns into CORE_STORE_PLUGIN_ERROR.
            return method.invoke(null, args);
        } catch (InvocationTargetException ite) {
            Throwable targetException = ite.getCause();
            if (targetException instanceof LCXNativeException) {
                // Rethrown as is, so the wrapper's own error code reaches the caller.
                throw (LCXNativeException) targetException;
            }
            // String.valueOf gives the exception's class name and message, for example
            // "java.lang.IllegalStateException: busy".
            throw new LCXNativeException(String.valueOf(targetException), ErrorCode.CORE_STORE_PLUGIN_ERROR.name());
        } catch (Exception e) {
            // Any other failure, such as an IllegalAccessException or a bad argument, keeps only
            // its message, which may be null.
            throw new LCXNativeException(e.getMessage(), ErrorCode.CORE_STORE_PLUGIN_ERROR.name());
        }
    }
}
