/*
 * Drives the CSJ ad SDK (TTAdSdk) for channel 1. It initializes the SDK, requests an ad of a given
 * type and shows it, and later destroys any banner it keeps. Every SDK callback goes through the
 * private status method, which reports to DSAdsSDKLogic and to the caller's callback with the same
 * numeric code. The banner, native banner and interstitial fields are the only shared state: each
 * banner field keeps one live ad per position, and interstitialAd holds a loaded interstitial
 * until a show request takes it. Reward video starts DSRewardVideoActivity instead of loading
 * here.
 */
package com.garmevex.AdsSdk.DSAdsChannel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.garmevex.AdsSdk.Code.DSAdsType;
import com.garmevex.AdsSdk.Common.DSConfigPlugin;
import com.garmevex.AdsSdk.DSAdsSDKCallBack;
import com.garmevex.AdsSdk.DSAdsSDKLogic;
import com.garmevex.AdsSdk.params.DSAdsParams;

/**
 * 穿山甲 (CSJ, 渠道 1) 的广告: 初始化、按类型请求并展示、关闭横幅。每个状态都上报给
 * DSAdsSDKLogic, 有回调时也交给回调。
 */
public class DSAdsChuanShanJia {

    private static final String TAG = "DSAdsChuanShanJia";

    /**
     * Lazily created on the first getInstance call, so every caller shares the three ad fields
     * below.
     */
    private static DSAdsChuanShanJia instance;

    //当前展示的横幅 / 原生横幅模板广告
    private TTNativeExpressAd bannerAd;
    /**
     * bannerAd and nativeBannerAd each hold the ad now placed on screen for their type. A new load
     * destroys the old one before replacing it.
     */
    private TTNativeExpressAd nativeBannerAd;
    //预加载 (或正在渲染) 的插屏模板广告
    private TTNativeExpressAd interstitialAd;

    public static DSAdsChuanShanJia getInstance() {
        if (instance == null) {
            instance = new DSAdsChuanShanJia();
        }
        return instance;
    }

