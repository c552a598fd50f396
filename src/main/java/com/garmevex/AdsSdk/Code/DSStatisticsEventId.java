/*
 * Builds readable statistics event names from numeric channel, ad type and event codes.
 * getStatisticsEventId prefixes the channel to the "type_event" text that getStatisticsEventTypeId
 * builds. An unknown code falls back to its plain number, so the result is never empty.
 */
package com.garmevex.AdsSdk.Code;

/**
 * 统计事件名，如 CSJ_RewardVideo_Show
 */
public class DSStatisticsEventId {

    /**
     * 渠道_类型_事件
     */
    public static String getStatisticsEventId(int channel, int type, int eventId) {
        // Channel 1 becomes "CSJ" and any other channel stays a number: (1, 4, 18) gives
        // "CSJ_RewardVideo_Show", while (2, 4, 18) gives "2_RewardVideo_Show".
        return (channel == 1 ? "CSJ" : String.valueOf(channel)) + "_" + getStatisticsEventTypeId(channel, type, eventId);
    }

    /**
     * 类型_事件
     */
    public static String getStatisticsEventTypeId(int channel, int type, int eventId) {
        String typeName;
        switch (type) {
            case DSAdsType.SPLASH:
                typeName = "Splash";
                break;
            case DSAdsType.BANNER:
                typeName = "Banner";
                break;
            case DSAdsType.FULL_SCREEN_VIDEO:
                typeName = "FullScreenVideo";
                break;
            case DSAdsType.REWARD_VIDEO:
                typeName = "RewardVideo";
                break;
            case DSAdsType.NATIVE_BANNER_EXPRESS:
                typeName = "NativeBannerExpress";
                break;
            case DSAdsType.NATIVE_INTERSTITIAL_EXPRESS:
                typeName = "NativeInterstitialExpress";
                break;
            default:
                // An unmapped type is kept as its number, so type 7 with event 13 gives "7_Click".
                typeName = String.valueOf(type);
        }
        String eventName;
        switch (eventId) {
            case 31:
                eventName = "Request";
                break;
            case 18:
                eventName = "Show";
                break;
            case 13:
                eventName = "Click";
                break;
            case 15:
                eventName = "Close";
                break;
            default:
                // Event codes other than 31, 18, 13 and 15 stay numeric, so type 1 with event 10
                // gives "Splash_10".
                eventName = String.valueOf(eventId);
        }
        return typeName + "_" + eventName;
    }
}
