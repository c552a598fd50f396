/*
 * Reports how long the app has been installed, once per checkpoint, during roughly the first two
 * hours of the install day. StartInstallEvent fills the checkpoint table and loads or creates the
 * pending flags kept in installTime.txt. It then starts a 20-second timer, but only if the install
 * timestamp in firstInstall.txt falls today and is under 7260 s old. Each tick re-checks that
 * window and maps the elapsed seconds to a checkpoint. If that checkpoint's flag is still "true",
 * the tick sends the event to the SDK logic and three analytics libraries, then flips and saves
 * the flag so a restart does not repeat it.
 */
package com.garmevex.AdsSdk.Common;

import android.app.Activity;
import android.util.Log;

import com.garmevex.AdsSdk.DSAdsSDKLogic;
import com.ss.android.common.lib.AppLogNewUtils;
import com.tendcloud.tenddata.TalkingDataGA;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DSInstallTime {

    /**
     * Checkpoints in seconds, in ascending order; getEventTime relies on that order to find the
     * interval an elapsed time falls in, and the array length fixes how many flags go into
     * installTime.txt.
     */
    public int[] installArray = new int[37];

    /**
     * Maps each checkpoint, as a decimal string such as "120", to "true" while its event is still
     * due and "false" once sent; installTime.txt holds the same JSON text.
     */
    public JSONObject installJsonObject;
    public String installJsonStr;
    /**
     * Created by createTimer and cancelled from inside its own task once isUpLoadTask returns
     * false.
     */
    public Timer installTimer;
    /**
     * Context for file access and the Umeng call; only StartInstallEvent sets it, so the other
     * methods depend on that call having run.
     */
    public Activity mActivity;

    /**
     *  安装时长上报时间点（秒）：1、30、60、120 ... 1800，之后 2400、3000、3600、7200、7260
     */
    public int[] setInstallArrayNum() {
        installArray[0] = 1;
        installArray[1] = 30;
        int i = 2;
        int index = 1;
        // Fills slots 2 to 31 with whole minutes: index runs from 1 to 30, so slot 2 holds 60 and
        // slot 31 holds 1800.
        while (i <= 31) {
            installArray[i] = index * 1 * 60;
            index++;
            i++;

        }

        installArray[32] = 40*60;
        installArray[33] = 50*60;

        installArray[34] = 60 * 60;
        installArray[35] = 60 * 60 * 2;
        installArray[36] = (60 * 60 * 2) + 60;

        return installArray;
    }

    /**
     * 添加 安装时长统计
     */
    public void setInstallTimerJson() {
        try {
            String firstInstallFileName = "installTime.txt";
            installJsonStr = DSConfigPlugin.getInstance().getSDCardFileContent(mActivity, firstInstallFileName);
            // A missing or empty file is treated as the first run, so every checkpoint starts as
            // pending and the new JSON is saved at once.
            if (installJsonStr == null || installJsonStr=="") {
                installJsonObject = new JSONObject();
                // Needs setInstallArrayNum to have run first; on an unfilled array every key would
                // be "0".
                for (int i = 0; i < installArray.length; i++) {
                    int time = installArray[i];
                    installJsonObject.put(String.valueOf(time), "true");
                }
                installJsonStr = installJsonObject.toString();
                DSConfigPlugin.getInstance().setSDCardFileContent(mActivity, firstInstallFileName, installJsonStr);
            } else {
                installJsonObject = new JSONObject(installJsonStr);
            }

        } catch (Exception e) {
            // After a file or JSON error installJsonObject can stay null, which makes
            // isUpLoadInstallJsonObject return false and setInstallJsonObject do nothing, so no
            // checkpoint is reported.
            e.printStackTrace();
        }
    }

    //查看 当前 对应时间 是否还未上报
    public boolean isUpLoadInstallJsonObject(int time) {
        try {
            if (installJsonObject != null) {
                // A checkpoint missing from the JSON makes getString throw; the catch turns that
                // into false, the same result as an already-sent checkpoint.
                String isTrueUpload = installJsonObject.getString(String.valueOf(time));
                if (isTrueUpload == "true" || isTrueUpload.equals("true")) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //设置每个键值对的元素，上报完设置为 false
    public void setInstallJsonObject(int time) {
        try {
            if (installJsonObject != null) {
                // The whole JSON is rewritten to the file on every flip, so the sent state
                // survives an app restart.
                installJsonObject.put(String.valueOf(time), "false");
                installJsonStr = installJsonObject.toString();
                DSConfigPlugin.getInstance().setSDCardFileContent(mActivity, "installTime.txt", installJsonStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *  启动拉活任务
     */
    public void StartInstallEvent(Activity mActivity){

        this.mActivity = mActivity;
        //初始化安装时长
        setInstallArrayNum();
        //初始化上报标志数据
        setInstallTimerJson();
        //开始判断上报
        if(isUpLoadTask()){
            createTimer();
        }
    }

    /**
     * 判断首次安装是否在今天，且安装时长未超过 2 小时 1 分钟
     * 出错时默认返回 true
     */
    public boolean isUpLoadTask(){
        try {
            String firstInstallFileName = "firstInstall.txt";
            String firstInstallDate = DSConfigPlugin.getSDCardFileContent(mActivity,firstInstallFileName);
            long currTime = System.currentTimeMillis();
            long installTime;
            long diffTime = 1;

            Log.e("DSADS","=========firstInstallDate" +firstInstallDate);

            // With no stored timestamp, the current time is saved as the install time and diffTime
            // keeps its starting value of 1 s.
            if(firstInstallDate=="")
            {
                //存SD卡内
                DSConfigPlugin.getInstance().setSDCardFileContent(mActivity,firstInstallFileName,currTime + "");
                installTime = System.currentTimeMillis();
            }else
            {
                installTime = Long.parseLong(firstInstallDate);
                // Elapsed whole seconds; for example, a stored 1000000 ms and a current time of
                // 1130000 ms give 130.
                diffTime = (currTime - installTime) / 1000;
            }
            Log.e("DSADS", "======diffTime : " + diffTime);
            // The install time is formatted and then reparsed, so only its calendar date is
            // compared with today's; an install late yesterday stops the reports after midnight
            // even when under 7260 s.
            boolean isToday = IsToday(getTime(installTime));
            Log.e("DSADS", "======isToday : " + isToday);
            return (isToday && (diffTime < (60 * 60 * 2) + 60));
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        // Reached only after an exception, such as a stored timestamp that is not a number, and
        // then the reports keep running.
        return true;
    }

    //上报任务
    public void upLoadTask() {
        try {
            String firstInstallFileName = "firstInstall.txt";
            String firstInstallDate = DSConfigPlugin.getSDCardFileContent(mActivity, firstInstallFileName);
            long diffTime = 1;

            long currTime = System.currentTimeMillis();

            if (firstInstallDate == "") {
                //存SD卡内
                DSConfigPlugin.getInstance().setSDCardFileContent(mActivity, firstInstallFileName, currTime + "");
            } else {
                long diffCurrTime = Long.parseLong(firstInstallDate);
                diffTime = (currTime - diffCurrTime) / 1000;
            }
            Log.e("DSADS", "====upLoadTask=====diffTime : " + diffTime);

            // For example, 130 s falls in (120, 180] and maps to checkpoint 120, which gives the
            // event id intsalltask_120 and eid 900120.
            int intervalTime = getEventTime((int) diffTime);
            //时间判断
            boolean isUpLoadCurrTime = isUpLoadInstallJsonObject(intervalTime);
            Log.e("DSADS", "============isUpLoadCurrTime " + isUpLoadCurrTime);

            // Each checkpoint is sent once: after the first send its flag is false, so later 20 s
            // ticks inside the same interval stop here.
            if (!isUpLoadCurrTime) {
                return;
            }
            //上报
            String eventId = "intsalltask_" + intervalTime;

            Log.e("DSADS", "====上报=====eventId : " + eventId);

            int eid = intervalTime + 900000;
            Log.e("DSADS", "=====上报 === eid:" + eid);
            DSAdsSDKLogic.getInstance().sendAdsStatus(0, "-1", 0, "-1", eid);

            //上报
            TalkingDataGA.onEvent(eventId);
            MobclickAgent.onEvent(mActivity, eventId);

            // Has its own try so that an AppLog failure still lets the flag be cleared below.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(eventId, eventId);
                AppLogNewUtils.onEventV3("InstallTask", jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }

            //设置当前键值对为false
            setInstallJsonObject(intervalTime);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * 定时 任务
     */
    public void createTimer() {
        installTimer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    Log.e("DSADS","=======timer task");
                    //先判断是否需要上传
                    if (isUpLoadTask()) {
                        upLoadTask();
                    } else {
                        installTimer.cancel();
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        // The first check runs immediately, then every 20000 ms on the Timer's own thread.
        installTimer.schedule(timerTask, 0, 20000);//每间隔一段时间 扫描

    }

    /**
     * Returns the lower end of the interval (a[i-1], a[i]] that holds diffTime; for example, 45
     * gives 30 and 7230 gives 7200. The last entry, 7260, only serves as an upper bound and is
     * never returned. Times of 1 s or less, and times over 7260, fall through to 1.
     */
    public int getEventTime(int diffTime) {
        Log.e("DSADS ", "======diffTime " + diffTime);
        //第几分钟，秒
        for (int i = 1; i < installArray.length; i++) {
            if ((diffTime <= installArray[i])&&(diffTime>installArray[i - 1])) {
                return installArray[i - 1];
            }
        }
        //默认返回1秒
        return 1;
    }


    /**
     * 时间格式转换，根据 毫秒获得对应的日期
     * 时间转换yyyy-MM-dd HH:mm:ss
     *
     * @param ms 时间戳
     */
    private String getTime(long ms) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(new Date(ms));
    }

    /**
     * 判断是否同一天
     *
     * @param day yyyy-MM-dd HH:mm:ss
     * @throws ParseException
     */
    public boolean IsToday(String day) throws ParseException {
        Calendar pre = Calendar.getInstance();
        Date predate = new Date(System.currentTimeMillis());
        pre.setTime(predate);

        Calendar cal = Calendar.getInstance();
        // Parsing with the yyyy-MM-dd pattern reads only the leading date of the formatted string
        // and drops the time of day.
        Date date = getDateFormat().parse(day);
        cal.setTime(date);
        // The same year and the same day of year mean the same calendar day in the default time
        // zone.
        if (cal.get(Calendar.YEAR) == (pre.get(Calendar.YEAR))) {
            int diffDay = cal.get(Calendar.DAY_OF_YEAR) - pre.get(Calendar.DAY_OF_YEAR);
            if (diffDay == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 同一线程内多次调用返回同一个对象
     */
    public SimpleDateFormat getDateFormat() {
        // Each thread gets its own SimpleDateFormat; IsToday runs both on the caller of
        // StartInstallEvent and on the Timer thread.
        if (null == DateLocal.get()) {
            DateLocal.set(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA));
        }
        return DateLocal.get();
    }

    private ThreadLocal<SimpleDateFormat> DateLocal = new ThreadLocal<>();
}
