// 穿山甲 (CSJ) 广告 SDK 的替身, 不是真正的 SDK: 只有本项目用到的类和成员。
package com.bytedance.sdk.openadsdk;

import android.content.Context;

/** SDK 入口: 按 app id 初始化, 并给出广告管理器。 */
public final class TTAdSdk {

    /** 初始化结果, 在主线程回调。 */
    public interface InitCallback {
        void success();
        void fail(int code, String msg);
    }

    /** 广告管理器: 创建广告请求入口。 */
    public static final class TTAdManager {
        public TTAdNative createAdNative(Context context) {
            return new TTAdNative(context);
        }

        /** 替身不需要任何权限, 所以什么也不申请。 */
        public void requestPermissionIfNecessary(Context context) { }
    }

    private static final TTAdManager MANAGER = new TTAdManager();

    /** 纯数字的 app id 初始化成功, 其他的失败 (4000)。 */
    public static void init(final String appId, final InitCallback callback) {
        final boolean ok = TTAdNative.digits(appId);
        TTAdNative.post(() -> {
            if (ok) callback.success();
            else callback.fail(4000, "app id 无效: " + appId);
        }, 0);
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
