// 穿山甲 (CSJ) 广告 SDK 的替身, 不是真正的 SDK: 只有本项目用到的类和成员。
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

/** 模板广告 (横幅、原生、插屏)。渲染和展示前须先设置监听。 */
public class TTNativeExpressAd {

    public interface ExpressAdInteractionListener {
        void onAdClicked();
        void onAdShow();
        void onAdDismiss();
        /** 渲染完成, view 由调用方放到界面上 (插屏除外, 它用 showInteractionExpressAd)。 */
        void onRenderSuccess(View view);
    }

    private final TextView view;
    private ExpressAdInteractionListener listener;
    private boolean destroyed;

    TTNativeExpressAd(Context context, AdSlot slot, int color) {
        view = TTAdNative.adView(context, color, slot.codeId, () -> listener.onAdClicked());
        float density = context.getResources().getDisplayMetrics().density;
        view.setMinWidth((int) (slot.expressWidth * density));
        view.setMinHeight((int) (slot.expressHeight * density));
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    /** 在主线程回调 onRenderSuccess; 已销毁的广告不再回调。 */
    public void render() {
        // Rendering always succeeds here; the real SDK can instead report a render failure.
        TTAdNative.post(() -> {
            if (!destroyed) listener.onRenderSuccess(view);
        }, 0);
    }

    /** 插屏: 盖在 activity 上, 依次 (各自 post): 展示、关闭 (移除视图)。 */
    public void showInteractionExpressAd(Activity activity) {
        TTAdNative.play(activity, view, () -> listener.onAdShow(), () -> listener.onAdDismiss());
    }

    /** 释放广告, 并把视图从界面上移除。 */
    public void destroy() {
        destroyed = true;
        TTAdNative.remove(view);
    }
}
