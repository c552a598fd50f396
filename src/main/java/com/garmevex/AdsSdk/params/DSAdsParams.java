/*
 * Static configuration and runtime state of the ad SDK. Resource-loaded settings, the app key, the
 * current slot, and the server's JSON parameter string all live in these fields. getAdsParamByKey
 * parses DSADS_AllParams on every call, so lookups return "" until that string is set.
 */
package com.garmevex.AdsSdk.params;

import android.util.Log;

import com.garmevex.AdsSdk.Code.DSAdsType;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告 SDK 的配置与运行状态
 */
public class DSAdsParams {
    private static String TAG = "DSAdsParams";

    public static String DSAppId = "";
    public static String DSAppKey = "";
    public static String DSADSURL = "";
    public static String DSADSVersion = "";
    public static String DSMainChannel = "";
    public static String BuglyAppId = "";
    public static String TDAppId = "";
    public static String TDChannel = "";
    public static String UMAppId = "";
    public static String UMChannel = "";
    public static String JLYQAppId = "";
    public static String JLYQAppName = "";
    public static String JLYQChannel = "";

    // 当前广告渠道，1 为穿山甲
    public static int DSADSCurrentAdsChannel = 1;
    /**
     * Set from each requestDSAds call; it starts at 1.
     */
    public static int currSlotNum = 1;

    public static String DSADSLocalAdsParams = "";
    public static String DSADS_ChangeTypeParams = "";
    // 服务端下发的 ads_ls
    public static String DSADS_AllParams = "";

    /**
     * Only stores the string; it is parsed anew on each lookup.
     */
    public static void setDSADS_AllParams(String params) {
        DSADS_AllParams = params;
    }

    /**
     * 取渠道参数：key 为 adsId 时取 adsType 的第 slot 个广告位（从 1 开始），否则取渠道下 key 的值
     * 取不到时返回 ""
     */
    public static String getAdsParamByKey(int channel, String key, int adsType, int slot) {
        try {
            // Every level is read with getString and parsed again, so each nested object may be
            // stored as a JSON string. The channel is looked up under its decimal text, e.g. "1".
            JSONObject channelObject = new JSONObject(new JSONObject(DSADS_AllParams).getString(String.valueOf(channel)));
            if (key.equals("adsId")) {
                // adsId lookups go through channel → "param" → adsType text (e.g. "3") → "adsId"
                // array.
                JSONObject typeObject = new JSONObject(new JSONObject(channelObject.getString("param")).getString(String.valueOf(adsType)));
                // Slots count from 1: slot 1 reads index 0. A slot past the end, or slot 0, throws
                // and ends in "".
                return new JSONArray(typeObject.getString("adsId")).getString(slot - 1);
            }
            return channelObject.getString(key);
        } catch (Exception e) {
            Log.e(TAG, "getAdsParamByKey: " + channel + " " + key + " " + adsType + " " + slot + " " + e.getMessage());
            return "";
        }
    }

    /**
     * 该类型广告位不够 slot 个时从 1 重新开始
     */
    public static int getCurrSlotNum(int channel, int adsType, int slot) {
        // With two ids configured, slot 2 stays 2 and slot 3 gives "" and so wraps to 1. Any
        // failed lookup also gives 1.
        return getAdsParamByKey(channel, "adsId", adsType, slot).equals("") ? 1 : slot;
    }

    // 全屏视频广告位，激励视频的备份
    public static String getAdsInterstitialSlot(int channel, int slot) {
        // Reads the adsId list of type 3 (FULL_SCREEN_VIDEO).
        return getAdsParamByKey(channel, "adsId", DSAdsType.FULL_SCREEN_VIDEO, slot);
    }

    // 原生插屏模板广告位
    public static String getAdsNativeInterstitialExpressSlot(int channel, int slot) {
        return getAdsParamByKey(channel, "adsId", DSAdsType.NATIVE_INTERSTITIAL_EXPRESS, slot);
    }
}
