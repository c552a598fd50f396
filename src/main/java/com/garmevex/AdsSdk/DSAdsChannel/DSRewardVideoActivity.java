/*
 * Runs a CSJ rewarded video in its own activity and turns each SDK callback into a numbered status
 * report to DSAdsSDKLogic. onCreate starts the loading view and the countdown first.
 * loadRewardVideo then builds a TTAdNative, and initClickEvent picks the app and slot ids from
 * DSAdsParams and sends the request. The load callback stores the ad in a static field and
 * attaches show and download listeners, and the cached callback shows the ad while isshow is set.
 * A load or playback error reports failure, asks DSAdsChuanShanJia for a full-screen video on a
 * backup slot, and finishes; finish() hides the loading view, runs the timeout handler and clears
 * the static ad objects.
 */
package com.garmevex.AdsSdk.DSAdsChannel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.garmevex.AdsSdk.Code.DSAdsType;
import com.garmevex.AdsSdk.Common.AdTimeOutUtils;
import com.garmevex.AdsSdk.Common.DSConfigPlugin;
import com.garmevex.AdsSdk.DSAdsSDKLogic;
import com.garmevex.AdsSdk.DSAdsSDKPlugin;
import com.garmevex.AdsSdk.params.DSAdsParams;

/**
 * Hosts one rewarded video request from CSJ. A 30 s timer and a loading view cover the wait, and
 * the activity finishes on close, error or timeout.
 */
public class DSRewardVideoActivity extends Activity {

    private static final String TAG = "DSADSRewardVieoActivity";

    /**
     * True while a show is pending. It is cleared once the ad is shown from the cache callback, or
     * once a failure is reported, so a later cache does not show it and failure is reported once.
     */
    private boolean isshow = false;//标记 准备要播放 还是缓存视屏

    public boolean canJump = false;
    //设置当前渠道id
    public static int currAdsType;
    //设置当前渠道对应的appid
    public static String currAppId;
    //设置当前渠道对应激励视屏广告位
    public static String currSlot;

    /**
     * Static and rebuilt by each loadRewardVideo call that does not find a stored ad; finish()
     * sets it to null.
     */
    public static TTAdNative mTTAdNative;//资源对象
    private Context context;//上下文

    //是否已上报下载中状态
    private boolean mHasShowDownloadActive = false;
    /**
     * Static, so a loaded ad outlives this instance; loadRewardVideo shows it directly when set,
     * and finish() clears it so the next launch requests a new one.
     */
    public static TTRewardVideoAd mttRewardVideoAd;

    private Activity activity;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        activity = this;

        // Looks up the layout by name through the plugin context's resources rather than through a
        // compiled R constant.
        int layoutId = DSAdsSDKPlugin.getInstance().getContext().getResources().getIdentifier("activity_rewardvideo", "layout", DSAdsSDKPlugin.getInstance().getContext().getPackageName());
        Log.e(TAG, "=====layoutId : " + layoutId);

        // The loading view and the 30 s countdown start before the request, so the timeout covers
        // the whole load.
        setContentView(layoutId);

        ///加载动画
        AdTimeOutUtils.getInstance().show(context);
        //开始计时
        timer.start();

