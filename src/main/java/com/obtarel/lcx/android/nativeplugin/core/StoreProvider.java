/*
 * Connects the core plugin to store-specific plugins that it reaches only by reflection. Each call
 * maps the store string to a StoreType and loads the class named by that type's package name plus
 * ".StoreProvider". It then creates a fresh instance with the class's no-argument constructor and
 * invokes a method looked up by exact name and parameter types. Results come back through
 * StoreProviderCallback: the plugin is handed a dynamic proxy that forwards the relevant event to
 * the caller's callback. Loading or invocation failures reach the same callback with a null
 * result, SYSTEM_ERROR and CORE_STORE_PLUGIN_ERROR, except that initPurchase drops them and
 * getStoreInfo throws; getStoreType reports which plugins are present.
 */
package com.obtarel.lcx.android.nativeplugin.core;

import android.app.Activity;

import com.obtarel.lcx.android.nativeplugin.core.error.ErrorCode;
import com.obtarel.lcx.android.nativeplugin.core.error.ErrorType;
import com.obtarel.lcx.android.nativeplugin.core.error.LCXNativeException;
import com.obtarel.lcx.android.nativeplugin.core.model.IncompletePurchases;
import com.obtarel.lcx.android.nativeplugin.core.model.PurchaseFinishResult;
import com.obtarel.lcx.android.nativeplugin.core.model.PurchaseResult;
import com.obtarel.lcx.android.nativeplugin.core.model.Result;
import com.obtarel.lcx.android.nativeplugin.core.utility.StoreType;
import com.obtarel.lcx.android.nativeplugin.core.utility.Util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class StoreProvider {
    /**
     * Suffix appended to a store type's package name to form the plugin class name; for a package
     * name p the class loaded is p.StoreProvider, so every reflective call below depends on
     * plugins keeping this exact class name.
     */
    private static final String CLASS_NAME_STORE_PROVIDER = ".StoreProvider";

    /**
     * Callback for results returned by a store plugin.
     */
    public interface StoreProviderCallback {

        /**
         * Carries no error fields, so failures caught inside initPurchase have no way to be
         * reported through this method.
         */
        void onInitPurchase();

        /**
         * Each result method takes the result first and then the error message, error type and
         * error code; the failure paths in this class pass a null result with all three error
         * fields filled, while signOut's direct success passes null for all three.
         */
        void onInitResult(String result, String errorMessage, String errorType,String errorCode);

        void onCompleteSignOut(String result, String errorMessage, String errorType,String errorCode);

        void onGetProductList(List<String> result, String errorMessage, String errorType,String errorCode);

        void onPurchaseResult(PurchaseResult result, String errorMessage, String errorType,String errorCode);

        void onGetIncompletePurchases(IncompletePurchases result, String errorMessage, String errorType,String errorCode);

        void onFinishPurchaseTransactionResult(PurchaseFinishResult result, String errorMessage, String errorType, String errorCode);

        void onGetSubscriptionInfo(String result, String errorMessage, String errorType, String errorCode);
    }

    /**
     * AppStoreまたはGooglePlayのストアプラグインの購入機能を初期化する.
     * それ以外のストアでは何もしない. 失敗は無視される.
     *
     * @param store ストア種別
     * @param activity  アクティビティ
     * @param callback コールバック
     */
    static void initPurchase(String store, Activity activity, final StoreProviderCallback callback) {
        // Only the two store types in the condition are handled and any other type silently does
        // nothing; every exception, including a missing plugin class or an exception thrown by the
        // plugin, lands in the empty catch, so on failure the caller receives no callback at all.
        try {
            if (StoreType.getStoreType(store) == StoreType.APPLE || StoreType.getStoreType(store) == StoreType.GOOGLE) {
                Class<?> providerClass = Class.forName(StoreType.getStoreType(store).getPackageName() + CLASS_NAME_STORE_PROVIDER);
                // The plugin receives this proxy, not the caller's callback. Any other method is
                // invoked on the caller's callback itself. The proxy lives in the activity's
                // class loader, so the plugin must be compiled against this same
                // StoreProviderCallback type.
                StoreProviderCallback proxyListener = (StoreProviderCallback) Proxy.newProxyInstance(
                        activity.getClassLoader(), new Class[]{StoreProviderCallback.class},
                        new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                // Only onInitPurchase is intercepted and forwarded by a direct
                                // call, returning null because the interface method is void.
                                if (method.getName().equals("onInitPurchase")) {
                                        // 入力されたパラメータをコールバック
                                        callback.onInitPurchase();
                                    return null;
                                }
                                return method.invoke(callback, args);
                            }
                        });
                // getMethod finds only public members with exactly these parameter types, so a
                // plugin whose initPurchase differs in signature raises NoSuchMethodException,
                // which the empty catch swallows.
                Method method = providerClass.getMethod("initPurchase", Activity.class, StoreProviderCallback.class);
                // A new plugin instance is made on every call through its public no-argument
                // constructor; this class keeps no plugin instance between calls, in this method
                // or any other.
                Object instance = providerClass.newInstance();
                method.invoke(instance, activity, proxyListener);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the names of the StoreType constants whose plugin is present, in the enum's
     * declaration order; an absent class only skips that type, so the list is empty when no plugin
     * is bundled.
     */
    static List<String> getStoreType() {
        List<String> storeTypeList = new ArrayList<>();

        for (StoreType storeType : StoreType.values()) {
            // Apple and Google plugins are detected by their StoreProvider class and every other
            // store type by an LCXSDK class in its package, so another type's plugin without
            // LCXSDK is not listed even if it has a StoreProvider.
            if (storeType == StoreType.APPLE || storeType == StoreType.GOOGLE) {
                try {
                    // Class.forName also initializes the class it finds, so the plugin's static
                    // initializers run during this probe.
                    Class.forName(storeType.getPackageName() + CLASS_NAME_STORE_PROVIDER);
                    storeTypeList.add(storeType.name());
                } catch (ClassNotFoundException e) {
                }
            } else {
                try {
                    Class.forName(storeType.getPackageName() + ".LCXSDK");
                    storeTypeList.add(storeType.name());
                } catch (ClassNotFoundException e) {
                }
            }
        }
        return storeTypeList;
    }

    /**
     * Unlike the callback-based methods, this one reports failure by throwing LCXNativeException
     * carrying the CORE_STORE_PLUGIN_ERROR code, unless the plugin threw its own
     * LCXNativeException.
     */
    static void getStoreInfo(String store, Activity activity, String code, String secret) throws LCXNativeException {
        try {
            // The plugin class is loaded before the store type is checked, so a missing plugin
            // fails in the same way for every store.
            Class<?> providerClass = Class.forName(StoreType.getStoreType(store).getPackageName() + CLASS_NAME_STORE_PROVIDER);
            // The argument list depends on the store: Apple plugins get the activity, code and
            // secret, Google plugins the activity and code, and any other store only the activity,
            // so each plugin must declare the matching public getStoreInfo overload.
            if (StoreType.getStoreType(store) == StoreType.APPLE) {
                Method method = providerClass.getMethod("getStoreInfo", Activity.class, String.class, String.class);
                 method.invoke(providerClass.newInstance(),activity, code, secret);
            }else if (StoreType.getStoreType(store) == StoreType.GOOGLE){
                Method method = providerClass.getMethod("getStoreInfo", Activity.class, String.class);
                 method.invoke(providerClass.newInstance(),activity, code);
            }else{
                Method method = providerClass.getMethod("getStoreInfo", Activity.class);
                method.invoke(providerClass.newInstance(), activity);
            }
        } catch (InvocationTargetException ite) {
            // Method.invoke wraps whatever the plugin threw; unwrapping it lets a plugin's own
            // LCXNativeException, with its own code, reach the caller unchanged, while any other
            // plugin exception is rewrapped with its message and the generic plugin error code.
            Throwable targetException = ite.getCause();
            if (targetException instanceof LCXNativeException) {
                throw (LCXNativeException) targetException;
            } else {
                throw new LCXNativeException(targetException.getMessage(),ErrorCode.CORE_STORE_PLUGIN_ERROR.name());
            }
        } catch (Exception e) {
            // Handles loading and lookup failures such as ClassNotFoundException or
            // NoSuchMethodException; Java requires the narrower InvocationTargetException catch to
            // come before this one, and that order is what lets plugin exceptions be unwrapped.
            throw new LCXNativeException(e.getMessage(),ErrorCode.CORE_STORE_PLUGIN_ERROR.name());
        }
    }

    /**
     * ユーザーのサインアウトを行う.
     * AppStoreおよびGooglePlayではそのまま成功を返す.
     */
    static void signOut(String store, Activity activity, final StoreProviderCallback callback) {
        try {
            // Apple and Google need no plugin call, and their plugin class is not even loaded;
            // success is reported at once, on the caller's thread, with null error fields.
            if(StoreType.getStoreType(store) == StoreType.APPLE
                    || StoreType.getStoreType(store) == StoreType.GOOGLE
            ){
                callback.onCompleteSignOut("succeed to sign out",null,null,null);
            }else {
                // Any other store must provide a public signOut(Activity, StoreProviderCallback)
                // on its StoreProvider class.
                Class<?> providerClass = Class.forName(StoreType.getStoreType(store).getPackageName() + CLASS_NAME_STORE_PROVIDER);
                StoreProviderCallback proxyListener = (StoreProviderCallback) Proxy.newProxyInstance(
                        activity.getClassLoader(), new Class[]{StoreProviderCallback.class},
                        new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                if (method.getName().equals("onCompleteSignOut")) {
                                    // 入力されたパラメータをコールバック
                                    callback.onCompleteSignOut((String) args[0], (String) args[1], (String) args[2], (String) args[3]);
                                    return null;
                                }
                                return method.invoke(callback, args);
                            }
                        });
                Method method = providerClass.getMethod("signOut", Activity.class, StoreProviderCallback.class);
                Object instance = providerClass.newInstance();
                method.invoke(instance, activity, proxyListener);
            }
        } catch (Exception e) {
            // Covers both lookup failures and exceptions thrown by the plugin's signOut, which
            // arrive wrapped in InvocationTargetException; the caller is told through
            // onCompleteSignOut with a null result.
            callback.onCompleteSignOut(null,Result.getErrorMessage(e, Util.getMethodName()), ErrorType.SYSTEM_ERROR.name(),ErrorCode.CORE_STORE_PLUGIN_ERROR.name());
        }
    }

    /**
     * ProductIdを指定することで,その商品情報を取得することができる.
     *
     * @param store ストア種別
     * @param productIds アプリで登録されたプロダクトId
     * @param activity アプリをユーザーが起動し,実行されているアクティビティ.
     * @param consumable true = consumable(消費型)の商品情報を取得, false = non-consumable(非消費型)の商品情報を取得
     * @param callback コールバック
     */
    static void getProductList(String store, List<String> productIds, Activity activity, boolean consumable, final StoreProviderCallback callback) {
        try {
            // No store type is excluded here, so the plugin for any store must declare
            // getProductList(List, Activity, boolean, StoreProviderCallback).
            Class<?> providerClass = Class.forName(StoreType.getStoreType(store).getPackageName() + CLASS_NAME_STORE_PROVIDER);
            StoreProviderCallback proxyListener = (StoreProviderCallback) Proxy.newProxyInstance(
                    activity.getClassLoader(), new Class[]{StoreProviderCallback.class},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("onGetProductList")) {
                                // 入力されたパラメータをコールバック
                                callback.onGetProductList((List<String>) args[0], (String) args[1], (String) args[2], (String) args[3]);
                                return null;
                            }
                            return method.invoke(callback, args);
                        }
                    });
            // The primitive boolean in the looked-up signature still matches, because invoke
            // unboxes the Boolean that consumable becomes in the argument array.
            Method method = providerClass.getMethod("getProductList", List.class, Activity.class, boolean.class, StoreProviderCallback.class);
            Object instance = providerClass.newInstance();
            method.invoke(instance, productIds, activity, consumable, proxyListener);
        } catch (Exception e) {
            // A missing plugin or a plugin exception yields a null list rather than an empty one,
            // so callers must check for null before reading the result.
            callback.onGetProductList(null,Result.getErrorMessage(e, Util.getMethodName()), ErrorType.SYSTEM_ERROR.name(),ErrorCode.CORE_STORE_PLUGIN_ERROR.name());
        }
    }

    /**
     * GooglePlayもしくはAppStore上に登録された商品を購入する.
     *
     * @param activity アプリをユーザーが起動し,実行されているアクティビティを渡す.
     * @param store ストア種別
     * @param productId 購入する商品id
     * @param accountId ユーザーアカウントに紐づいたID
     * @param callback コールバック
     */
    static void purchase(Activity activity, String store, String productId, String accountId, final StoreProviderCallback callback) {
        try {
            Class<?> providerClass = Class.forName(StoreType.getStoreType(store).getPackageName() + CLASS_NAME_STORE_PROVIDER);
            StoreProviderCallback proxyListener = (StoreProviderCallback) Proxy.newProxyInstance(
                    activity.getClassLoader(), new Class[]{StoreProviderCallback.class},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("onPurchaseResult")) {
                                if (args != null) {
                                    // 入力されたパラメータをコールバック
                                    callback.onPurchaseResult((PurchaseResult) args[0], (String) args[1], (String) args[2], (String) args[3]);
                                }
                                return null;
                            }
                            return method.invoke(callback, args);
                        }
                    });
            // The plugin's purchase receives the activity, product id and account id in that
            // order, with the account id passed through unchanged.
            Method method = providerClass.getMethod("purchase", Activity.class, String.class, String.class, StoreProviderCallback.class);
            Object instance = providerClass.newInstance();
            method.invoke(instance, activity, productId, accountId, proxyListener);
        } catch (Exception e) {
            // Lookup failures end here before the plugin is ever called; exceptions thrown by the
            // plugin's purchase end here as well, wrapped by invoke.
            callback.onPurchaseResult(null,Result.getErrorMessage(e, Util.getMethodName()), ErrorType.SYSTEM_ERROR.name(),ErrorCode.CORE_STORE_PLUGIN_ERROR.name());
        }
    }

    /**
     * 商品の購入の終了を登録する.
     *
     * @param activity アプリをユーザーが起動し,実行されているアクティビティを渡す.
     * @param store ストア種別
     * @param consumable true = consumable(消費型)商品の購入の終了を登録, false = non-consumable(非消費型)商品の購入の終了を登録
     * @param orderId  決済のID
     * @param productIds 購入を終了する商品のID
     * @param callback コールバック
     */
    static void finishPurchaseTransaction(Activity activity,
                                                 String store,
                                                 boolean consumable,
                                                 String orderId,
                                                 List<String> productIds,
                                                 final StoreProviderCallback callback) {
        try {
            Class<?> providerClass = Class.forName(StoreType.getStoreType(store).getPackageName() + CLASS_NAME_STORE_PROVIDER);
            StoreProviderCallback proxyListener = (StoreProviderCallback) Proxy.newProxyInstance(
                    activity.getClassLoader(), new Class[]{StoreProviderCallback.class},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("onFinishPurchaseTransactionResult")) {
                                // 入力されたパラメータをコールバック
                                callback.onFinishPurchaseTransactionResult((PurchaseFinishResult) args[0], (String) args[1], (String) args[2], (String) args[3]);
                                return null;
                            }
                            return method.invoke(callback, args);
                        }
                    });
            // The plugin method's parameter order differs from this method's own: it receives the
            // activity, consumable, orderId, productIds and the proxy, and getMethod needs exactly
            // these types, with boolean as the primitive.
            Method method = providerClass.getMethod("finishPurchaseTransaction", Activity.class,boolean.class, String.class, List.class, StoreProviderCallback.class);
            Object instance = providerClass.newInstance();
            method.invoke(instance, activity, consumable, orderId, productIds, proxyListener);
        } catch (Exception e) {
            callback.onFinishPurchaseTransactionResult(null,Result.getErrorMessage(e, Util.getMethodName()), ErrorType.SYSTEM_ERROR.name(),ErrorCode.CORE_STORE_PLUGIN_ERROR.name());
        }
    }

    /**
     * ユーザーが未処理のまま保持している商品の情報を取得する.
     *
     * @param activity アプリをユーザーが起動し,実行されているアクティビティを渡す.
     * @param store ストア種別
     * @param consumable true = consumable(消費型)未処理商品を取得, false = non-consumable(非消費型)未処理商品を取得
     * @param callback コールバック
     */
    static void getIncompletePurchases(Activity activity, String store, boolean consumable, final StoreProviderCallback callback) {
        try {
            Class<?> providerClass = Class.forName(StoreType.getStoreType(store).getPackageName() + CLASS_NAME_STORE_PROVIDER);
            StoreProviderCallback proxyListener = (StoreProviderCallback) Proxy.newProxyInstance(
                    activity.getClassLoader(), new Class[]{StoreProviderCallback.class},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("onGetIncompletePurchases")) {
                                // 入力されたパラメータをコールバック
                                callback.onGetIncompletePurchases((IncompletePurchases) args[0], (String) args[1], (String) args[2], (String) args[3]);
                                return null;
                            }
                            return method.invoke(callback, args);
                        }
                    });
            // Incomplete purchases are requested for one kind only, chosen by consumable, so
            // fetching both kinds takes two calls, each answered through its own callback.
            Method method = providerClass.getMethod("getIncompletePurchases", Activity.class, boolean.class, StoreProviderCallback.class);
            Object instance = providerClass.newInstance();
            method.invoke(instance, activity, consumable, proxyListener);
        } catch (Exception e) {
            // As in the other methods, the failure result is null rather than an empty
            // IncompletePurchases.
            callback.onGetIncompletePurchases(null,Result.getErrorMessage(e, Util.getMethodName()), ErrorType.SYSTEM_ERROR.name(),ErrorCode.CORE_STORE_PLUGIN_ERROR.name());
        }
    }

    /**
     * サブスクリプション情報を取得する.
     *
     * @param currentActivity アプリをユーザーが起動し,実行されているアクティビティを渡す.
     * @param store ストア種別
     * @param callback コールバック
     */
    static void getSubscriptionInfo(Activity currentActivity, String store, final StoreProviderCallback callback) {
        try {
            Class<?> providerClass = Class.forName(StoreType.getStoreType(store).getPackageName() + CLASS_NAME_STORE_PROVIDER);
            // The proxy takes its class loader from currentActivity, so a null activity throws
            // here before the plugin is called, and that failure is reported through the catch
            // below.
            StoreProviderCallback proxyListener = (StoreProviderCallback) Proxy.newProxyInstance(
                    currentActivity.getClassLoader(), new Class[]{StoreProviderCallback.class},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("onGetSubscriptionInfo")) {
                                // 入力されたパラメータをコールバック
                                callback.onGetSubscriptionInfo((String) args[0], (String) args[1], (String) args[2], (String) args[3]);
                                return null;
                            }
                            return method.invoke(callback, args);
                        }
                    });
            // The plugin must declare a public getSubscriptionInfo(Activity,
            // StoreProviderCallback); its result is delivered as a String, not as a model object.
            Method method = providerClass.getMethod("getSubscriptionInfo", Activity.class, StoreProviderCallback.class);
            Object instance = providerClass.newInstance();
            method.invoke(instance, currentActivity, proxyListener);
        } catch (Exception e) {
            callback.onGetSubscriptionInfo(null,Result.getErrorMessage(e, Util.getMethodName()), ErrorType.SYSTEM_ERROR.name(),ErrorCode.CORE_STORE_PLUGIN_ERROR.name());
        }
    }
}
