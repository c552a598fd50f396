// 穿山甲 (CSJ) 广告 SDK 的替身, 不是真正的 SDK: 只有本项目用到的类和成员。
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.view.View;

/** 激励视频 (红色)。展示前须先设置监听。 */
public class TTRewardVideoAd {

    public interface RewardAdInteractionListener {
        void onAdShow();
        void onAdVideoBarClick();
        void onAdClose();
        void onVideoComplete();
        void onVideoError();
        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName);
        void onSkippedVideo();
    }

    private final AdSlot slot;
    private RewardAdInteractionListener listener;

    TTRewardVideoAd(AdSlot slot) {
        this.slot = slot;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /** 替身的广告不下载应用, 不会回调下载监听。 */
    public void setDownloadListener(TTAppDownloadListener listener) { }

    /** 盖在 activity 上, 依次 (各自 post): 展示、播放完毕、发放奖励、关闭 (移除视图)。 */
    public void showRewardVideoAd(Activity activity) {
        View v = TTAdNative.adView(activity, 0xFFC62828, slot.codeId, () -> listener.onAdVideoBarClick());
        // The reward is always verified true with no server check, and the ad closes itself,
        // unlike the real SDK.
        TTAdNative.play(activity, v, () -> listener.onAdShow(), () -> listener.onVideoComplete(),
                () -> listener.onRewardVerify(true, slot.rewardAmount, slot.rewardName), () -> listener.onAdClose());
    }
}
