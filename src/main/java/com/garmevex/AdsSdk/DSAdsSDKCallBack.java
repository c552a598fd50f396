/*
 * Receives each ad status code together with its channel, ad type and message.
 */
package com.garmevex.AdsSdk;

/**
 * 广告状态回调
 */
public interface DSAdsSDKCallBack {
    void onAdsStatus(int code, int adschannel, int adsType, String msg);
}
