/*
 * Checks the rules under the jobs one at a time: ad type remapping, slot numbering, status codes
 * for bad requests, install time points, the update's download, unzip and retry paths, reward
 * video timeouts and MainActivity's turning of statuses into game messages. Three tests call SDK
 * classes directly with no app started; the rest go through startAndEnterGame and the host as
 * JobsTest does.
 */
package com.garmevex.AdsSdk;

import android.app.Activity;
import android.app.Dialog;
import android.os.CountDownTimer;
import android.os.Message;

import com.ds.caizi.AppTestBase;
import com.garmevex.AdsSdk.Common.DSInstallTime;
import com.garmevex.AdsSdk.DSAdsChannel.DSRewardVideoActivity;
import com.garmevex.AdsSdk.params.DSAdsParams;
import com.garmevex.AdsSdk.update.DSGameUpdate;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubhost.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules that the jobs rest on, and their error paths. */
public class RulesTest extends AppTestBase {

    @Test
    public void stateOneRemapChangesTheTypeAndSlotsOfARequest() throws Exception {
        startAndEnterGame();
        // The state 0 entry maps type 4 to 3; the state 1 entry maps type 2 to 5 on slot
        // 945000055. A type 2 request then shows as type 5 there, while type 4 still reads as 4.
        DSAdsSDKLogic.getInstance().resetChangeAdsTypeParams("[{\"adsChannel\":1,\"srcType\":4,\"destType\":3,\"destAdsAppId\":\"5001121\",\"adsId\":[\"1\"],\"state\":0},"
                + "{\"adsChannel\":1,\"srcType\":2,\"destType\":5,\"destAdsAppId\":\"5001121\",\"adsId\":[\"945000055\"],\"state\":1}]");
        DSAdsSDKPlugin.getInstance().requestDSAds(main, 1, 2, -1, -1, -1, null);
        host.await(() -> event(18, 5, "945000055"), 20);
        assertEquals(4, DSAdsSDKLogic.getInstance().getCurrentAdsType(1, 4));
        // Even with the local params emptied and the current type reset by -1s, type 2 still reads
        // as 5.
        DSAdsParams.DSADSLocalAdsParams = "";
        DSAdsSDKLogic.getInstance().setCurrentAdsType(-1, -1, -1);
        assertEquals(5, DSAdsSDKLogic.getInstance().getCurrentAdsType(1, 2));
    }

    @Test
    public void slotsCountFromOneAndWrapRound() {
        // Channel 1 has two slots for type 4. Slots count from 1, so slot 2 gives "42", and 3 is
        // past the end and wraps to 1. getAdsInterstitialSlot(1, 1) has no entry here and gives
        // "".
        DSAdsParams.setDSADS_AllParams("{\"1\":{\"adsAppId\":\"5001121\",\"param\":{\"4\":{\"adsId\":[\"41\",\"42\"]}}}}");
        assertEquals("42", DSAdsParams.getAdsParamByKey(1, "adsId", 4, 2));
        assertEquals(2, DSAdsParams.getCurrSlotNum(1, 4, 2));
        assertEquals(1, DSAdsParams.getCurrSlotNum(1, 4, 3));
        assertEquals("", DSAdsParams.getAdsInterstitialSlot(1, 1));
    }

    @Test
    public void unsupportedTypeReports5AndMissingIdsReport2() throws Exception {
        startAndEnterGame();
        List<Integer> codes = new ArrayList<>();
        // Type 7 gets status 5; after the params become {}, type 4 gets 2. Both codes are in the
        // list with no tick, so the listener runs within requestDSAds.
        DSAdsSDKPlugin.getInstance().requestDSAds(main, 1, 7, -1, -1, -1, (code, channel, type, msg) -> codes.add(code));
        DSAdsParams.setDSADS_AllParams("{}");
        DSAdsSDKPlugin.getInstance().requestDSAds(main, 1, 4, -1, -1, -1, (code, channel, type, msg) -> codes.add(code));
        assertEquals(List.of(5, 2), codes);
    }

    @Test
    public void installPointsAreTheLowerEndOfTheirIntervalAndReportedOnce() throws Exception {
        DSInstallTime installTime = new DSInstallTime();
        installTime.mActivity = Robolectric.buildActivity(Activity.class).get();
        installTime.setInstallArrayNum();
        // Each time maps to the lower end of its interval, the upper end included. So 60 s gives
        // 30, 95 gives 60 and 7199 gives 3600, while 7261, beyond that, gives 1.
        assertEquals(30, installTime.getEventTime(60));
        assertEquals(60, installTime.getEventTime(95));
        assertEquals(3600, installTime.getEventTime(7199));
        assertEquals(1, installTime.getEventTime(7261));
        installTime.setInstallTimerJson();
        assertTrue(installTime.isUpLoadInstallJsonObject(30));
        // The mark is saved: a new instance loading the same activity's data sees 30 done and 60
        // still open. At 7300 s after install no upload task is left.
        installTime.setInstallJsonObject(30);
        DSInstallTime later = new DSInstallTime();
        later.mActivity = installTime.mActivity;
        later.setInstallTimerJson();
        assertFalse(later.isUpLoadInstallJsonObject(30));
        assertTrue(later.isUpLoadInstallJsonObject(60));
        installedSecondsAgo(7300);
        assertFalse(later.isUpLoadTask());
    }

