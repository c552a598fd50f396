/*
 * Runs each job as a user would, going through the host. A test calls start or startAndEnterGame
 * and feeds commands such as grant, click or game messages. It then asserts on, or waits with
 * host.await for, loading texts, shown dialogs and toasts, log lines, status events,
 * EgretNativeAndroid.sentToGame and the SDK's static params. An assert right after a command
 * expects its effect to be finished already. Work that happens later is checked through await,
 * which ticks until its condition holds.
 */
package com.ds.caizi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmevex.AdsSdk.Common.DSConfigPlugin;
import com.garmevex.AdsSdk.DSAdsSDKLogic;
import com.garmevex.AdsSdk.DSAdsSDKPlugin;
import com.garmevex.AdsSdk.params.DSAdsParams;
import com.tendcloud.tenddata.TalkingDataGA;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import stubhost.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test a job of ../shared/JOBS.md, run as a user runs it: MainActivity through the host. */
public class JobsTest extends AppTestBase {

    /**
     * Matches any AlertDialog in Robolectric's record of shown dialogs by its title and message as
     * strings. That record can hold dialogs already dismissed, so callers that need the one on
     * screen add their own isShowing check, as the version-check test does.
     */
    private static boolean dialogShown(String title, String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) dialog).getTitle()).equals(title)
                    && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startShowsTheLoadingTextAndAsksForPermissions() throws Exception {
        start();
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
        // The first text is the layout's own, which the host records before MainActivity resumes.
        assertEquals("游戏资源加载中", host.loadingTexts.get(0));
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)));
        assertEquals("ddd", DSAdsParams.DSAppKey);
    }

    @Test
    public void grantedSdkSignsInTakesTheAdChannelAndInitialisesCsj() throws Exception {
        start();
        // grant allows every permission of the pending request; await then ticks until
        // MainActivity logs status code 1.
        host.command("grant");
        host.await(() -> logged("MainActivity", "code :1 msg :CSJ init success"), 20);
        assertTrue(dialogShown("", "初始化中…"));
        assertEquals(1, DSAdsParams.DSADSCurrentAdsChannel);
        assertEquals("5001121", DSAdsParams.getAdsParamByKey(1, "adsAppId", 0, 0));
        assertEquals("CAIZITDAPPID", TalkingDataGA.appId);
        assertTrue(logged("AppLog", "init caizi caizi aid 200001"));
    }

    @Test
    public void deniedPermissionShowsTheTipsAndAsksAgain() throws Exception {
        start();
        // Kept so that, after deny, a different request object proves the app asked again.
        ShadowActivity.PermissionsRequest first = shadowOf(main).getLastRequestedPermission();
        host.command("deny");
        assertTrue(dialogShown("提示", "请开启存储和电话权限，以便正常进行游戏"));
        assertNotSame(first, shadowOf(main).getLastRequestedPermission());
        // No grant follows: the click on the tips dialog alone leads to filled SDK params.
        host.command("click");
        host.await(() -> !DSAdsParams.DSADS_AllParams.isEmpty(), 20);
    }

    @Test
    public void refusedStartReportsStatus2() throws Exception {
        StubServer.start();
        // With another key held for 10001, sign-in is refused: status 2 is logged and the params
        // stay an empty string.
        StubServer.appKeys.put("10001", "another key");
        start();
        host.await(() -> logged("MainActivity", "code :2 msg :初始化失败"), 20);
        assertEquals("", DSAdsParams.DSADS_AllParams);
    }

    @Test
    public void newGameVersionIsDownloadedUnzippedRememberedAndEntered() throws Exception {
        startAndEnterGame();
        assertTrue(host.loadingTexts.containsAll(Arrays.asList("资源加载中0%", "资源加载中100%", "正在解压", "加载成功")));
        assertTrue(new File(main.getFilesDir(), "http/s1.game.example/index.html").isFile());
        assertEquals("1.0.1", main.getSharedPreferences("ver", 0).getString("version", ""));
        assertTrue(EgretNativeAndroid.game("sendPreVDInit", ""));
    }

    @Test
    public void sameGameVersionEntersAtOnce() throws Exception {
        // Storing 1.0.1, the version the server offers in the test above, makes the check find
        // nothing new, so no download text follows.
        RuntimeEnvironment.getApplication().getSharedPreferences("ver", 0).edit().putString("version", "1.0.1").commit();
        startAndEnterGame();
        assertEquals(Arrays.asList("游戏资源加载中"), host.loadingTexts);
    }

    @Test
    public void failedVersionCheckRetriesOnceThenItsDialogChecksAgain() throws Exception {
        StubServer.start();
        // Proxy port 1 makes the version check fail to connect. The port is restored once the
        // dialog shows, and gameHostFails then makes the game host fail, so the first click brings
        // a new dialog and only the second click enters the game.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        start();
        host.await(() -> dialogShown("网络异常", "请确认连接网络后重试") && ShadowDialog.getLatestDialog().isShowing(), 20);
        System.setProperty("http.proxyPort", port);
        StubServer.gameHostFails = true;
        Dialog first = ShadowDialog.getLatestDialog();
        host.command("click");
        host.await(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing(), 20);
        StubServer.gameHostFails = false;
        host.command("click");
        host.await(() -> EgretNativeAndroid.current != null, 20);
        // Waits until no thread is inside alertNetworkError, so no retry runs on into the next
        // test.
        host.await(() -> Thread.getAllStackTraces().values().stream().noneMatch(trace -> Arrays.toString(trace).contains("alertNetworkError")), 20);
    }

    @Test
    public void gameAsksNativeForSdkIdVersionAndPreVideoInit() throws Exception {
        startAndEnterGame();
        host.command("game sdk");
        host.command("game reqAppVersion");
        host.command("game sendPreVDInit");
        // The first reply joins the host's Android ID, 5e0c9a3b7d21f468, with 10001; revPreVDInit
        // carries an empty argument.
        assertEquals(Arrays.asList("sdk_ok 5e0c9a3b7d21f46810001", "appVersionResp 1.0.1", "revPreVDInit "), EgretNativeAndroid.sentToGame);
    }

    @Test
    public void rewardVideoClosesWithOk() throws Exception {
        startAndEnterGame();
        host.command("game sendToNativeForVideo");
        host.await(() -> sentToGame("sendToJSForVideo ok") && event(15, 4, "945000004"), 20);
        assertEquals(1, host.activities.size());
    }

    @Test
    public void rewardSlotThatFailsFallsBackToTheFullScreenVideo() throws Exception {
        startAndEnterGame();
        // With this slot type 4 fails: status 11, a toast starting "11:" and exactly one code 11
        // log line are expected. Type 3 then plays on slot 945000033, and the game still gets ok.
        DSAdsParams.DSADS_AllParams = DSAdsParams.DSADS_AllParams.replace("945000004", "unknown-slot");
        host.command("game sendToNativeForVideo");
        host.await(() -> sentToGame("sendToJSForVideo ok") && event(15, 3, "945000033"), 20);
        assertTrue(event(11, 4, "unknown-slot"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("11:"));
        assertEquals(1, logCount("DSAdsSDKLogic", "code : 11="));
    }

    @Test
    public void interstitialMessageComesBackWhenTheAdCloses() throws Exception {
        startAndEnterGame();
        host.command("game egretCreateAd egretCreateAdGameSuccess");
        host.command("game egretCreateAd somethingElse");
        host.await(() -> sentToGame("egretCreateAd egretCreateAdGameSuccess") && event(15, 13, "945000013"), 20);
        // The second call, with another argument, sends nothing back to the game.
        assertEquals(Arrays.asList("egretCreateAd egretCreateAdGameSuccess"), EgretNativeAndroid.sentToGame);
    }

    @Test
    public void preloadedInterstitialShowsWithoutANewLoad() throws Exception {
        startAndEnterGame();
        DSAdsSDKLogic.getInstance().ProLoadNativeIntersitialExpressAd(main, null);
        host.await(() -> event(10, 13, null), 20);
        host.command("game egretCreateAd egretCreateAdGameBack");
        host.await(() -> sentToGame("egretCreateAd egretCreateAdGameBack") && event(15, 13, null), 20);
        assertEquals(1, logCount("DSAdsChuanShanJia", "code : 31"));
    }

    @Test
    public void networkErrorFromTheGameShowsADialogWhoseButtonAnswers() throws Exception {
        startAndEnterGame();
        host.command("game NetworkErrorSend");
        assertTrue(dialogShown("网络异常", "请确认连接网络后重试"));
        host.command("click");
        assertEquals(Arrays.asList("NetworkErrorRec "), EgretNativeAndroid.sentToGame);
    }

    @Test
    public void splashShowsFromTheDayAfterTheFirstInstall() throws Exception {
        // 25 × 3600 = 90000 s, just over one day since install, so the splash (type 1, slot
        // 887000001) comes from start alone.
        installedSecondsAgo(25 * 3600);
        start();
        host.await(() -> event(18, 1, "887000001"), 20);
    }

    /**
     * Counts only direct children of the content view that are TextViews reading 广告, a space and
     * the slot id.
     */
    private int adViews(String adsId) {
        int count = 0;
        ViewGroup content = main.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            count += child instanceof TextView && ((TextView) child).getText().toString().equals("广告 " + adsId) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void bannersShowAtTheBottomUntilClosed() throws Exception {
        startAndEnterGame();
        DSAdsSDKPlugin.getInstance().requestDSAds(main, 1, 2, -1, -1, -1, null);
        DSAdsSDKPlugin.getInstance().requestDSAds(main, 1, 5, -1, -1, -1, null);
        host.await(() -> adViews("945000002") == 1 && adViews("945000005") == 1, 20);
        // No tick runs between close and count, so each close has to remove its view at once.
        DSAdsSDKLogic.getInstance().closeBannerAd();
        assertEquals(0, adViews("945000002"));
        DSAdsSDKLogic.getInstance().closeNativeBannerExpressAd();
        assertEquals(0, adViews("945000005"));
    }

    @Test
    public void heartbeatRemapIsKeptInAdsTypeFile() throws Exception {
        startAndEnterGame();
        assertEquals("945000033", DSAdsParams.getAdsInterstitialSlot(1, 1));
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "com.ds.caizi/adsType.txt").length() > 0);
    }

    @Test
    public void statusesGoToTheServerAndAnalytics() throws Exception {
        startAndEnterGame();
        host.command("game egretCreateAd egretCreateAdGameAdd");
        host.await(() -> event(15, 13, "945000013"), 20);
        for (String event : new String[]{"Request", "Show", "Close"}) {
            assertTrue(logged("TalkingData", "event CSJ_NativeInterstitialExpress_" + event));
            assertTrue(logged("AppLog", "event NativeInterstitialExpress_" + event));
        }
    }

    @Test
    public void installTimePointIsReportedOnce() throws Exception {
        // 35 s lies in the interval whose lower end is 30 (RulesTest maps 60 to 30), so point 30
        // is reported and marked false in installTime.txt.
        installedSecondsAgo(35);
        start();
        host.await(() -> event(900030, 0, "-1"), 20);
        assertTrue(DSConfigPlugin.getSDCardFileContent(main, "installTime.txt").contains("\"30\":\"false\""));
        assertTrue(logged("TalkingData", "event intsalltask_30"));
    }

    @Test
    public void lifecycleReachesTheSdkAndTheRuntimeAndBackExits() throws Exception {
        startAndEnterGame();
        host.command("pause");
        assertTrue(EgretNativeAndroid.current.paused);
        assertTrue(logged("AppLog", "session end"));
        host.command("resume");
        assertFalse(EgretNativeAndroid.current.paused);
        // Sends key down, then key up. Afterwards the game logs exitGame and no activity remains.
        host.command("back");
        assertTrue(logged("EgretGame", "exitGame"));
        assertTrue(host.activities.isEmpty());
    }
}