        //直接加载
        loadRewardVideo(true);

    }

    /**
     * 加载视屏广告
     */
    public void loadRewardVideo(boolean isshow) {
        // When isshow is true and an ad is already stored, the network request is skipped and the
        // ad shows at once; otherwise showing waits for onRewardVideoCached.
        this.isshow = isshow;
        if (isshow && mttRewardVideoAd != null) {
            Log.e(TAG, "=======有缓存直接展示");
            mttRewardVideoAd.showRewardVideoAd(this);
            return;
        }
        // 1. 创建并加载RewardVideoAd
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(DSAdsSDKPlugin.getInstance().getContext().getApplicationContext());
        //请求广告
        initClickEvent();
    }

    /**
     * 请求 激励视频广告
     */
    private void initClickEvent() {

        //查看视屏 类型
        int index = DSAdsParams.getCurrSlotNum(1, DSAdsType.REWARD_VIDEO, DSAdsParams.currSlotNum);

        // The app id is read with type 0 and index 0, while the slot id uses the reward-video type
        // and the index chosen above.
        String adsAppId = DSAdsParams.getAdsParamByKey(DSAdsParams.DSADSCurrentAdsChannel, "adsAppId", 0, 0);
        String adsSlotId = DSAdsParams.getAdsParamByKey(DSAdsParams.DSADSCurrentAdsChannel, "adsId", DSAdsType.REWARD_VIDEO, index);

        // These statics tag every later status report for this ad, including the reports from the
        // listener callbacks.
        currAppId = adsAppId;
        currSlot = adsSlotId;
        currAdsType = DSAdsType.REWARD_VIDEO;

        // Code 31 marks a request that is about to be sent.
        DSAdsSDKLogic.getInstance().LogicCodeStatusListener(31, "CSJ 请求广告", 1, currAppId, currAdsType, adsSlotId, 31);
        //加载视频广告
        loadAd(adsSlotId, 1);
    }

    //激励视频广告 代理
    TTAdNative.RewardVideoAdListener rewardVideoAdListener = new TTAdNative.RewardVideoAdListener() {
        @Override
        public void onError(int i, String message) {
            // Callbacks can still arrive after finish(); this check drops them so nothing is
            // reported or shown for a closed activity.
            if (isFinishing()) return;
            Log.e("DSADS", "=======messsage ; " + message);
            //请求广告回调
            if (null != timer) {
                //关闭 计时器和loading动画
                AdTimeOutUtils.getInstance().hide();
                timer.cancel();
            }
            //上传 当前广告获取失败
            DSAdsSDKLogic.getInstance().LogicCodeStatusListener(11, message, 1, currAppId, currAdsType, currSlot, 11);
            // Clearing isshow before finish() makes the onFinish call inside finish() skip its own
            // code-11 report, so this failure is reported once.
            isshow = false;
            //开始轮询 当前备份激励视屏广告
            String adsSlotId = DSAdsParams.getAdsInterstitialSlot(1, DSAdsParams.getCurrSlotNum(1, DSAdsType.FULL_SCREEN_VIDEO, DSAdsParams.currSlotNum));
            if (adsSlotId != null && !adsSlotId.equals("")) {
                DSAdsChuanShanJia.getInstance().requestCSJAds(DSAdsSDKPlugin.getInstance().getContext(), DSAdsType.FULL_SCREEN_VIDEO, currAppId, adsSlotId, -1, -1, -1, null);
            }
            Log.e(TAG, "====load error 关闭activity 1111 ");
            if (DSRewardVideoActivity.this != null) {
                Log.e(TAG, "====load error 关闭activity  ");
                DSRewardVideoActivity.this.finish();
            }
        }

        /**
         * 视频广告素材加载到内存 视频缓存成功回调。
         */
        @Override
        public void onRewardVideoCached() {
            if (isFinishing()) return;
            Log.e(TAG, "======rewardVideoAd video cached");
            // Success (code 10) is reported only when onRewardVideoAdLoad has stored the ad;
            // otherwise code 11 is sent and nothing is shown.
            if (mttRewardVideoAd != null) {
                //设置状态码 回调
                DSAdsSDKLogic.getInstance().LogicCodeStatusListener(10, "CSJ " + DSConfigPlugin.getDSStringsValueByName("DSAdsADVideo") + DSConfigPlugin.getDSStringsValueByName("DSAdsADLoadSuccess"), 1, currAppId, currAdsType, currSlot, 10);

                if (isshow) {
                    mttRewardVideoAd.showRewardVideoAd(DSRewardVideoActivity.this);
                    // Clearing the flag after showing stops a second cached callback from showing
                    // the ad again and keeps the timeout handler in finish() silent.
                    isshow = false;
                }

            } else {
                Log.e(TAG, "======rewardVideoAd video cached but ad is null");
                //设置状态码 回调
                DSAdsSDKLogic.getInstance().LogicCodeStatusListener(11, "CSJ " + DSConfigPlugin.getDSStringsValueByName("DSAdsADVideo") + DSConfigPlugin.getDSStringsValueByName("DSAdsADLoadFailed"), 1, currAppId, currAdsType, currSlot, 11);
            }
        }

        /**
         * 视频广告加载回调
         *
         * @param rewardVideoAd 视频广告实体类
         */
        @Override
        public void onRewardVideoAdLoad(TTRewardVideoAd rewardVideoAd) {
            if (isFinishing()) return;
            Log.e(TAG, "======rewardVideoAd video laod");
            // The ad goes into the static field here, but it is not shown until the cached
            // callback fires.
            mttRewardVideoAd = rewardVideoAd;
            mttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                @Override
                public void onAdShow() {

                    // Playback has started, so the countdown and the loading view are stopped
                    // before they can time out the activity.
                    if (null != timer) {
                        //关闭 计时器和loading动画
                        AdTimeOutUtils.getInstance().hide();
                        timer.cancel();
                    }
                    Log.e(TAG, "======rewardVideoAd video showing");
                    //设置状态码 回调
                    DSAdsSDKLogic.getInstance().LogicCodeStatusListener(18, "CSJ " + DSConfigPlugin.getDSStringsValueByName("DSAdsADVideo") + DSConfigPlugin.getDSStringsValueByName("DSAdsADShow"), 1, currAppId, currAdsType, currSlot, 18);
                }

                @Override
                public void onAdVideoBarClick() {
                    Log.e(TAG, "======rewardVideoAd video click");
                    //设置状态码 回调
                    DSAdsSDKLogic.getInstance().LogicCodeStatusListener(13, "CSJ " + DSConfigPlugin.getDSStringsValueByName("DSAdsADVideo") + DSConfigPlugin.getDSStringsValueByName("DSAdsADClick"), 1, currAppId, currAdsType, currSlot, 13);
                }

                @Override
                public void onAdClose() {
                    Log.e(TAG, "======rewardVideoAd video close");
                    //设置状态码 回调
                    DSAdsSDKLogic.getInstance().LogicCodeStatusListener(15, "CSJ " + DSConfigPlugin.getDSStringsValueByName("DSAdsADVideo") + DSConfigPlugin.getDSStringsValueByName("DSAdsADClose"), 1, currAppId, currAdsType, currSlot, 15);

                    Log.e(TAG, "====close 关闭activity 1111 + " + activity);
                    Log.e(TAG, "====close 关闭activity 1111 + 1222 " + DSRewardVideoActivity.this);
                    Log.e(TAG, "====close 关闭activity 1111 + 3333 " + this);

                    if (DSRewardVideoActivity.this != null) {

                        Log.e(TAG, "====close 关闭activity  ");

                        DSRewardVideoActivity.this.finish();
                    }

                }

                @Override
                public void onVideoComplete() {
                    Log.e(TAG, "======rewardVideoAd video complete");
                    //设置状态码 回调
                    DSAdsSDKLogic.getInstance().LogicCodeStatusListener(17, "CSJ " + DSConfigPlugin.getDSStringsValueByName("DSAdsADVideo") + "播放完毕", 1, currAppId, currAdsType, currSlot, 17);
                }

                @Override
                public void onVideoError() {

                    if (null != timer) {
                        //关闭 计时器和loading动画
                        AdTimeOutUtils.getInstance().hide();
                        timer.cancel();
                    }

                    // A playback failure reports code 26 instead of 11, then takes the same backup
                    // request and finish path as a load error.
                    Log.e(TAG, "======rewardVideoAd video videoError");

                    //对于此错误进行备份的广告轮询
                    DSAdsSDKLogic.getInstance().LogicCodeStatusListener(26, "CSJ " + DSConfigPlugin.getDSStringsValueByName("DSAdsADVideo") + DSConfigPlugin.getDSStringsValueByName("DSAdsADLoadFailed"), 1, currAppId, currAdsType, currSlot, 26);
                    //开始轮询 当前备份激励视屏广告
                    String adsSlotId = DSAdsParams.getAdsInterstitialSlot(1, DSAdsParams.getCurrSlotNum(1, DSAdsType.FULL_SCREEN_VIDEO, DSAdsParams.currSlotNum));
                    if (adsSlotId != null && !adsSlotId.equals("")) {
                        DSAdsChuanShanJia.getInstance().requestCSJAds(DSAdsSDKPlugin.getInstance().getContext(), DSAdsType.FULL_SCREEN_VIDEO, currAppId, adsSlotId, -1, -1, -1, null);
                    }

                    Log.e(TAG, "====error 关闭activity 1111 ");
                    if (DSRewardVideoActivity.this != null) {

                        Log.e(TAG, "====error 关闭activity  ");

                        DSRewardVideoActivity.this.finish();
                    }
                }

                /**
                 * 视频广告达到有效观看，发放奖励的回调
                 * @param isVerify     是否有效。
                 * @param amount       奖励的数量。
                 * @param name         奖励的名称。
                 */
                @Override
                public void onRewardVerify(boolean isVerify, int amount, String name) {
                    Log.e(TAG, "======rewardVideoAd video rewardVerify");
                    // Only a verified reward is reported; the message joins the amount and the
                    // name, for example 3 and the reward name set in loadAd.
                    if (isVerify) {
                        //设置状态码 回调
                        DSAdsSDKLogic.getInstance().LogicCodeStatusListener(27, amount + name, 1, currAppId, currAdsType, currSlot, 27);
                    }
                }

                @Override
                public void onSkippedVideo() {
                    DSAdsSDKLogic.getInstance().LogicCodeStatusListener(19, "video skipped", 1, currAppId, currAdsType, currSlot, 19);
                }
            });
            mttRewardVideoAd.setDownloadListener(new TTAppDownloadListener() {
                @Override
                public void onIdle() {
                    // Resets the flag so that the next download stretch reports code 21 again.
                    mHasShowDownloadActive = false;
                }

                @Override
                public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                    // Code 21 is sent once per active stretch rather than on every progress
                    // callback.
                    if (!mHasShowDownloadActive) {
                        mHasShowDownloadActive = true;

                        DSAdsSDKLogic.getInstance().LogicCodeStatusListener(21, "ad is downloading", 1, currAppId, currAdsType, currSlot, 21);
                    }
                }

                // Codes 22 to 25 are sent on every pause, failure, finish and install event, with
                // no de-duplication.
                @Override
                public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                    DSAdsSDKLogic.getInstance().LogicCodeStatusListener(22, "ad is downlaod stop", 1, currAppId, currAdsType, currSlot, 22);
                }

                @Override
                public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                    DSAdsSDKLogic.getInstance().LogicCodeStatusListener(23, "ad is downlaod failed", 1, currAppId, currAdsType, currSlot, 23);
                }

                @Override
                public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                    DSAdsSDKLogic.getInstance().LogicCodeStatusListener(24, "ad is downlaod finish", 1, currAppId, currAdsType, currSlot, 24);
                }

                @Override
                public void onInstalled(String fileName, String appName) {
                    DSAdsSDKLogic.getInstance().LogicCodeStatusListener(25, "ad is downlaod installed", 1, currAppId, currAdsType, currSlot, 25);
                }
            });
        }
    };

    private boolean adTimeout = false;
    //定时器 让广告在规定时间内展示
    CountDownTimer timer = new CountDownTimer((30 * 1000), 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {

            Log.e(TAG, "====timer=====onFinish=");

            //关闭loading动画
            AdTimeOutUtils.getInstance().hide();
            adTimeout = true;
            //加载超时，提示加载失败
            if (isshow) {
               isshow = false;
               DSAdsSDKLogic.getInstance().LogicCodeStatusListener(11, "CSJ" + DSConfigPlugin.getDSStringsValueByName("DSAdsADLoadFailed"), 1, "", -1, "", 11);
               // The isFinishing check stops re-entry when finish() itself calls onFinish, because
               // super.finish() has already run by then.
               if (!isFinishing()) DSRewardVideoActivity.this.finish();
            }
        }
    };

    /**
     * 加载设置 激励视屏广告参数
     *
     * @param codeId    当前广告位
     * @param orientation 视频播放方向
     */
    private void loadAd(String codeId, int orientation) {

        //step4:创建广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .setRewardName("金币") //奖励的名称
                .setRewardAmount(3)  //奖励的数量
                .setUserID("user123")//用户id
                .setMediaExtra("media_extra") //附加参数
                .setOrientation(orientation)//期望视频的播放方向
                .build();

        //step5:请求广告，对请求回调的广告作渲染处理
        mTTAdNative.loadRewardVideoAd(adSlot, rewardVideoAdListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "=====rewardVideo=====onResume=====");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG, "=====rewardVideo======onStop====");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "=====rewardVideo=====onPause=====");
    }

    /**
     * Teardown happens in finish(), not here; onDestroy only logs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "=====rewardVideo====onDestroy======");
    }

    @Override
    public void finish() {
        // Reached from close, load error, playback error and timeout alike, so the shared cleanup
        // sits here; super.finish() runs first, which makes isFinishing() true for the handler
        // below.
        super.finish();
        Log.e(TAG, "=====rewardVideo====finish======");
        AdTimeOutUtils.getInstance().hide();
        if (timer != null) {
            Log.e(TAG, "=====rewardVideo====finish====timer==");
            // Stops the timer and runs its timeout handler directly, so finishing while isshow is
            // still true reports code 11 once.
            timer.cancel();
            timer.onFinish();
        }
        // Clearing these statics makes the next launch request a fresh ad instead of reusing this
        // one through loadRewardVideo's direct-show path.
        if (mttRewardVideoAd != null) {
            Log.e(TAG, "=====rewardVideo====finish===mttRewardVideoAd===");
            mttRewardVideoAd = null;
        }
        if (mTTAdNative != null) {
            Log.e(TAG, "=====rewardVideo====finish====mTTAdNative==");
            mTTAdNative = null;
        }
    }

    public static DSRewardVideoActivity instance;

}