    /**
     * 初始化穿山甲 SDK: 成功上报 1 (DSAdsSDKLogic 据此在首次安装次日起展示开屏), 失败上报 2。
     */
    public void initCSJAds(Context context, final String appId, final DSAdsSDKCallBack callback) {
        Log.e(TAG, "=====initCSJAds appId : " + appId);
        // Initialization finishes in a callback, and the result reaches DSAdsSDKLogic only through
        // status with code 1 or 2. adsType 0 and an empty adsId mark it as not tied to an ad slot.
        TTAdSdk.init(appId, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                status(1, "CSJ init success", appId, 0, "", callback);
            }

            @Override
            public void fail(int code, String msg) {
                // The failure message joins the "DSAdsInitFailed" resource text with the SDK's
                // code and message, e.g. "CSJ <text> 4000:msg".
                status(2, "CSJ " + DSConfigPlugin.getDSStringsValueByName("DSAdsInitFailed") + " " + code + ":" + msg, appId, 0, "", callback);
            }
        });
    }

    /**
     * 请求广告: 1 开屏, 2 横幅, 3 全屏视频, 4 激励视频, 5 原生横幅模板, 13 插屏模板。
     * width、height 和 expressViewAcceptedSize 大于 0 时用来设置广告位尺寸。
     */
    public void requestCSJAds(final Context context, final int adsType, final String appId, final String adsId, int width, int height, int expressViewAcceptedSize, final DSAdsSDKCallBack callback) {
        Log.e(TAG, "=====requestCSJAds adsType : " + adsType + " adsId : " + adsId);
        // Splash, banner and full-screen video are shown on this Activity, so the context passed
        // in must be one.
        final Activity activity = (Activity) context;
        // This branch returns before any status is reported; the started activity does its own
        // request and reporting.
        if (adsType == DSAdsType.REWARD_VIDEO) {
            //激励视频由 DSRewardVideoActivity 自己请求 (它读取自己的广告位)
            context.startActivity(new Intent(context, DSRewardVideoActivity.class));
            return;
        }
        // Interstitials are handed to CSJLoadNativeInterstitialExpress with show true. That method
        // ignores the adsId-free size arguments and builds its own slot.
        if (adsType == DSAdsType.NATIVE_INTERSTITIAL_EXPRESS) {
            CSJLoadNativeInterstitialExpress(context, adsId, callback, true);
            return;
        }

        // The same slot is used for every remaining type, with deep links enabled.
        AdSlot.Builder builder = new AdSlot.Builder().setCodeId(adsId).setSupportDeepLink(true);
        // The image size is only set when both sides are positive; width 300 with height 0 sets
        // nothing.
        if (width > 0 && height > 0) {
            builder.setImageAcceptedSize(width, height);
        }
        if (expressViewAcceptedSize > 0) {
            // Only the express width is set; the height is given as 0.
            builder.setExpressViewAcceptedSize(expressViewAcceptedSize, 0);
        }
        AdSlot adSlot = builder.build();
        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(context);
        // The messages are resolved once per request from string resources, so a missing resource
        // leaves just "CSJ ".
        final String loadFailed = "CSJ " + DSConfigPlugin.getDSStringsValueByName("DSAdsADLoadFailed");
        final String loadSuccess = "CSJ " + DSConfigPlugin.getDSStringsValueByName("DSAdsADLoadSuccess");

        if (adsType == DSAdsType.SPLASH) {
            // Code 31 is reported before loading, the same id that DSStatisticsEventId names
            // Request.
            status(31, "CSJ 请求广告", appId, adsType, adsId, callback);
            //开屏: 盖在 activity 上, 直到跳过或倒计时结束
            adNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
                @Override
                public void onError(int code, String message) {
                    // A load error reports code 11 with the SDK's error code and message attached;
                    // nothing is shown.
                    status(11, loadFailed + " " + code + ":" + message, appId, adsType, adsId, callback);
                }

                @Override
                public void onSplashAdLoad(TTSplashAd ad) {
                    // Load success is reported as 10 before the listener is attached and the ad is
                    // shown.
                    status(10, loadSuccess, appId, adsType, adsId, callback);
                    ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                        @Override
                        public void onAdShow() {
                            status(18, "CSJ " + DSConfigPlugin.getDSStringsValueByName("DSAdsADShow"), appId, adsType, adsId, callback);
                        }

                        @Override
                        public void onAdSkip() {
                            // A skip reports 19, while a countdown that runs out reports close
                            // (15), so callers see two different end codes.
                            status(19, "CSJ splash skipped", appId, adsType, adsId, callback);
                        }

                        @Override
                        public void onAdTimeOver() {
                            status(15, "CSJ " + DSConfigPlugin.getDSStringsValueByName("DSAdsADClose"), appId, adsType, adsId, callback);
                        }
                    });
                    // The splash is shown on the Activity captured at request time.
                    ad.showSplashAd(activity);
                }
            });
        } else if (adsType == DSAdsType.BANNER || adsType == DSAdsType.NATIVE_BANNER_EXPRESS) {
            // Banner and native banner share this path and differ only in the load call below and
            // in which field keeps the ad.
            status(31, "CSJ 请求广告", appId, adsType, adsId, callback);
            //横幅 / 原生横幅模板: 渲染后放在 activity 底部, 直到被关闭
            TTAdNative.NativeExpressAdListener listener = new TTAdNative.NativeExpressAdListener() {
                @Override
                public void onError(int code, String message) {
                    status(11, loadFailed + " " + code + ":" + message, appId, adsType, adsId, callback);
                }

                @Override
                public void onNativeExpressAdLoad(TTNativeExpressAd ad) {
                    status(10, loadSuccess, appId, adsType, adsId, callback);
                    //同一位置只保留一个: 先关闭旧的
                    if (adsType == DSAdsType.BANNER) {
                        // The previous banner is destroyed before the new one is kept, so only one
                        // banner is held at a time.
                        closeBannerAds();
                        bannerAd = ad;
                    } else {
                        CSJRemoveNativeBannerExpressAd();
                        // The same replace-then-keep rule applies to the native banner field.
                        nativeBannerAd = ad;
                    }
                    ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                        @Override
                        public void onAdClicked() {
                            status(13, "CSJ " + DSConfigPlugin.getDSStringsValueByName("DSAdsADClick"), appId, adsType, adsId, callback);
                        }

                        @Override
                        public void onAdShow() {
                            //展示已在 onRenderSuccess 放上界面时上报
                        }

                        @Override
                        public void onAdDismiss() {
                            status(15, "CSJ " + DSConfigPlugin.getDSStringsValueByName("DSAdsADClose"), appId, adsType, adsId, callback);
                        }

                        @Override
                        public void onRenderSuccess(View view) {
                            // The rendered view is added over the Activity content at the bottom,
                            // full width, so it stays there until the ad is destroyed or
                            // dismissed.
                            activity.addContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
                            // Show (18) is reported here, once the view is placed, and not in
                            // onAdShow, so it fires once per render.
                            status(18, "CSJ " + DSConfigPlugin.getDSStringsValueByName("DSAdsADShow"), appId, adsType, adsId, callback);
                        }
                    });
                    // Rendering is asynchronous; onRenderSuccess places the view later.
                    ad.render();
                }
            };
            // Both types use the same listener; only the SDK load method differs.
            if (adsType == DSAdsType.BANNER) {
                adNative.loadBannerExpressAd(adSlot, listener);
            } else {
                adNative.loadNativeExpressAd(adSlot, listener);
            }
        } else if (adsType == DSAdsType.FULL_SCREEN_VIDEO) {
            // The full-screen video is not kept in a field; it is shown as soon as it loads.
            status(31, "CSJ 请求广告", appId, adsType, adsId, callback);
            //全屏视频: 加载后直接展示
            adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
                @Override
                public void onError(int code, String message) {
                    status(11, loadFailed + " " + code + ":" + message, appId, adsType, adsId, callback);
                }

                @Override
                public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                    // Messages in this branch insert the "DSAdsADVideo" resource text between "CSJ
                    // " and the event text.
                    status(10, "CSJ " + DSConfigPlugin.getDSStringsValueByName("DSAdsADVideo") + DSConfigPlugin.getDSStringsValueByName("DSAdsADLoadSuccess"), appId, adsType, adsId, callback);
                    ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                        @Override
                        public void onAdShow() {
                            status(18, "CSJ " + DSConfigPlugin.getDSStringsValueByName("DSAdsADVideo") + DSConfigPlugin.getDSStringsValueByName("DSAdsADShow"), appId, adsType, adsId, callback);
                        }

                        @Override
                        public void onAdVideoBarClick() {
                            status(13, "CSJ " + DSConfigPlugin.getDSStringsValueByName("DSAdsADVideo") + DSConfigPlugin.getDSStringsValueByName("DSAdsADClick"), appId, adsType, adsId, callback);
                        }

                        @Override
                        public void onAdClose() {
                            status(15, "CSJ " + DSConfigPlugin.getDSStringsValueByName("DSAdsADVideo") + DSConfigPlugin.getDSStringsValueByName("DSAdsADClose"), appId, adsType, adsId, callback);
                        }

                        @Override
                        public void onVideoComplete() {
                            // Playback to the end reports code 17, separate from close (15), which
                            // comes when the user closes the ad.
                            status(17, "CSJ " + DSConfigPlugin.getDSStringsValueByName("DSAdsADVideo") + "播放完毕", appId, adsType, adsId, callback);
                        }
                    });
                    // Shown right after load on the Activity captured at request time.
                    ad.showFullScreenVideoAd(activity);
                }
            });
        } else {
            // Any other type, e.g. 6, is only logged: no status is reported and the callback isn't
            // called.
            Log.e(TAG, "=====不支持的广告类型 : " + adsType);
        }
    }

    /**
     * 加载并渲染插屏模板广告。show 为 true 时渲染后立即展示; 已有预加载 (show 为 false 时加载) 的
     * 插屏则直接展示它, 不再请求。
     */
    public void CSJLoadNativeInterstitialExpress(final Context context, final String adsId, final DSAdsSDKCallBack callback, final boolean show) {
        // The app id comes from the channel 1 "adsAppId" entry of DSADS_AllParams and is "" if
        // that isn't loaded yet.
        final String appId = DSAdsParams.getAdsParamByKey(1, "adsAppId", 0, 0);
        final int adsType = DSAdsType.NATIVE_INTERSTITIAL_EXPRESS;
        // One listener serves both the fresh load and the later show of a preloaded ad, so click,
        // show and close are reported the same way either way.
        final TTNativeExpressAd.ExpressAdInteractionListener listener = new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked() {
                status(13, "CSJ " + DSConfigPlugin.getDSStringsValueByName("DSAdsADClick"), appId, adsType, adsId, callback);
            }

            @Override
            public void onAdShow() {
                status(18, "CSJ " + DSConfigPlugin.getDSStringsValueByName("DSAdsADShow"), appId, adsType, adsId, callback);
            }

            @Override
            public void onAdDismiss() {
                status(15, "CSJ " + DSConfigPlugin.getDSStringsValueByName("DSAdsADClose"), appId, adsType, adsId, callback);
            }

            @Override
            public void onRenderSuccess(View view) {
                Log.e(TAG, "=====插屏渲染完成 show : " + show);
                //要展示且它还没被取走时, 走下面 "已预加载" 的分支展示刚渲染好的这一个
                if (show && interstitialAd != null) {
                    // Re-enters with show true, which takes the just-rendered ad from
                    // interstitialAd and shows it. Because that path clears the field first, a
                    // second render callback finds it null and does nothing.
                    CSJLoadNativeInterstitialExpress(context, adsId, callback, true);
                }
            }
        };
        // A kept ad is shown instead of requesting a new one. A call with show false always loads,
        // and it replaces any ad still kept.
        if (show && interstitialAd != null) {
            TTNativeExpressAd ad = interstitialAd;
            // The field is cleared before showing, so the same ad is never shown twice and the
            // next request loads a fresh one.
            interstitialAd = null;
            ad.setExpressInteractionListener(listener);
            ad.showInteractionExpressAd((Activity) context);
            return;
        }

        // Request (31) is only reported when a real load starts, not when a preloaded ad is shown.
        status(31, "CSJ 请求广告", appId, adsType, adsId, callback);
        AdSlot adSlot = new AdSlot.Builder().setCodeId(adsId).setSupportDeepLink(true).build();
        TTAdSdk.getAdManager().createAdNative(context).loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                status(11, "CSJ " + DSConfigPlugin.getDSStringsValueByName("DSAdsADLoadFailed") + " " + code + ":" + message, appId, adsType, adsId, callback);
            }

            @Override
            public void onNativeExpressAdLoad(TTNativeExpressAd ad) {
                status(10, "CSJ " + DSConfigPlugin.getDSStringsValueByName("DSAdsADLoadSuccess"), appId, adsType, adsId, callback);
                // The loaded ad is kept before rendering so that onRenderSuccess, or a later call
                // with show true, can find it.
                interstitialAd = ad;
                ad.setExpressInteractionListener(listener);
                // Nothing is shown until render completes; with show false the rendered ad simply
                // waits in interstitialAd.
                ad.render();
            }
        });
    }

    /**
     * 关闭并释放横幅 (没有时不做任何事)。
     */
    public void closeBannerAds() {
        if (bannerAd != null) {
            // destroy is called before the field is cleared, so the ad is released, not just
            // forgotten.
            bannerAd.destroy();
            bannerAd = null;
        }
    }

    /**
     * 关闭并释放原生横幅模板 (没有时不做任何事)。
     */
    public void CSJRemoveNativeBannerExpressAd() {
        if (nativeBannerAd != null) {
            nativeBannerAd.destroy();
            nativeBannerAd = null;
        }
    }

    //上报状态给 DSAdsSDKLogic, 有回调时也交给回调
    private void status(int code, String msg, String appId, int adsType, String adsId, DSAdsSDKCallBack callback) {
        Log.e(TAG, "=====status code : " + code + " msg : " + msg);
        // Channel 1 is fixed here, and the same code is passed both as status code and as event
        // id.
        DSAdsSDKLogic.getInstance().LogicCodeStatusListener(code, msg, 1, appId, adsType, adsId, code);
        // The callback is optional; a null callback still leaves the DSAdsSDKLogic report in
        // place.
        if (callback != null) {
            callback.onAdsStatus(code, 1, adsType, msg);
        }
    }
}
