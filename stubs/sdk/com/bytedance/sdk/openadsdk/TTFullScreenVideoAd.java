// 穿山甲 (CSJ) 广告 SDK 的替身, 不是真正的 SDK: 只有本项目用到的类和成员。
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.view.View;

/** 全屏视频 (深灰)。展示前须先设置监听。 */
public class TTFullScreenVideoAd {

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();
        void onAdVideoBarClick();
        void onAdClose();
        void onVideoComplete();
    }

    private final AdSlot slot;
    private FullScreenVideoAdInteractionListener listener;

    TTFullScreenVideoAd(AdSlot slot) {
        this.slot = slot;
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    /** 盖在 activity 上, 依次 (各自 post): 展示、播放完毕、关闭 (移除视图)。 */
    public void showFullScreenVideoAd(Activity activity) {
        View v = TTAdNative.adView(activity, 0xFF37474F, slot.codeId, () -> listener.onAdVideoBarClick());
        // Completion and close follow by themselves with no video; the real ad waits for the
        // viewer.
        TTAdNative.play(activity, v, () -> listener.onAdShow(), () -> listener.onVideoComplete(), () -> listener.onAdClose());
    }
}