    @Test
    public void emptyGameVersionEntersIgnoringTheVersionConfig() throws Exception {
        StubServer.gameVersion = "";
        startAndEnterGame();
        assertTrue(logged("EgretGame", "initialize http://s1.game.example/index.html?ignoreVersionConfig=true"));
    }

    @Test
    public void failedDownloadEntersWithoutRememberingTheVersion() throws Exception {
        // Version 9.9 starts a download that never reports success. The game is still entered, and
        // the version read back with default 1.0 shows that no 9.9 was stored.
        StubServer.gameVersion = "9.9";
        startAndEnterGame();
        assertTrue(host.loadingTexts.contains("资源加载中0%"));
        assertFalse(host.loadingTexts.contains("加载成功"));
        assertEquals("1.0", main.getSharedPreferences("ver", 0).getString("version", "1.0"));
    }

    @Test
    public void failedDownloadOrUnzipRetriesThenItsDialogLoadsAgain() throws Exception {
        // A directory at game.zip's path keeps the download from being written as a file, so the
        // first try fails. index.html made a directory later keeps unzip from writing it, so the
        // second try fails too. Only after both are removed does the game start and the version
        // get stored.
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "http/s1.game.example");
        File zip = new File(folder, "game.zip");
        File index = new File(folder, "index.html");
        zip.mkdirs();
        start();
        host.await(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing(), 20);
        assertNull(EgretNativeAndroid.current);
        zip.delete();
        index.mkdirs();
        Dialog first = ShadowAlertDialog.getLatestDialog();
        host.command("click");
        host.await(() -> ShadowAlertDialog.getLatestDialog() != first && ShadowAlertDialog.getLatestDialog().isShowing(), 20);
        assertNull(EgretNativeAndroid.current);
        assertFalse(host.loadingTexts.contains("加载成功"));
        index.delete();
        host.command("click");
        host.await(() -> EgretNativeAndroid.current != null, 20);
        assertEquals("1.0.1", main.getSharedPreferences("ver", 0).getString("version", ""));
    }

    @Test
    public void rewardVideoTimeoutAndLeavingWhileLoadingReport11OnceAndShowNothing() throws Exception {
        startAndEnterGame();
        DSRewardVideoActivity timedOut = Robolectric.buildActivity(DSRewardVideoActivity.class).create().get();
        // The timer is read by reflection and finished at once, as a timeout would be. The second
        // activity finishes before its timer starts. The test expects each path to log code 11
        // once and no video to show.
        shadowOf((CountDownTimer) field(DSRewardVideoActivity.class, "timer").get(timedOut)).invokeFinish();
        assertTrue(timedOut.isFinishing());
        DSRewardVideoActivity left = Robolectric.buildActivity(DSRewardVideoActivity.class).create().get();
        left.finish();
        assertFalse(shadowOf((CountDownTimer) field(DSRewardVideoActivity.class, "timer").get(left)).hasStarted());
        host.tick();
        assertEquals(2, logCount("DSAdsSDKLogic", "code : 11="));
        assertFalse(logged("DSADSRewardVieoActivity", "video showing"));
        assertNull(DSRewardVideoActivity.mttRewardVideoAd);
    }

    @Test
    public void unzipKeepsFoldersAndSkipsEntriesOutsideTheTarget() throws Exception {
        File folder = Files.createTempDirectory("game").toFile();
        File zip = new File(folder, "game.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"res/word.json", "../outside.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        new DSGameUpdate().unZipFile(zip.getPath(), folder.getPath() + "/out");
        assertEquals("res/word.json", new String(Files.readAllBytes(new File(folder, "out/res/word.json").toPath())));
        assertFalse(new File(folder, "outside.txt").exists());
    }

    @Test
    public void mainActivityTurnsStatusCodesIntoGameMessages() throws Exception {
        startAndEnterGame();
        // Status 202 gives the alert 游戏初始化失败. Status 18 then 26 on type 4 send the video's fail,
        // and status 26 on type 13 echoes the pending egretCreateAd argument.
        DSAdsSDKPlugin.getInstance().onDSAdsStatusListener(202, "游戏更新失败", 0, "", 0, "", 0);
        assertEquals("游戏初始化失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        EgretNativeAndroid.game("sendToNativeForVideo", "");
        DSAdsSDKPlugin.getInstance().onDSAdsStatusListener(18, "", 1, "5001121", 4, "945000004", 18);
        DSAdsSDKPlugin.getInstance().onDSAdsStatusListener(26, "", 1, "5001121", 4, "945000004", 26);
        EgretNativeAndroid.game("egretCreateAd", "egretCreateAdGameFinish");
        DSAdsSDKPlugin.getInstance().onDSAdsStatusListener(26, "", 1, "5001121", 13, "945000013", 26);
        assertEquals(List.of("sendToJSForVideo fail", "egretCreateAd egretCreateAdGameFinish"), EgretNativeAndroid.sentToGame);
    }

    @Test
    public void failedUploadReports4AndFailedHeartbeat3() throws Exception {
        startAndEnterGame();
        // With the stub server stopped, a status upload fails with code 4. The timer handler,
        // called directly with an empty Message, fails with code 3.
        StubServer.stop();
        DSAdsSDKLogic logic = DSAdsSDKLogic.getInstance();
        logic.sendAdsStatus(1, "5001121", 4, "945000004", 18);
        logic.new TimerHandler(logic).handleMessage(new Message());
        host.await(() -> logged("MainActivity", "code :4 ") && logged("MainActivity", "code :3 "), 20);
    }
}
