/*
 * Collects device and app details into a JSONObject for the start request, and reads the
 * ANDROID_ID on its own. getClientInfo works from the context it is given. getAndroidDeviceid
 * instead takes the context from DSAdsSDKPlugin, so it only works once the SDK holds a context.
 */
package com.garmevex.AdsSdk.Common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.garmevex.AdsSdk.DSAdsSDKPlugin;

import org.json.JSONObject;

/**
 * 设备与应用信息
 */
public class DSClientInfo {
    private static String TAG = "DSClientInfo";
    private static DSClientInfo dsClientInfo;

    private DSClientInfo() {
    }

    public static DSClientInfo getInstance() {
        if (dsClientInfo == null) {
            dsClientInfo = new DSClientInfo();
        }
        return dsClientInfo;
    }

    /**
     * start 请求上报的设备信息
     */
    public JSONObject getClientInfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            // ANDROID_ID is read through the content resolver of the given context and may be
            // null, in which case the put leaves no deviceId key.
            info.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            info.put("brand", Build.BRAND);
            info.put("model", Build.MODEL);
            info.put("osVersion", Build.VERSION.RELEASE);
            info.put("sdkInt", Build.VERSION.SDK_INT);
            info.put("packageName", context.getPackageName());
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.put("versionName", packageInfo.versionName);
            // versionCode is the int field of PackageInfo.
            info.put("versionCode", packageInfo.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "getClientInfo: " + info);
        return info;
    }

    /**
     * 设备 ANDROID_ID
     */
    public String getAndroidDeviceid() {
        // Depends on DSAdsSDKPlugin.getInstance().getContext() returning a context, which comes
        // from DSAdsSDKLogic after init.
        return Settings.Secure.getString(DSAdsSDKPlugin.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
