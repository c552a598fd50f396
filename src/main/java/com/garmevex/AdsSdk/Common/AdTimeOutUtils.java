/*
 * Shows and removes a centred, indeterminate ProgressBar over an Activity's content while an ad
 * loads. A single lazily created instance holds at most one spinner, and show always clears the
 * previous one first.
 */
package com.garmevex.AdsSdk.Common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 广告加载中的 loading 动画
 */
public class AdTimeOutUtils {
    private static String TAG = "AdTimeOutUtils";
    /**
     * Created on the first getInstance call and then shared, so all callers work on the same
     * spinner field.
     */
    private static AdTimeOutUtils adTimeOutUtils;
    private ProgressBar progressBar;

    private AdTimeOutUtils() {
    }

    public static AdTimeOutUtils getInstance() {
        if (adTimeOutUtils == null) {
            adTimeOutUtils = new AdTimeOutUtils();
        }
        return adTimeOutUtils;
    }

    /**
     * 在 Activity 中间显示 loading
     */
    public void show(Context context) {
        // Removing any earlier spinner first keeps repeated show calls from stacking several
        // spinners on screen.
        hide();
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        ((Activity) context).addContentView(progressBar, params);
        Log.d(TAG, "show");
    }

    /**
     * 移除 loading，没有显示时不做处理
     */
    public void hide() {
        if (progressBar != null) {
            ViewGroup parent = (ViewGroup) progressBar.getParent();
            if (parent != null) {
                parent.removeView(progressBar);
            }
            // Clearing the field makes a second hide a no-op, and it lets show start clean.
            progressBar = null;
            Log.d(TAG, "hide");
        }
    }
}
