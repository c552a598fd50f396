/*
 * Hosts the game screen and connects the game to the ad SDK. onCreate asks for permissions, loads
 * the layout, then calls initSDK. The game event listeners are registered only inside the init
 * callback, when it reports code 201. Events from the game start reward video or interstitial
 * requests. The callbacks of those requests send results back through callbackGameEvent. Lifecycle
 * and back-key events are passed to the SDK logic object and the game updater.
 */
package com.ds.caizi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import com.garmevex.AdsSdk.Code.DSAdsType;
import com.garmevex.AdsSdk.DSAdsSDKCallBack;
import com.garmevex.AdsSdk.DSAdsSDKLogic;
import com.garmevex.AdsSdk.DSAdsSDKPlugin;

import org.egret.runtime.launcherInterface.INativePlayer;

public class MainActivity extends Activity {

    private TextView loadingText;
    private final String TAG = "MainActivity";
    /**
     * All three permissions are requested together, but only the write permission is checked
     * before asking.
     */
    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 版本6以上，动态申请权限
        verifyStoragePermissions();

        setContentView(R.layout.activity_main);
        // This must run before initSDK, because loadingText is handed to the SDK's init call and
        // would otherwise be null.
        loadingText = findViewById(R.id.loadingText);

        initSDK();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Pause and resume go to both the SDK logic and the game updater, while stop and destroy
        // go only to the SDK logic.
        DSAdsSDKLogic.getInstance().onDSPause();
        DSAdsSDKPlugin.getInstance().getDSGameUpdate().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DSAdsSDKLogic.getInstance().onDSStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DSAdsSDKLogic.getInstance().onDSDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        DSAdsSDKLogic.getInstance().onDSResume();
        DSAdsSDKPlugin.getInstance().getDSGameUpdate().onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The event still goes to the superclass afterward, so default back handling is not
            // blocked by exitGame.
            DSAdsSDKPlugin.getInstance().getDSGameUpdate().exitGame();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs from the init callback on code 201, so the game gets no native replies until SDK init
     * reports that code.
     */
    private void setExternalInterfaces() {

        DSAdsSDKPlugin.getInstance().getDSGameUpdate().listenGameEvent(false, "sendPreVDInit", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {

                Log.e(TAG, " listenGameEvent, ====== sendPreVDInit ");
                // Answers the game's init handshake with an empty payload, without touching the ad
                // SDK.
                DSAdsSDKPlugin.getInstance().getDSGameUpdate().callbackGameEvent(false, "revPreVDInit", "");
            }
        });

