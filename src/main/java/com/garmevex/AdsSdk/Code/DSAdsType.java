/*
 * Constant codes for the ad types and a check of which types a channel can serve; the codes are
 * the adsType values used by the request, parameter and statistics code.
 */
package com.garmevex.AdsSdk.Code;

/**
 * 广告类型
 */
public class DSAdsType {
    public static final int SPLASH = 1;                       // 开屏
    public static final int BANNER = 2;                       // 横幅
    public static final int FULL_SCREEN_VIDEO = 3;            // 全屏视频
    public static final int REWARD_VIDEO = 4;                 // 激励视频
    public static final int NATIVE_BANNER_EXPRESS = 5;        // 原生横幅模板
    public static final int NATIVE_INTERSTITIAL_EXPRESS = 13; // 原生插屏模板

    /**
     * 渠道是否支持该广告类型，渠道 1（穿山甲）支持以上全部类型
     */
    public static boolean isSupport(int channel, int type) {
        // Only channel 1 can pass; for it, types 1 to 5 and 13 give true, so type 6 or 12 on
        // channel 1, or any type on channel 2, gives false.
        return channel == 1 && ((type >= SPLASH && type <= NATIVE_BANNER_EXPRESS) || type == NATIVE_INTERSTITIAL_EXPRESS);
    }
}
