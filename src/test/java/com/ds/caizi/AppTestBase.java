/*
 * Base for Robolectric tests that start the app through AppHost against StubServer. Before each
 * test it cancels the SDK's heartbeat timer, resets the SDK singletons and static params by
 * reflection, clears the stub server and the game bridge, and marks the first install as 3 hours
 * ago. After each test it waits for the game view and tears down every started activity. The
 * static helpers check what the game was sent, which events reached the server, and the log
 * output.
 */
package com.ds.caizi;

import com.garmevex.AdsSdk.Common.DSConfigPlugin;
import com.garmevex.AdsSdk.DSAdsChannel.DSAdsChuanShanJia;
import com.garmevex.AdsSdk.DSAdsSDKLogic;
import com.garmevex.AdsSdk.DSAdsSDKPlugin;
import com.garmevex.AdsSdk.params.DSAdsParams;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Timer;

import stubhost.AppHost;
import stubhost.StubServer;

/** Starts the app through the host with the stub server; the SDK's singletons are made anew for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final AppHost host = new AppHost();
    protected MainActivity main;

    @Before
    public void resetSingletons() throws Exception {
        // The previous test's timer is cancelled before the field is cleared; otherwise its thread
        // could keep firing into the next test.
        Timer heart = (Timer) field(DSAdsSDKLogic.class, "heartTimer").get(null);
        if (heart != null) {
            heart.cancel();
        }
        // These static fields are set to null so that the next getInstance or first use builds
        // them again.
        for (String name : new String[]{"dsAdsSDKLogic", "heartTimer", "timerHandler", "permissionDialog"}) {
            field(DSAdsSDKLogic.class, name).set(null, null);
        }
        // permissNum is restored to 1, not null, since it is a number the logic counts with.
        field(DSAdsSDKLogic.class, "permissNum").set(null, 1);
        field(DSAdsSDKPlugin.class, "dsAdsSDKPlugin").set(null, null);
        field(DSAdsChuanShanJia.class, "instance").set(null, null);
        DSAdsParams.DSADSLocalAdsParams = "";
        DSAdsParams.DSADS_ChangeTypeParams = "";
        DSAdsParams.DSADS_AllParams = "";
        // Both the current game bridge and the messages it recorded are cleared, so sentToGame
        // sees only this test.
        EgretNativeAndroid.current = null;
        EgretNativeAndroid.sentToGame.clear();
        // The stub server is stopped and its recorded events and settings cleared; start brings it
        // up again through the host.
        StubServer.stop();
        StubServer.events.clear();
        StubServer.gameVersion = null;
        StubServer.gameHostFails = false;
        // Writes the current time minus 10,800,000 ms as the first-install time. A test that needs
        // another age calls installedSecondsAgo again before starting.
        installedSecondsAgo(3 * 3600);
    }

    @After
    public void stopApp() throws Exception {
        if (!host.activities.isEmpty()) {
            // Teardown waits for the game's root layout first, so that destroy doesn't race the
            // startup that is still running.
            host.await(() -> EgretNativeAndroid.current != null && EgretNativeAndroid.current.getRootFrameLayout() != null, 20);
        }
        while (!host.activities.isEmpty()) {
            // Activities go through pause, stop and destroy, removed from the end of the list
            // first, i.e. newest first.
            host.activities.remove(host.activities.size() - 1).pause().stop().destroy();
        }
    }

    protected static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected static void installedSecondsAgo(long seconds) {
        // The same firstInstall.txt that the SDK reads through getSDCardFileContent, holding a
        // millisecond timestamp as decimal text.
        DSConfigPlugin.setSDCardFileContent(RuntimeEnvironment.getApplication(), "firstInstall.txt", String.valueOf(System.currentTimeMillis() - seconds * 1000));
    }

    protected void start() throws Exception {
        main = host.start();
    }

    /** Starts the app and waits until the game is entered and the ads server's answers are in. */
    protected void startAndEnterGame() throws Exception {
        start();
        // The slot check only passes once DSADS_AllParams, reset to "" before each test, holds the
        // server's answer with that full-screen video id for channel 1, slot 1.
        host.await(() -> EgretNativeAndroid.current != null && EgretNativeAndroid.current.getRootFrameLayout() != null
                && DSAdsParams.getAdsInterstitialSlot(1, 1).equals("945000033"), 20);
    }

    protected static boolean sentToGame(String message) {
        return EgretNativeAndroid.sentToGame.contains(message);
    }

    /** The ads server took an event with these ids. */
    protected static boolean event(int eventId, int adsType, String adsId) {
        // The list is locked while it is scanned, so appends made under the same lock can't change
        // it during iteration.
        synchronized (StubServer.events) {
            for (JSONObject event : StubServer.events) {
                // optInt gives 0 for a missing key, and a null adsId matches any id, so event(18,
                // 1, null) is true for any show event of a splash.
                if (event.optInt("eventId") == eventId && event.optInt("adsType") == adsType && (adsId == null || adsId.equals(event.optString("adsId")))) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static boolean logged(String tag, String text) {
        return logCount(tag, text) > 0;
    }

    /** How many log lines of the tag hold the text. */
    protected static long logCount(String tag, String text) {
        // Counts log entries of the tag whose message contains the text anywhere, so one entry
        // counts once even if the text appears in it twice.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
    }
}
