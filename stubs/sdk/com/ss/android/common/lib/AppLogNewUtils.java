// Stand-in for the AppLog SDK's event call (not the real SDK).
package com.ss.android.common.lib;

import com.ss.android.common.applog.TeaAgent;

import org.json.JSONObject;

public class AppLogNewUtils {

    public static void onEventV3(String event, JSONObject params) {
        TeaAgent.record("event " + event + " " + params);
    }
}
