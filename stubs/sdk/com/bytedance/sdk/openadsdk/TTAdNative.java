// 穿山甲 (CSJ) 广告 SDK 的替身, 不是真正的 SDK: 只有本项目用到的类和成员。
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 广告请求入口。加载都在主线程回答: 广告位 (code id) 是纯数字的加载成功, 其他的按未知广告位失败
 * (40006)。广告是写着 "广告" 和广告位的纯色视图。这里也放着替身各类共用的小工具。
 */
public final class TTAdNative {

    /** 各加载回调共有的失败回调。 */
    public interface ErrorListener {
        void onError(int code, String message);
    }

    public interface RewardVideoAdListener extends ErrorListener {
        void onRewardVideoAdLoad(TTRewardVideoAd ad);
        void onRewardVideoCached();
    }

    public interface FullScreenVideoAdListener extends ErrorListener {
        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);
    }

    public interface SplashAdListener extends ErrorListener {
        void onSplashAdLoad(TTSplashAd ad);
    }

    public interface NativeExpressAdListener extends ErrorListener {
        void onNativeExpressAdLoad(TTNativeExpressAd ad);
    }

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadSplashAd(final AdSlot slot, final SplashAdListener listener) {
        load(slot, listener, () -> listener.onSplashAdLoad(new TTSplashAd(slot)));
    }

    /** 横幅 (绿色)。 */
    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        express(slot, listener, 0xFF2E7D32);
    }

    /** 原生模板 (紫色)。 */
    public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        express(slot, listener, 0xFF6A1B9A);
    }

    /** 插屏模板 (橙色)。 */
    public void loadInteractionExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        express(slot, listener, 0xFFE65100);
    }

    public void loadFullScreenVideoAd(final AdSlot slot, final FullScreenVideoAdListener listener) {
        load(slot, listener, () -> listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd(slot)));
    }

    public void loadRewardVideoAd(final AdSlot slot, final RewardVideoAdListener listener) {
        load(slot, listener, () -> {
            listener.onRewardVideoAdLoad(new TTRewardVideoAd(slot));
            // Cached is reported straight after load here; the real SDK reports it only once the
            // video has downloaded.
            listener.onRewardVideoCached();
        });
    }

    private void express(final AdSlot slot, final NativeExpressAdListener listener, final int color) {
        load(slot, listener, () -> listener.onNativeExpressAdLoad(new TTNativeExpressAd(context, slot, color)));
    }

    private static void load(final AdSlot slot, final ErrorListener listener, final Runnable loaded) {
        post(() -> {
            // Any all-digit code id succeeds at once with no network request, so a load here
            // cannot fail for lack of fill or network as the real SDK's can.
            if (digits(slot.codeId)) loaded.run();
            else listener.onError(40006, "广告位 code id 无效: " + slot.codeId);
        }, 0);
    }

    static boolean digits(String s) {
        return s != null && s.matches("\\d+");
    }

    static void post(Runnable r, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMillis);
    }

    /** 标明 "广告" 的纯色视图, 白字; click 可为 null。 */
    static TextView adView(Context c, int color, String text, final Runnable click) {
        TextView v = new TextView(c);
        v.setText("广告 " + text);
        v.setTextColor(Color.WHITE);
        v.setBackgroundColor(color);
        v.setGravity(Gravity.CENTER);
        v.setPadding(24, 24, 24, 24);
        if (click != null) v.setOnClickListener(x -> click.run());
        return v;
    }

    static void overlay(Activity a, View v) {
        a.addContentView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    static void remove(View v) {
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
    }

    /** 依次运行 steps (至少两步), 每步各自 post 到主线程: 第一步前把 v 盖到 a 上, 最后一步前移除。 */
    static void play(Activity a, View v, Runnable... steps) {
        step(a, v, steps, 0);
    }

    private static void step(final Activity a, final View v, final Runnable[] steps, final int i) {
        post(() -> {
            if (i == 0) overlay(a, v);
            if (i == steps.length - 1) remove(v);
            steps[i].run();
            if (i + 1 < steps.length) step(a, v, steps, i + 1);
        }, 0);
    }
}
