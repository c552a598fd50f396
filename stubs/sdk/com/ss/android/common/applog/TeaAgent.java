// Stand-in for the AppLog SDK (not the real one): it keeps the settings it was initialised with and logs
// each session and event as the SDK would queue it for upload.
package com.ss.android.common.applog;

import android.content.Context;
import android.util.Log;

public class TeaAgent {
    static String TAG = "AppLog";
    public static TeaConfig config;

    public static void init(TeaConfig teaConfig) {
        config = teaConfig;
        Log.i(TAG, "init " + teaConfig.appName + " " + teaConfig.channel + " aid " + teaConfig.aid);
    }

    public static void onResume(Context context) {
        record("session start");
    }

    public static void onPause(Context context) {
        record("session end");
    }

    public static void record(String what) {
        Log.i(TAG, what + (config == null ? "" : " aid " + config.aid + " channel " + config.channel));
    }
}
