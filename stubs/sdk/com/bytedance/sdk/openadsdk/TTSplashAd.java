// 穿山甲 (CSJ) 广告 SDK 的替身, 不是真正的 SDK: 只有本项目用到的类和成员。
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.view.View;

/** 开屏 (蓝色)。展示前须先设置监听。 */
public class TTSplashAd {

    /**
     * Unlike the SDK's listener, this one has no onAdClicked, and onAdShow here takes no view or
     * type arguments.
     */
    public interface AdInteractionListener {
        void onAdShow();
        void onAdSkip();
        void onAdTimeOver();
    }

    private final AdSlot slot;
    private AdInteractionListener listener;
    private boolean ended;

    TTSplashAd(AdSlot slot) {
        this.slot = slot;
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    /** 盖在 activity 上 (post 后展示); 点击即跳过, 否则 3 秒倒计时结束, 然后移除。 */
    public void showSplashAd(final Activity activity) {
        final View v = TTAdNative.adView(activity, 0xFF1565C0, slot.codeId + "  点击跳过", null);
        v.setOnClickListener(x -> end(v, true));
        TTAdNative.post(() -> {
            TTAdNative.overlay(activity, v);
            listener.onAdShow();
            TTAdNative.post(() -> end(v, false), 3000);
        }, 0);
    }

    private void end(View v, boolean skipped) {
        if (ended) return;
        ended = true;
        TTAdNative.remove(v);
        if (skipped) listener.onAdSkip();
        else listener.onAdTimeOver();
    }
}
