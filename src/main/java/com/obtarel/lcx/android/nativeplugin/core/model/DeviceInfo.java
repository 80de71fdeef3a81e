/*
 * Gathers device, app, network and locale details from an Activity when the object is built, and
 * serializes them to JSON. The payment store, push provider, affiliate code, IMEI and IMSI depend
 * on the Capabilities publish region. The WW region gets fixed values or null, and any other
 * region asks CNWrapper or the TelephonyManager. Each of those region lookups catches its own
 * exceptions and stores null instead. Only the advertising ID is filled in later, through its
 * setter.
 */
package com.obtarel.lcx.android.nativeplugin.core.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.obtarel.lcx.android.nativeplugin.core.CNWrapper;
import com.obtarel.lcx.android.nativeplugin.core.utility.PublishRegion;
import com.obtarel.lcx.android.nativeplugin.core.utility.PushProviderType;
import com.obtarel.lcx.android.nativeplugin.core.utility.StoreType;
import com.google.gson.Gson;

import java.io.Serializable;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo implements Serializable {

    /**
     * Stays null until setAdvertisingId is called, and so is left out of both JSON outputs.
     */
    private String advertisingId = null;
    private String appVersion;
    private String carrier;
    private String deviceName;
    private String locale;
    private String manufacturer;
    private String networkType;
    private String osVersion;
    private String timezone;
    private String packageName;
    private String paymentStoreType;
    private String pushProviderType;
    private String mac;
    private String imei;
    private String imsi;
    private String androidId;
    private String affCode;

    /**
     * Fills every field except advertisingId in one pass; if capabilities is null, the five region
     * lookups each catch the resulting exception and store null.
     */
    public DeviceInfo(Activity activity, Capabilities capabilities) {
        appVersion = getAppVersion(activity);
        carrier = getCarrier(activity);
        deviceName = getDeviceName();
        locale = getLocale(activity);
        manufacturer = getManufacturer(activity);
        networkType = getNetworkType(activity);
        osVersion = getOsVersion();
        timezone = getTimezone();
        packageName = getPackageName(activity);
        paymentStoreType = getPaymentStoreType(activity, capabilities);
        pushProviderType = getPushProviderType(activity, capabilities);
        // getMac also writes the mac field itself, so this assignment stores the same value again.
        mac = getMac(activity, capabilities);
        imei = getImei(activity, capabilities);
        imsi = getImsi(activity, capabilities);
        androidId = getAndroidId(activity);
        affCode = getAffCode(activity, capabilities);
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    private String getAppVersion(Context context) {
        String version = "";
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
    
    private String getCarrier(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = manager.getNetworkOperatorName();
        // A null or empty operator name becomes the literal UNKNOWN, so the field is never blank.
        if (carrierName == null || "".equals(carrierName)) {
            carrierName = "UNKNOWN";
        }
        return carrierName;
    }
    
    private String getDeviceName() {
        return Build.MODEL;
    }
    
    private String getLocale(Context context) {
        // From Android N the configuration holds a locale list and the first entry is used; older
        // versions expose a single locale. Locale.toString gives forms such as en_US.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return String.valueOf(context.getResources().getConfiguration().getLocales().get(0));
        } else {
            return String.valueOf(context.getResources().getConfiguration().locale);
        }
    }
    
    private String getManufacturer(Context context) {
        return Build.MANUFACTURER;
    }
    
    private String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // On Android M and later the active network must be connected and its capabilities
            // must be available; a Wi-Fi transport maps to wifi, and any other connected transport
            // maps to wwan.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                NetworkCapabilities networkCaps = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if(activeNetwork != null && activeNetwork.isConnected() && networkCaps != null){
                    if(networkCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return "wifi";
                    }
                    return "wwan";
                }
            }else{
                // Before M the network type decides: TYPE_WIFI is wifi, and every other connected
                // type is wwan.
                if(activeNetwork != null && activeNetwork.isConnected()){
                    if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                        return "wifi";
                    }
                    return "wwan";
                }
            }

        }
        // Reached when there is no ConnectivityManager or no connected active network, or when
        // capabilities are missing on M and later.
        return "unknown";
    }
    
    private String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
    
    private String getTimezone() {
        return TimeZone.getDefault().getID();
    }
    
    private String getPackageName(Activity activity) {
        return activity.getPackageName();
    }

    private String getPaymentStoreType(Activity activity, Capabilities capabilities) {
        String result;
        try {
            // WW reports the Google store by its constant name, which StoreType.getStoreType maps
            // back to GOOGLE; other regions defer to CNWrapper, and any exception gives null.
            if (PublishRegion.getPublishRegionType(capabilities.getPublishRegion()) == PublishRegion.WW) {
                result = StoreType.GOOGLE.name();
            } else {
                result = CNWrapper.getInstance().getPaymentStoreType(activity);
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    private String getPushProviderType(Activity activity, Capabilities capabilities) {
        String result;
        try {
            if (PublishRegion.getPublishRegionType(capabilities.getPublishRegion()) == PublishRegion.WW) {
                result = PushProviderType.FCM.name();
            } else {
                result = CNWrapper.getInstance().getPushProviderType(activity);
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    private String getAffCode(Activity activity, Capabilities capabilities) {
        String result;
        try {
            if (PublishRegion.getPublishRegionType(capabilities.getPublishRegion()) == PublishRegion.WW) {
                result = null;
            } else {
                result = CNWrapper.getInstance().getAffCode(activity);
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    @SuppressLint({"WifiManagerPotentialLeak", "HardwareIds"})
    private String getMac(Context context, Capabilities capabilities) {
        // Tries the wlan0 interface first and falls back to the Wi-Fi connection info only when
        // that yields null or an empty string; the result is written straight into the mac field
        // as well as returned.
        mac = getLocalMacAddress();
        if(TextUtils.isEmpty(mac)) {
            final WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            mac = wm.getConnectionInfo().getMacAddress();
        }
        return mac;
    }

    private static String getLocalMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                // Only an interface named wlan0, compared without regard to case, is considered;
                // if there is none, the loop ends and null is returned.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                // A wlan0 interface without a hardware address ends the search with null, and
                // other interfaces are not tried.
                if (macBytes == null) {
                    return null;
                }

                StringBuilder macAddress = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two upper-case hex digits and a colon, so bytes 0x0A and
                    // 0x1B give 0A:1B: and then 0A:1B once the trailing colon is removed.
                    macAddress.append(String.format("%02X:",b));
                }

                // An empty address array skips the removal and yields an empty string.
                if (macAddress.length() > 0) {
                    macAddress.deleteCharAt(macAddress.length() - 1);
                }
                return macAddress.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private String getImei(Activity activity, Capabilities capabilities) {
        String result;
        try {
            // The IMEI is read only outside WW, through CNWrapper; any exception gives null.
            if (PublishRegion.getPublishRegionType(capabilities.getPublishRegion()) == PublishRegion.WW) {
                result = null;
            } else {
                result = CNWrapper.getInstance().getImei(activity);
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private String getImsi(Activity activity, Capabilities capabilities) {
        String result;
        try {
            if (PublishRegion.getPublishRegionType(capabilities.getPublishRegion()) == PublishRegion.WW) {
                result = null;
            } else {
                TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                // Outside WW the subscriber ID is read directly; a SecurityException when the
                // phone-state permission is missing, or any other exception, leaves null.
                result = manager.getSubscriberId();
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    @SuppressLint("HardwareIds")
    private String getAndroidId(Activity activity) {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String toJsonString() {
        // Gson writes every instance field, hardware identifiers included, and omits those that
        // are null.
        return new Gson().toJson(this);
    }

    public String frequentlyDeviceInfoToJsonString() throws JSONException {
        // Sends a five-key subset; org.json's put removes a key whose value is null, so a missing
        // advertising ID simply drops that key.
        JSONObject params = new JSONObject()
                .put("advertisingId", advertisingId)
                .put("carrier", carrier)
                .put("locale", locale)
                .put("networkType", networkType)
                .put("timezone", timezone);
        return params.toString();
    }
}
