// Stand-in for the AppLog SDK's settings (not the real SDK).
package com.ss.android.common.applog;

import android.content.Context;

public class TeaConfig {
    Context context;
    String appName;
    String channel;
    int aid;
}