        DSAdsSDKPlugin.getInstance().getDSGameUpdate().listenGameEvent(false, "sendToNativeForVideo", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {

                Log.e(TAG, " listenGameEvent, ====== showRewardVideo ");
                CallAdsRewardVideo(message);
            }
        });

        DSAdsSDKPlugin.getInstance().getDSGameUpdate().listenGameEvent(false, "egretCreateAd", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {

                Log.e(TAG, " listenGameEvent, ====== callback " + message);
                // All five recognised messages take the same interstitial path, and any other
                // message is only logged. The message is kept so the callback can echo it back.
                if (message.equals("egretCreateAdGameReplay")) {
                    CallAdsInterstitial(message);
                } else if (message.equals("egretCreateAdGameFinish")) {
                    CallAdsInterstitial(message);
                } else if (message.equals("egretCreateAdGameAdd")) {
                    CallAdsInterstitial(message);
                } else if (message.equals("egretCreateAdGameBack")) {
                    CallAdsInterstitial(message);
                } else if (message.equals("egretCreateAdGameSuccess")) {
                    CallAdsInterstitial(message);
                }
            }
        });

        DSAdsSDKPlugin.getInstance().getDSGameUpdate().listenGameEvent(false, "NetworkErrorSend", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {

                Log.e(TAG, " listenGameEvent, ====== NetworkErrorSend ");

                // The dialog cannot be dismissed by an outside touch. The game receives
                // NetworkErrorRec only when the positive button is pressed.
                new AlertDialog.Builder(MainActivity.this).setTitle("网络异常")
                        .setMessage("请确认连接网络后重试")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                DSAdsSDKPlugin.getInstance().getDSGameUpdate().callbackGameEvent(false, "NetworkErrorRec", "");
                            }
                        })
                        .show()
                        .setCanceledOnTouchOutside(false);
            }
        });
    }

    private void CallAdsRewardVideo(final String message) {

        DSAdsSDKCallBack AdsCB = new DSAdsSDKCallBack() {
            @Override
            public void onAdsStatus(int code, int adschannel, int adsType, String msg) {
                Log.e(TAG, "======code :" + code + "  adschannel : " + adschannel + " adsType :" + adsType + " msg :" + msg);

                // Only codes 15 and 26 produce a reply: for example 15 sends "ok" and 26 sends
                // "fail". Any other status is logged only, so the game hears nothing for it.
                if (code == 15) {
                    Log.d(TAG, "ok");
                    DSAdsSDKPlugin.getInstance().getDSGameUpdate().callbackGameEvent(false, "sendToJSForVideo", "ok");
                }

                if (code == 26) {
                    Log.d(TAG, "fail");
                    DSAdsSDKPlugin.getInstance().getDSGameUpdate().callbackGameEvent(false, "sendToJSForVideo", "fail");
                }
            }
        };
        // This call matches the interstitial request except for the ad type.
        DSAdsSDKPlugin.getInstance().requestDSAds(MainActivity.this, 1, DSAdsType.REWARD_VIDEO, -1, -1, -1, AdsCB);
    }

    private void CallAdsInterstitial(final String message) {

        DSAdsSDKCallBack AdsCB = new DSAdsSDKCallBack() {
            @Override
            public void onAdsStatus(int code, int adschannel, int adsType, String msg) {
                Log.e(TAG, "======code :" + code + "  adschannel : " + adschannel + " adsType :" + adsType + " msg :" + msg);

                // Codes 15 and 26 send the same reply, echoing the original message. The game
                // therefore continues whichever of the two outcomes occurs.
                if (code == 15) {

                    DSAdsSDKPlugin.getInstance().getDSGameUpdate().callbackGameEvent(false, "egretCreateAd", message);
                }

                if (code == 26) {

                    DSAdsSDKPlugin.getInstance().getDSGameUpdate().callbackGameEvent(false, "egretCreateAd", message);
                }
            }
        };
        // The numeric arguments are passed as they stand, and only the ad type differs from the
        // reward request.
        DSAdsSDKPlugin.getInstance().requestDSAds(MainActivity.this, 1, DSAdsType.NATIVE_INTERSTITIAL_EXPRESS, -1, -1, -1, AdsCB);
    }

    private void initSDK() {
        DSAdsSDKCallBack DSADSCallback = new DSAdsSDKCallBack() {
            @Override
            public void onAdsStatus(int code, int adschannel, int adsType, String msg) {

                Log.e(TAG, "======code :" + code + " msg :" + msg);
                // Code 202 shows the SDK's error alert, 201 enables the game listeners, and every
                // other code is only logged.
                if (code == 202) {

                    DSAdsSDKPlugin.getInstance().getDSGameUpdate().alertSDKError();

                } else if (code == 201) {

                    setExternalInterfaces();

                }
            }
        };
        DSAdsSDKPlugin.getInstance().initGarmeVexADSForUpdateGame(this, "ddd", true, loadingText, DSADSCallback);
    }

    public void verifyStoragePermissions() {

        // Runtime permission requests apply only from API 23 onward. Below that, this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                //检测是否有写的权限
                int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // If write access is already granted, no request is made, so read storage and
                // phone state are not asked for even when missing.
                if (permission != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 1001);
                }
            } catch (Exception e) {
                // Failures are only printed, so onCreate goes on to set the layout and start the
                // SDK.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Every permission result, including the one for request code 1001, is passed on to the
        // plugin after the superclass has handled it.
        DSAdsSDKPlugin.getInstance().onRequestPermissionsResult(requestCode,permissions, grantResults);
    }

}
