/*
 * Calls the ad SDK plugin's getInstance when the process starts, before any activity is created.
 */
package com.ds.caizi;

import android.app.Application;

import com.garmevex.AdsSdk.DSAdsSDKPlugin;

public class GameApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        DSAdsSDKPlugin.getInstance();
    }

}
