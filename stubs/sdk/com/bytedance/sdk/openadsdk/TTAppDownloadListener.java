// 穿山甲 (CSJ) 广告 SDK 的替身, 不是真正的 SDK: 只有本项目用到的类和成员。
package com.bytedance.sdk.openadsdk;

/** 广告里应用下载的进度。替身的广告不下载应用, 所以从不回调。 */
public interface TTAppDownloadListener {
    void onIdle();
    void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName);
    void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName);
    void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName);
    void onDownloadFinished(long totalBytes, String fileName, String appName);
    void onInstalled(String fileName, String appName);
}
