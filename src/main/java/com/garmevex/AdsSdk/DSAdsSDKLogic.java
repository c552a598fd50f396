/*
 * Drives the ad SDK from one shared instance. It checks storage and phone-state permissions at
 * runtime, then starts crash reporting and the analytics libraries, and sends a signed "start"
 * request on a background task. From the reply it sets the current ad channel, stores the
 * per-channel parameters and initializes the channels it handles. After a successful start, a
 * Timer sends a "heart" request every five minutes, and that reply may remap ad types. Ad requests
 * resolve their type through a remap table cached in DSAdsParams.DSADSLocalAdsParams and mirrored
 * to adsType.txt on external storage. Every server call is signed in RequestHttp.
 */
package com.garmevex.AdsSdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.garmevex.AdsSdk.Code.DSAdsType;
import com.garmevex.AdsSdk.Code.DSStatisticsEventId;
import com.garmevex.AdsSdk.Common.DSClientInfo;
import com.garmevex.AdsSdk.Common.DSConfigPlugin;
import com.garmevex.AdsSdk.Common.DSInstallTime;
import com.garmevex.AdsSdk.DSAdsChannel.DSAdsChuanShanJia;
import com.garmevex.AdsSdk.httpNet.DSAdsHttpConnection;
import com.garmevex.AdsSdk.httpNet.DSEncryptUtils;
import com.garmevex.AdsSdk.params.DSAdsParams;
import com.ss.android.common.applog.TeaAgent;
import com.ss.android.common.applog.TeaConfigBuilder;
import com.ss.android.common.lib.AppLogNewUtils;
import com.ss.android.common.lib.EventUtils;
import com.tencent.bugly.crashreport.CrashReport;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Although it extends Activity, it is built only through the private constructor and used as a
 * singleton. The Activity and Context it uses come from setAppActivity, setContext or the entry
 * points, never from itself.
 */
public class DSAdsSDKLogic extends Activity {
    /**
     * LogicInitDSAds, LogicRequestDSAds and StartApp all overwrite both fields, and they cast the
     * given Context to Activity, so any other Context type throws ClassCastException.
     */
    private Context context;
    private Activity AppActivity;

    public void setContext(Context context) {
        this.context = context;
    }
    public void setAppActivity(Activity AppActivity) {
        this.AppActivity = AppActivity;
    }

    private static String TAG = "DSAdsSDKLogic";
    /**
     * JSON text mapping each channel key to an object that maps a requested ad type to the type
     * actually loaded. setCurrentAdsType builds its default shape.
     */
    private static String localAdsTypeData;
    /**
     * initDSAds sets this even when a library init step throws. The permission paths check it so
     * they do not start initDSAds again; LogicInitDSAds clears it.
     */
    private boolean isInit;
    private static DSAdsSDKLogic dsAdsSDKLogic;
    /**
     * The streams are kept as fields and reused by getLocalAdsTypeData and saveLocalAdsTypeData
     * for the adsType.txt file.
     */
    private FileInputStream fis;

    private DataInputStream dis;
    private FileOutputStream fos;
    private DataOutputStream dos;
    /**
     * Static slot for the latest reply. RequestHttp returns this field's value rather than a
     * local.
     */
    private static String startRequestResult;
    private static String currentRequestType = "start";
    /**
     * Channel ids parsed from the keys of ads_ls in the start reply, in the order the JSON
     * iterator yields them.
     */
    private static int[] channelArr;
    /**
     * The timer, handler and task are created once by sendHeart. Later calls find them set and
     * schedule nothing more.
     */
    private static Timer heartTimer;
    private static Handler timerHandler;
    private static TimerTask heartTimerTask;
    /**
     * Counts permission checks. It starts at 1, is never reset, and is incremented at the top of
     * every checkPermission. The denial path re-checks only while it is at most 5. For example,
     * the first check makes it 2, and re-checks make it 3, 4, 5 and 6, after which no more follow
     * for the life of the process.
     */
    private static int permissNum = 1;
    /**
     * Set only by LogicInitDSAds. Permission results that arrive before then are ignored by
     * onRequestPermissionsResult.
     */
    private boolean isRequestInit = false;
    /**
     * Static, so one denial dialog exists at a time. Its button handler clears it, so a later
     * denial builds a fresh one.
     */
    private static AlertDialog permissionDialog;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST = 1001;

    private DSAdsSDKLogic() {
    }

    /**
     * Creates the shared instance on first call and returns the same object afterwards. There is
     * no locking around the null check.
     */
    public static DSAdsSDKLogic getInstance() {
        if (dsAdsSDKLogic == null) {
            dsAdsSDKLogic = new DSAdsSDKLogic();
        }
        return dsAdsSDKLogic;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        Log.e(TAG, "----oncreate");
    }


