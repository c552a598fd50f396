// Stand-in for the AppLog SDK's conversion events (not the real SDK).
package com.ss.android.common.lib;

import com.ss.android.common.applog.TeaAgent;

public class EventUtils {

    public static void setRegister(String method, boolean isSuccess) {
        TeaAgent.record("register " + method + " " + isSuccess);
    }

    public static void setPurchase(String contentType, String contentName, String contentId, int contentNumber,
                                   String paymentChannel, String currency, boolean isSuccess, int currencyAmount) {
        // Leaves contentName, contentId, paymentChannel and currency out, unlike the real SDK.
        TeaAgent.record("purchase " + contentType + " " + contentNumber + " " + isSuccess + " " + currencyAmount);
    }
}
