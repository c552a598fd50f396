// Stand-in for the TalkingData analytics SDK (not the real one): it keeps the app id and channel it was
// initialised with and logs each event as the SDK would queue it for upload.
package com.tendcloud.tenddata;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public class TalkingDataGA {
    static String TAG = "TalkingData";
    public static String appId;
    public static String channel;

    public static void init(Context context, String appId, String channel) {
        TalkingDataGA.appId = appId;
        TalkingDataGA.channel = channel;
        Log.i(TAG, "init " + appId + " " + channel);
    }

    public static void onEvent(String eventId) {
        Log.i(TAG, "event " + eventId + " app " + appId + " channel " + channel);
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