    /**
     * 权限列表
     */
    String[] permissions = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE",
    };
    /**
     * list 保存没有授权的权限
     */
    List<String> mPermissionList = new ArrayList<>();

    /**
     * 检查并申请未授予的权限，全部已授予时开始初始化
     */
    public void checkPermission() {
        // Clearing first keeps repeated checks from adding the same permission twice.
        mPermissionList.clear();
        permissNum = permissNum + 1;
        //判断哪些权限没有授予了
        if (Build.VERSION.SDK_INT > 21) {
            for (int i = 0; i < permissions.length; i++) {

                // Needs AppActivity to be set, which LogicInitDSAds does before calling here.
                if (ActivityCompat.checkSelfPermission(AppActivity, permissions[i])
                        != PackageManager.PERMISSION_GRANTED) {
                    //如果没有允许过 就添加这个权限
                    Log.e(TAG,"======111111=mpermissionList : "+mPermissionList);
                    mPermissionList.add(permissions[i]);
                } else {
                    Log.e(TAG, "=======mpermissionList : 权限已开");
                }
            }
            if (mPermissionList.isEmpty()) {
                Log.e(TAG, "========权限全都授予了");
                if (!isInit) {
                    initDSAds();
                }
            } else {//请求权限方法

                Log.e(TAG, "=======mpermissionList : " + mPermissionList);
                // This local array shadows the field of the same name, so only the missing
                // permissions are requested.
                String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);//将List转为数组
                // The platform reports the outcome to AppActivity's onRequestPermissionsResult.
                // This object's handler below runs only when that callback is passed on to it.
                ActivityCompat.requestPermissions(AppActivity, permissions, PERMISSION_REQUEST);
            }
        } else {
            if (!isInit) {
                initDSAds();
            }
        }

    }


    /**
     * Handles the permission outcome. A denial shows a non-cancelable tips dialog whose OK button
     * starts initialization anyway, so a denial delays init rather than blocking it. Grants are
     * removed from mPermissionList, and init starts once that list is empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // 动态授权的回调
        Log.e(TAG, "requestCode : " + requestCode + " persmissions " + permissions + " grantResult : " + grantResults);

        // Results that arrive before LogicInitDSAds has run are dropped, so they cannot start
        // initialization early.
        if (!isRequestInit) {
            Log.e(TAG, "======没有触发初始化接口暂时不用处理");
            return;
        }

        if (requestCode == PERMISSION_REQUEST) {
            Log.e(TAG, "==========permissions.length :" + permissions.length);
            // grantResults is parallel to permissions, and each index reports the result for the
            // permission at the same index.
            for (int i = 0; i < permissions.length; i++) {
                Log.e(TAG, "申请的权限为：" + permissions[i] + ",申请结果：" + grantResults[i]);
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    // The dialog is built only when none exists. A second denial in the same
                    // callback reuses it, and the isShowing check keeps it from being shown twice.
                    if (permissionDialog == null) {
                        permissionDialog = new AlertDialog.Builder(AppActivity)
                                .setTitle(DSConfigPlugin.getDSStringsValueByName("DSAdsTips"))//标题
                                .setMessage(DSConfigPlugin.getDSStringsValueByName("DSAdsTipsContent"))//内容
                                .setCancelable(false)
                                .setNegativeButton(DSConfigPlugin.getDSStringsValueByName("DSAdsOK"), new DialogInterface.OnClickListener() {//设置确定按钮
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.e(TAG, "=====onclick");
                                        permissionDialog = null;
                                        // Starting init from the button means the SDK continues
                                        // even if the user keeps denying.
                                        if (!isInit) {
                                            initDSAds();
                                        }
                                    }
                                }).create();
                    }
                    if (permissionDialog != null && !permissionDialog.isShowing()) {
                        permissionDialog.show();
                    }
                    // Asks again while the counter allows it. If more than one permission was
                    // denied in this callback, this can run once for each of them.
                    if (permissNum <= 5) {
                        checkPermission();
                    }
                } else {//回调是否同意
                    Log.e(TAG, "=======移除已经授权的权限" + permissions[i]);
                    Log.e(TAG, "=======移除已经授权的权限 11111" + permissions);
                    // Removing by value. A permission that is not in the list is simply ignored.
                    mPermissionList.remove(permissions[i]);
                }
            }
            // An empty result array is treated as finished, and init starts if it has not run yet.
            if (permissions.length == 0) {
                if (!isInit) {
                    initDSAds();
                }
            }
        }
        // Checked for any request code, not only PERMISSION_REQUEST, so any callback arriving
        // after the list has emptied starts init.
        if (mPermissionList.isEmpty()) {
            Log.e(TAG, "====listenter====权限全都授予了");
            if (!isInit) {
                initDSAds();
            }
        }
    }

    /**
     * DSAdsConfig 初始化
     *
     * @param context
     * @param appKey
     */
    public void LogicInitDSAds(Context context, String appKey) {
        // Entry point for the host. It records the Activity, marks that init was asked for, and
        // clears isInit so a new call can run initDSAds again.
        this.context = context;
        this.AppActivity = (Activity) context;
        isRequestInit = true;
        isInit = false;
        // Crash reporting starts before the permission flow so that flow is covered. initDSAds
        // starts it again later.
        CrashReport.initCrashReport(context, DSAdsParams.BuglyAppId, true);
        checkPermission();
    }

    /**
     * Runs all library setup inside one try block. A failure at any step skips the steps after it
     * but still lets isInit be set, the type table be seeded and the start request be sent.
     */
    public void initDSAds() {
        Log.e(TAG, "=======initDSAds ");

        try {
            // Gives DSConfigPlugin the Activity and loads its parameters before any of the
            // DSAdsParams values below are read.
            DSConfigPlugin.getInstance().setConfigContext(AppActivity);
            Log.e(TAG, "=======ddd");
            DSConfigPlugin.getInstance().setDSParams(AppActivity);

            CrashReport.initCrashReport(context, DSAdsParams.BuglyAppId, true);

            DSInstallTime dsInstallTime = new DSInstallTime();
            dsInstallTime.StartInstallEvent(getAppActivity());

            //友盟统计初始化
            TalkingDataGA.init(context, DSAdsParams.TDAppId, DSAdsParams.TDChannel);
            UMConfigure.init(context, DSAdsParams.UMAppId, DSAdsParams.UMChannel, UMConfigure.DEVICE_TYPE_PHONE, "");
            UMConfigure.setLogEnabled(true);

            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
            // 90000 ms keeps a session alive across a 90-second gap.
            MobclickAgent.setSessionContinueMillis(90000);

            // Integer.valueOf throws NumberFormatException for a non-numeric id. The catch below
            // absorbs it, which skips the TeaAgent and EventUtils setup.
            int jlyqAppId = Integer.valueOf(DSAdsParams.JLYQAppId);
            TeaAgent.init(TeaConfigBuilder.create(context).setAppName(DSAdsParams.JLYQAppName).setChannel(DSAdsParams.JLYQChannel).setAid(jlyqAppId).createTeaConfig());

            EventUtils.setRegister("mobile", true);
            EventUtils.setPurchase(null, null, null, 1, null, null, true, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }


        isInit = true;
        // Passing -1 for both types changes no mapping. It only loads the table or seeds the
        // default one and writes it to adsType.txt.
        setCurrentAdsType(-1, -1, -1);
        // Runs the start request off the UI thread. The progress dialog and the reply handling run
        // on the UI thread.
        new DSInitAdsTask().execute("");
    }


    /**
     * 请求广告
     *
     * @param context
     */
    public void LogicRequestDSAds(Context context, int slotNum, int adsType, int width, int height, int expressViewAcceptedSize) {

        Log.d(TAG, "requestDSAds: type: " + adsType + "slotNum : " + slotNum);
        this.context = context;
        this.AppActivity = (Activity) context;
        DSConfigPlugin.getInstance().setConfigContext(getAppActivity());
        // If channel 1's table maps "3" to 5, a request for type 3 loads type 5. When there is no
        // table or no entry, the requested type is used unchanged.
        int currentType = getCurrentAdsType(DSAdsParams.DSADSCurrentAdsChannel, adsType);
        Log.d(TAG, "requestDSAds: currentype " + currentType);
        if (!DSAdsType.isSupport(DSAdsParams.DSADSCurrentAdsChannel, currentType)) {
            LogicCodeStatusListener(5, "ad type is no support", 0, "", 0, "", 0);
            return;
        } else {
            int adsSlot = DSAdsParams.currSlotNum;
            // The app id is stored per channel, so it is looked up with type and slot 0.
            String adsAppId = DSAdsParams.getAdsParamByKey(DSAdsParams.DSADSCurrentAdsChannel, "adsAppId", 0, 0);
            String adsId = DSAdsParams.getAdsParamByKey(DSAdsParams.DSADSCurrentAdsChannel, "adsId", currentType, adsSlot);
            Log.e(TAG, " ======CurrentAdsChannel " + DSAdsParams.DSADSCurrentAdsChannel + " currentType : " + currentType);
            if (adsAppId == null || adsAppId.equals("") || adsId == null || adsId.equals("")) {
                LogicCodeStatusListener(2, DSConfigPlugin.getDSStringsValueByName("DSAdsInitFailed"), 0, "", 0, "", 0);
                return;
            }
            // 渠道 1 为穿山甲
            if (DSAdsParams.DSADSCurrentAdsChannel == 1) {
                DSAdsChuanShanJia.getInstance().requestCSJAds(context, currentType, adsAppId, adsId, width, height, expressViewAcceptedSize, null);
            }
        }
    }


    /**
     * 广告状态回调，统计事件并上报状态
     *
     * @param code
     * @param msg
     * @param adsChannel
     * @param eventId
     */
    public void LogicCodeStatusListener(final int code, final String msg, final int adsChannel, final String adsAppId, final int adsType, final String adsId, final int eventId) {

        // Only event ids 31, 13, 15 and 18 reach the analytics libraries. All other ids go
        // straight to logging and forwarding.
        if (eventId == 31 || eventId == 13 || eventId == 15 || eventId == 18) {
            String eventS = DSStatisticsEventId.getStatisticsEventId(adsChannel, adsType, eventId);
            Log.e(TAG, "=======eventId : " + eventS);
            TalkingDataGA.onEvent(eventS);
            MobclickAgent.onEvent(context, eventS);

            try {
                Log.e(TAG, "========巨量 ");
                String event_name = DSStatisticsEventId.getStatisticsEventTypeId(adsChannel, adsType, eventId);
                JSONObject eventObj = new JSONObject();
                // The event string is used as both key and value of the event's parameters.
                eventObj.put(eventS, eventS);
                AppLogNewUtils.onEventV3(event_name, eventObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        Log.e(TAG, "================code : " + code + "====msg : " + msg);
        if (code == 11) {
            Toast.makeText(AppActivity, code + ":" + msg, Toast.LENGTH_SHORT).show();
        }
        // The plugin is notified before the splash check and the server report, so it sees every
        // status, including code 6.
        DSAdsSDKPlugin.getInstance().onDSAdsStatusListener(code, msg, adsChannel, adsAppId, adsType, adsId, eventId);
        if (code == 1) {
            // The first code 1 stores the current time in firstInstall.txt. The file is never
            // rewritten, so later calls compare against that first time.
            String times = DSConfigPlugin.getSDCardFileContent(context, "firstInstall.txt");
            if (times == null || times == "") {
                String currentTime = String.valueOf(System.currentTimeMillis());
                DSConfigPlugin.setSDCardFileContent(context, "firstInstall.txt", currentTime);
            } else {
                // Long.parseLong throws NumberFormatException if the file holds anything but a
                // number, and nothing here catches it.
                long longTimes = Long.parseLong(times);
                // 24 * 60 * 60 * 1000 is one day in ms. For example, with a stored value of
                // 1000000, every code 1 after 87400000 requests a splash ad.
                if (System.currentTimeMillis() > longTimes + 24 * 60 * 60 * 1000) {
                    Log.e(TAG, "==========展示开屏");
                    LogicRequestDSAds(context, 1, DSAdsType.SPLASH, -1, -1, -1);
                }
            }
        }
        // Calls that pass the "" literal used by this class's failure reports, or code 6, are not
        // posted. This keeps an upload failure (code 4) from posting another event.
        if (adsAppId == "" || adsId == "" || code == 6) {
        } else {
            Log.e(TAG, "=======status: " + eventId + "====msg : " + msg);
            sendAdsStatus(adsChannel, adsAppId, adsType, adsId, eventId);
        }
    }


    /**
     * The start request as a background task. It shows a progress dialog, calls StartApp on a
     * worker thread, then parses the reply on the UI thread.
     */
    class DSInitAdsTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            context.getResources().getConfiguration().locale.getCountry();
            showProgressDialog(AppActivity, DSConfigPlugin.getDSStringsValueByName("DSAdsInitReqesting"));
        }

        @Override
        protected String doInBackground(String... strings) {
            return StartApp(AppActivity);
        }

        @Override
        protected void onPostExecute(String s) {
            hideProgressDialog(AppActivity);
            // An empty reply reports code 2 and skips the heartbeat, so no heartbeat runs after a
            // failed start.
            if (s == null || s == "") {
                LogicCodeStatusListener(2, DSConfigPlugin.getDSStringsValueByName("DSAdsInitFailed"), 0, "", 0, "", 0);
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(s);
                int code = jsonObject.getInt("code");
                // Code 100 is success, code 101 is ignored without any callback, and any other
                // code reports code 2.
                if (code == 100) {
                    DSAdsParams.DSADSCurrentAdsChannel = jsonObject.getInt("currAdsChannel");
                    // ads_ls is stored before ads_type is applied, because the remap entries are
                    // merged into the stored ads_ls by resetAdsAllParams.
                    String adsLs = jsonObject.getString("ads_ls");
                    DSAdsParams.setDSADS_AllParams(adsLs);

                    String adsType = jsonObject.getString("ads_type");
                    resetChangeAdsTypeParams(adsType);

                    JSONObject adsLsJson = new JSONObject(adsLs);
                    Iterator<String> iterator = adsLsJson.keys();
                    int index = 0;
                    channelArr = new int[adsLsJson.length()];
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // Channel keys must be numeric. A non-numeric key throws
                        // NumberFormatException, which the JSONException handler below does not
                        // catch.
                        int channel = Integer.parseInt(key);
                        channelArr[index] = channel;
                        index++;
                    }
                    initChannelADS(channelArr);
                    // The heartbeat starts only after a successful start reply.
                    sendHeart(context, "");

                } else if (code == 101) {

                } else {
                    String msg = jsonObject.getString("msg");
                    LogicCodeStatusListener(2, DSConfigPlugin.getDSStringsValueByName("DSAdsInitFailed"), 0, "", 0, "", 0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Goes through every channel from the start reply, but only channel 1 triggers a permission
     * request and an init call.
     */
    public void initChannelADS(int[] channelArr) {
        for (int i = 0; i < channelArr.length; i++) {
            // 渠道 1 为穿山甲
            if (channelArr[i] == 1) {
                TTAdSdk.getAdManager().requestPermissionIfNecessary(context);
                // Uses the app id that the start reply stored in DSAdsParams for channel 1.
                String adsAppId = DSAdsParams.getAdsParamByKey(1, "adsAppId", 0, 0);
                DSAdsChuanShanJia.getInstance().initCSJAds(context, adsAppId, null);
            }
        }
    }

    /**
     * Looks up the channel 1 native interstitial slot. When no id is configured it does nothing
     * and never calls callBack.
     */
    public void ProLoadNativeIntersitialExpressAd(Context context, DSAdsSDKCallBack callBack) {
        String adsId = DSAdsParams.getAdsNativeInterstitialExpressSlot(1, 1);
        if (adsId == null || adsId.equals("")) {

        } else {
            DSAdsChuanShanJia.getInstance().CSJLoadNativeInterstitialExpress(context, adsId, callBack, false);
        }
    }

    /**
     * 想服务端发出请求
     */
    public String StartApp(Context context) {
        this.context = context;
        this.AppActivity = (Activity) context;
        DSConfigPlugin.getInstance().setConfigContext(getAppActivity());
        currentRequestType = "start";
        JSONObject objdata = new JSONObject();

        // A JSONException here leaves the payload partly filled, and it is still sent.
        try {
            objdata.put("appId", DSAdsParams.DSAppId);
            objdata.put("version", DSAdsParams.DSADSVersion);
            objdata.put("client_info", DSClientInfo.getInstance().getClientInfo(context));
            objdata.put("mainId", DSAdsParams.DSMainChannel);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return RequestHttp(DSAdsParams.DSADSURL, "start", objdata.toString());
    }

    /**
     * Holds the single progress dialog. Non-null means it is showing, which lets show and hide be
     * called more than once.
     */
    private ProgressDialog loadingActivity = null;

    private void showProgressDialog(Activity AppActivity, String messageText) {
        if (loadingActivity != null) {
            // 表示正在显示提示框
            return;
        }
        loadingActivity = new ProgressDialog(AppActivity);
        loadingActivity.setIndeterminate(true);
        loadingActivity.setCancelable(false);
        loadingActivity.setMessage(messageText);
        loadingActivity.setCanceledOnTouchOutside(false);
        // The listener does nothing, and the dialog is non-cancelable, so only hideProgressDialog
        // closes it.
        loadingActivity.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

            }
        });
        loadingActivity.show();
    }

    private void hideProgressDialog(Activity AppActivity) {
        // DSStatusAdsTask also calls this, so a status reply that arrives while the start request
        // is pending dismisses the init dialog.
        if (loadingActivity == null) {
            // 表示没有显示提示框
            return;
        }
        loadingActivity.dismiss();
        loadingActivity = null;
    }

    /**
     * 心跳
     *
     * @param context
     * @param string
     */
    public void sendHeart(Context context, String string) {

        if (timerHandler == null) {
            // new Handler() binds to the Looper of the calling thread. Here that is the UI thread,
            // because sendHeart is called from onPostExecute.
            timerHandler = new TimerHandler(this);
        }

        if (heartTimer == null) {
            heartTimer = new Timer();

            heartTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "run: ==========");
                    Message msg = new Message();
                    msg.what = 1;
                    timerHandler.sendMessage(msg);
                }
            };
            // The first tick runs at once (delay 0), then repeats every 300000 ms, which is five
            // minutes.
            heartTimer.schedule(heartTimerTask, 0, 300000);
        }
    }

    /**
     * Starts one heartbeat task for every message it receives, whatever the message's what value.
     */
    public class TimerHandler extends Handler {
        WeakReference<DSAdsSDKLogic> mActivity;

        TimerHandler(DSAdsSDKLogic activity) {
            mActivity = new WeakReference<DSAdsSDKLogic>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DSAdsSDKLogic theActivity = mActivity.get();
            new DSHeartAdsTask().execute("");
            super.handleMessage(msg);
        }
    }

    /**
     * Heartbeat request. A code 100 reply that includes ads_type updates the type remapping, code
     * 101 is ignored, and an empty reply or any other code reports code 3.
     */
    class DSHeartAdsTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... strings) {
            return sendHeartMessage("");
        }

        @Override
        protected void onPostExecute(String s) {

            if (s == null || s == "") {
                LogicCodeStatusListener(3, DSConfigPlugin.getDSStringsValueByName("DSAdsHeartRequestFailed"), 0, "", 0, "", 0);
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(s);
                if (jsonObject.getInt("code") == 100) {
                    if (jsonObject.has("ads_type")) {
                        String adsType = jsonObject.getString("ads_type");
                        resetChangeAdsTypeParams(adsType);
                    }
                } else if (jsonObject.getInt("code") == 101) {

                } else {
                    jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");

                    LogicCodeStatusListener(3, DSConfigPlugin.getDSStringsValueByName("DSAdsHeartRequestFailed"), 0, "", 0, "", 0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 发送心跳 请求
     *
     * @param string
     * @return
     */
    public String sendHeartMessage(String string) {
        JSONObject objdata = new JSONObject();
        try {
            objdata.put("appId", DSAdsParams.DSAppId);
            objdata.put("version", DSAdsParams.DSADSVersion);
            objdata.put("deviceId", DSClientInfo.getInstance().getAndroidDeviceid());
            objdata.put("mainId", DSAdsParams.DSMainChannel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "=======heart -------");

        return RequestHttp(DSAdsParams.DSADSURL, "heart", objdata.toString());
    }

    /**
     * Maps a game event name to an odd request id: sendToNativeForVideo 203, GameReplay 205,
     * GameFinish 207, GameAdd 209, GameBack 211, GameSuccess 213, and any other name 215. It posts
     * straight to the server, bypassing the analytics in LogicCodeStatusListener.
     */
    public void sendGameEventReq(String eventName) {

        int eventId = 0;
        if (eventName.equals("sendToNativeForVideo")) {
            eventId = 203;
        } else if (eventName.equals("GameReplay")) {
            eventId = 205;
        } else if (eventName.equals("GameFinish")) {
            eventId = 207;
        } else if (eventName.equals("GameAdd")) {
            eventId = 209;
        } else if (eventName.equals("GameBack")) {
            eventId = 211;
        } else if (eventName.equals("GameSuccess")) {
            eventId = 213;

        } else {
            eventId = 215;
        }

        // Channel 0 and "-1" ids mark this as a game event rather than an ad event.
        sendAdsStatus(0, "-1", 0, "-1", eventId);
    }

    /**
     * Matches sendGameEventReq with the next even id for the same name. For example, GameReplay is
     * 205 when requested and 206 when finished, and an unknown name is 216.
     */
    public void sendGameEventFinish(String eventName) {
        int eventId = 0;
        if (eventName.equals("sendToNativeForVideo")) {
            eventId = 204;
        } else if (eventName.equals("GameReplay")) {
            eventId = 206;
        } else if (eventName.equals("GameFinish")) {
            eventId = 208;
        } else if (eventName.equals("GameAdd")) {
            eventId = 210;
        } else if (eventName.equals("GameBack")) {
            eventId = 212;
        } else if (eventName.equals("GameSuccess")) {
            eventId = 214;
        } else {
            eventId = 216;
        }

        sendAdsStatus(0, "-1", 0, "-1", eventId);
    }


    /**
     * 发送广告状态
     *
     * @param adsChannel
     * @param adsAppId
     * @param adsType
     * @param adsId
     * @param eventId
     */
    public void sendAdsStatus(final int adsChannel, String adsAppId, int adsType, String adsId, int eventId) {
        JSONObject objdata = new JSONObject();

        try {
            objdata.put("appId", DSAdsParams.DSAppId);
            objdata.put("deviceId", DSClientInfo.getInstance().getAndroidDeviceid());
            objdata.put("adsAppId", adsAppId);
            objdata.put("adsType", adsType);
            objdata.put("adsId", adsId);
            objdata.put("eventId", eventId);
            objdata.put("adsChannel", adsChannel);
            objdata.put("mainId", DSAdsParams.DSMainChannel);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        new DSStatusAdsTask().execute(objdata.toString());
    }

    class DSStatusAdsTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {
            // strings[0] is the JSON payload built by sendAdsStatus.
            return RequestHttp(DSAdsParams.DSADSURL, "event", strings[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            hideProgressDialog(AppActivity);

            // An upload failure reports code 4. Its "" ids keep LogicCodeStatusListener from
            // posting another event.
            if (s == null || s == "") {
                LogicCodeStatusListener(4, DSConfigPlugin.getDSStringsValueByName("DSAdsUpLoadFailed"), 0, "", 0, "", 0);
                return;
            }
            Log.d(TAG, "sendAdsStatus : " + s);
            try {
                JSONObject jsonObject = new JSONObject(s);
                jsonObject.getInt("code");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Signs and sends a JSON payload. It sorts the keys, appends each key's value followed by "#",
     * then appends DSAdsParams.DSAppKey, and adds the lowercase MD5 of that text as "sign". For
     * example, {"b":"2","a":"1"} signs "1#2#" plus the key. It runs synchronously and is called
     * from the tasks' doInBackground.
     */
    public static String RequestHttp(String url, String requestType, String params) {
        String sign = null;
        try {
            JSONObject paramsObject = new JSONObject(params);
            Iterator<String> iterator = paramsObject.keys();
            Log.d(TAG, "run: requestLength : " + paramsObject.length());
            String[] refStrings = new String[paramsObject.length()];
            StringBuilder signString = new StringBuilder();
            int index = 0;
            while (iterator.hasNext()) {
                String key = iterator.next();
                refStrings[index] = key;
                index++;
            }
            // Sorting makes the signature independent of the JSON key order, so the server can
            // rebuild it.
            Arrays.sort(refStrings);

            for (int i = 0; i < refStrings.length; i++) {
                // getString returns numbers and nested objects as text, so every value type takes
                // part in the signature.
                String value = paramsObject.getString(refStrings[i]);
                signString.append(value);
                signString.append("#");
            }
            signString.append(DSAdsParams.DSAppKey);
            sign = DSEncryptUtils.md5(signString.toString()).toLowerCase();
            paramsObject.put("sign", sign);
            startRequestResult = DSAdsHttpConnection.doPost(url, requestType, paramsObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return startRequestResult;
    }

    /**
     * 重置广告类型参数
     *
     * @param adsParams
     */
    public void resetChangeAdsTypeParams(String adsParams) {
        if (DSAdsParams.DSADS_ChangeTypeParams == "") {
            Log.e(TAG, "resetChangeAdsTypeParams : DSADS_ChangeTypeParams is null");
            DSAdsParams.DSADS_ChangeTypeParams = adsParams;
        } else {
            try {
                // For example, the entry {"state":1,"adsChannel":1,"srcType":3,"destType":5,...}
                // makes later type 3 requests on channel 1 load type 5.
                JSONArray jsonArrayParams = new JSONArray(adsParams);
                for (int i = 0; i < jsonArrayParams.length(); i++) {
                    String object = jsonArrayParams.getJSONObject(i).toString();
                    JSONObject paramsJsonObject = new JSONObject(object);
                    int state = paramsJsonObject.getInt("state");
                    // Entries with another state are skipped and do not undo a mapping that was
                    // applied earlier.
                    if (state == 1) {
                        String adsAppId = paramsJsonObject.getString("destAdsAppId");
                        int adsChannel = paramsJsonObject.getInt("adsChannel");
                        int adsSrcType = paramsJsonObject.getInt("srcType");
                        int adsDestType = paramsJsonObject.getInt("destType");
                        JSONArray adsIds = paramsJsonObject.getJSONArray("adsId");
                        setCurrentAdsType(adsChannel, adsSrcType, adsDestType);
                        resetAdsAllParams("", adsChannel, adsAppId, adsDestType, adsIds);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 重置广告参数
     *
     * @param adsParams
     * @param destAdsChannel
     * @param destAdsAppId
     * @param destAdsType
     * @param destAdsId
     */
    public void resetAdsAllParams(String adsParams, int destAdsChannel, String destAdsAppId, int destAdsType, JSONArray destAdsId) {
        String adsChannelParams = DSAdsParams.DSADS_AllParams;
        if (adsChannelParams != "" && adsChannelParams != null) {
            try {
                JSONObject AllParams = new JSONObject(adsChannelParams);
                // optString returns null when the channel key is absent, which selects the branch
                // that creates the channel.
                String channelParams = AllParams.optString(String.valueOf(destAdsChannel), null);
                if (channelParams != null) {
                    JSONObject channelObject = new JSONObject(channelParams);
                    channelObject.put("adsAppId", destAdsAppId);

                    JSONObject adsParamsObject = new JSONObject(channelObject.getString("param"));
                    if (!adsParamsObject.has(String.valueOf(destAdsType))) {
                        JSONObject typeObject = new JSONObject();
                        typeObject.put("adsHeight", 1);
                        typeObject.put("adsWidth", 1);
                        typeObject.putOpt("adsId", destAdsId);
                        typeObject.put("adsType", destAdsType);
                        adsParamsObject.putOpt(String.valueOf(destAdsType), typeObject);
                    } else {
                        JSONObject typeObject = new JSONObject(adsParamsObject.getString(String.valueOf(destAdsType)));
                        typeObject.putOpt("adsId", destAdsId);
                        adsParamsObject.putOpt(String.valueOf(destAdsType), typeObject);
                    }
                    channelObject.putOpt("param", adsParamsObject);

                    AllParams.putOpt(String.valueOf(destAdsChannel), channelObject);
                    adsChannelParams = AllParams.toString();
                } else {

                    JSONObject adsIdObjects = new JSONObject();
                    adsIdObjects.putOpt("adsId", destAdsId);
                    adsIdObjects.put("adsWidth", 1);
                    adsIdObjects.put("adsHeight", 1);
                    adsIdObjects.put("adsType", destAdsType);

                    JSONObject paramsObject = new JSONObject();
                    paramsObject.put(String.valueOf(destAdsType), adsIdObjects);
                    JSONObject channelObject = new JSONObject();
                    channelObject.put("param", paramsObject);
                    channelObject.put("adsKey", "");
                    channelObject.put("adsAppId", destAdsAppId);

                    AllParams.put(String.valueOf(destAdsChannel), channelObject);

                    adsChannelParams = AllParams.toString();
                }
            } catch (JSONException e) {
                // On a JSON error the original text is written back unchanged.
                Log.e(TAG, "===============heart e: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        } else {
            // When there are no stored parameters, the text passed in replaces them. Callers in
            // this class pass "".
            adsChannelParams = adsParams;
        }
        DSAdsParams.setDSADS_AllParams(adsChannelParams);
    }


    public Context getContext() {
        return context;
    }

    public Activity getAppActivity() {
        return AppActivity;
    }

    /**
     * 获取当前使用的广告位类型
     *
     * @param adsChannel
     * @return
     */
    public int getCurrentAdsType(int adsChannel, int adsChannelAdsType) {
        localAdsTypeData = getLocalAdsTypeData(getAppActivity());
        if (null != localAdsTypeData && localAdsTypeData != "") {
            try {
                JSONObject adsLs = new JSONObject(localAdsTypeData);
                String channelTypes = adsLs.getString(String.valueOf(adsChannel));
                JSONObject obj = new JSONObject(channelTypes);
                int destinationType = obj.getInt(String.valueOf(adsChannelAdsType));
                Log.d(TAG, "getCurrentAdsType: destinationType " + destinationType);
                return destinationType;
            } catch (JSONException e) {
                e.printStackTrace();
                return adsChannelAdsType;
            }

        } else {
            return adsChannelAdsType;
        }
    }

    /**
     * Records that requests for adsChannelAdsType on adsChannel should load destinationType, then
     * saves the whole table. Passing -1 for both types saves the table without changing it.
     */
    public void setCurrentAdsType(int adsChannel, int adsChannelAdsType, int destinationType) {
        // The return value is replaced on the next line. The call matters because it fills
        // DSAdsParams.DSADSLocalAdsParams from the file when the cache is empty.
        localAdsTypeData = getLocalAdsTypeData(getAppActivity());
        JSONObject adsTypeObject = null;
        localAdsTypeData = DSAdsParams.DSADSLocalAdsParams;
        if (localAdsTypeData == null || localAdsTypeData == "") {
            try {
                adsTypeObject = new JSONObject();
                // The default table maps types 1 to 11 to themselves for each of channels 1 to 5,
                // for example {"1":{"1":1,...,"11":11},...}.
                for (int j = 1; j <= 5; j++) {
                    JSONObject obj = new JSONObject();
                    for (int z = 1; z <= 11; z++) {
                        obj.put(String.valueOf(z), z);
                    }
                    adsTypeObject.put(String.valueOf(j), obj);

                }
                localAdsTypeData = adsTypeObject.toString();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        if (adsChannelAdsType == -1 && destinationType == -1) {

        } else {
            try {
                adsTypeObject = new JSONObject(localAdsTypeData);
                // A channel that is not in the table throws JSONException, so nothing changes, but
                // the table is still saved.
                String channelTypes = adsTypeObject.getString(String.valueOf(adsChannel));
                JSONObject obj = new JSONObject(channelTypes);
                obj.put(String.valueOf(adsChannelAdsType), destinationType);
                adsTypeObject.put(String.valueOf(adsChannel), obj);
                localAdsTypeData = adsTypeObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        saveLocalAdsTypeData(AppActivity, localAdsTypeData);
    }

    /**
     * Returns the cached table if there is one. Otherwise it reads adsType.txt under <external
     * storage>/<package>/ with readUTF and caches the result. A missing file or a read error
     * returns an empty string.
     */
    public String getLocalAdsTypeData(Activity activity) {

        String adsTypeData = "";
        try {
            if (DSAdsParams.DSADSLocalAdsParams != "") {
                localAdsTypeData = DSAdsParams.DSADSLocalAdsParams;
                return DSAdsParams.DSADSLocalAdsParams;
            } else {
                Activity currentActivity = activity;
                // With a null activity and a null context, the package lookup throws
                // NullPointerException, which the outer catch turns into an empty result.
                if (activity == null) {
                    if (context != null) {
                        currentActivity = (Activity) context;
                    }
                } else if (activity != null) {
                    currentActivity = activity;
                }
                String packageName = currentActivity.getPackageName();
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                File dirFile = new File(path + "/" + packageName + "/" + "adsType.txt");
                if (dirFile.exists()) {
                    try {
                        fis = new FileInputStream(dirFile);
                        dis = new DataInputStream(fis);
                        try {
                            adsTypeData = dis.readUTF();
                            DSAdsParams.DSADSLocalAdsParams = adsTypeData;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fis != null) {
                                fis.close();
                            }
                            if (dis != null) {
                                dis.close();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adsTypeData;
    }

    /**
     * Updates the cache first, so the in-memory table changes even if writing the file fails.
     */
    public void saveLocalAdsTypeData(Activity activity, String result) {
        DSAdsParams.DSADSLocalAdsParams = result;
        try {
            String packagename = context.getPackageName();
            if (Environment.getExternalStorageState() != null) {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                File dirFile = new File(path + "/" + packagename);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                String adsPath = path + "/" + packagename + "/" + "adsType.txt";
                File pathFile = new File(adsPath);
                if (!pathFile.exists()) {
                    try {
                        pathFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // Opening the stream truncates the file before the JSON is checked. Invalid
                    // JSON therefore leaves an empty file, which the next read turns into an empty
                    // result.
                    fos = new FileOutputStream(pathFile);
                    dos = new DataOutputStream(fos);
                    JSONObject showParams = new JSONObject(result);
                    localAdsTypeData = showParams.toString();
                    // writeUTF throws UTFDataFormatException, an IOException, when the encoded
                    // text exceeds 65535 bytes, and that IOException is caught below.
                    dos.writeUTF(showParams.toString());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {

                    e.printStackTrace();
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * For the host Activity to call from its own onResume. It sets the TDGAAccount account to the
     * TalkingDataGA device id and resumes TeaAgent.
     */
    public void onDSResume() {
        Log.d(TAG, "onResume: dddddddd");
        TDGAAccount.setAccount(TalkingDataGA.getDeviceId(context));
        TeaAgent.onResume(context);
    }

    /**
     * Must be paired with onDSResume so TeaAgent can track sessions.
     */
    public void onDSPause() {
        Log.d(TAG, "onPause: dddddddd");
        TeaAgent.onPause(context);
    }

    /**
     * This lifecycle hook and the three after it only log.
     */
    public void onDSStop() {
        Log.d(TAG, "onStop: ddddddd");

    }

    public void onDSDestroy() {
        Log.d(TAG, "onDSDestroy: ddddddd");
    }

    public void onDSRestart() {
        Log.d(TAG, "onDSRestart: ddddddd");
    }

    public void onDSStart() {
        Log.d(TAG, "onDSStart: ddddddd");
    }

    /**
     * Closes banners through the channel 1 implementation only, whatever the current channel is.
     */
    public void closeBannerAd() {
        DSAdsChuanShanJia.getInstance().closeBannerAds();
    }

    public void closeNativeBannerExpressAd() {
        DSAdsChuanShanJia.getInstance().CSJRemoveNativeBannerExpressAd();
    }


}
