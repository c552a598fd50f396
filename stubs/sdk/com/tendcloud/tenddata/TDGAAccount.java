// Stand-in for TalkingData's account (not the real SDK): logs the account the session runs under.
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAAccount {
    public static String account;

    public static void setAccount(String accountId) {
        account = accountId;
        Log.i(TalkingDataGA.TAG, "account " + accountId + " app " + TalkingDataGA.appId);
    }
}
