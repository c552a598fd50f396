/*
 * Public entry point of the ad SDK. The init and request calls store the caller's callback, fill
 * DSAdsParams and hand the work to DSAdsSDKLogic; status reports come back through
 * onDSAdsStatusListener to the latest callback. Init must come first because it loads the resource
 * configuration that the other parts read.
 */
package com.garmevex.AdsSdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.garmevex.AdsSdk.Common.DSConfigPlugin;
import com.garmevex.AdsSdk.params.DSAdsParams;
import com.garmevex.AdsSdk.update.DSGameUpdate;

/**
 * 广告 SDK 对外接口
 */
public class DSAdsSDKPlugin {
    private static String TAG = "DSAdsSDKPlugin";
    private static DSAdsSDKPlugin dsAdsSDKPlugin;
    /**
     * Created together with this singleton, so every caller gets the same DSGameUpdate.
     */
    private DSGameUpdate dsGameUpdate = new DSGameUpdate();
    /**
     * Each init or request call replaces it, so status goes only to the most recently passed
     * callback.
     */
    private DSAdsSDKCallBack callBack;

    private DSAdsSDKPlugin() {
    }

    public static DSAdsSDKPlugin getInstance() {
        if (dsAdsSDKPlugin == null) {
            dsAdsSDKPlugin = new DSAdsSDKPlugin();
        }
        return dsAdsSDKPlugin;
    }

    public DSGameUpdate getDSGameUpdate() {
        return dsGameUpdate;
    }

    /**
     * 把广告状态交给最近一次传入的回调
     */
    public void onDSAdsStatusListener(int code, String msg, int adsChannel, String adsAppId, int adsType, String adsId, int eventId) {
        Log.d(TAG, "onDSAdsStatusListener: code " + code + " msg " + msg);
        // With no callback registered yet, the status is only logged.
        if (callBack != null) {
            callBack.onAdsStatus(code, adsChannel, adsType, msg);
        }
    }

    /**
     * 初始化广告 SDK，updateGame 为 true 时同时更新并进入游戏
     */
    public void initGarmeVexADSForUpdateGame(Activity activity, String appKey, boolean updateGame, TextView loadingText, DSAdsSDKCallBack callBack) {
        // Stored before init starts, so statuses that arrive during init already reach this
        // callback.
        this.callBack = callBack;
        DSAdsParams.DSAppKey = appKey;
        // 先读取配置，Bugly 初始化要用到
        DSConfigPlugin.getInstance().setConfigContext(activity);
        DSConfigPlugin.getInstance().setDSParams(activity);
        // DSAdsSDKLogic starts after the params are filled, so it sees DSAppKey and the resource
        // values.
        DSAdsSDKLogic.getInstance().LogicInitDSAds(activity, appKey);
        // The game update only starts when asked for, and after the ads init call.
        if (updateGame) {
            getDSGameUpdate().Init(activity, loadingText);
        }
    }

    /**
     * 请求广告
     */
    public void requestDSAds(Activity activity, int slotNum, int adsType, int width, int height, int expressViewAcceptedSize, DSAdsSDKCallBack callBack) {
        this.callBack = callBack;
        // The slot number is kept globally before the request, so later lookups use the same slot.
        DSAdsParams.currSlotNum = slotNum;
        DSAdsSDKLogic.getInstance().LogicRequestDSAds(activity, slotNum, adsType, width, height, expressViewAcceptedSize);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DSAdsSDKLogic.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public Context getContext() {
        // Returns whatever context DSAdsSDKLogic holds, which needs that logic to have been
        // initialized.
        return DSAdsSDKLogic.getInstance().getContext();
    }
}
