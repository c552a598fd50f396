// Stand-in for the Egret game runtime (not the real engine): it renders nothing, shows a placeholder
// naming the game it loaded, and plays the game's script side by hand: game(name, message) calls a
// registered native interface as the game would, and what native code sends the game is logged and kept.
package org.egret.egretnativeandroid;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {
    private static String TAG = "EgretGame";

    /** The runtime that the game runs in now. */
    public static EgretNativeAndroid current;
    /** Every message native code sent to the game, as "name message". */
    public static final List<String> sentToGame = new ArrayList<>();

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public String preloadPath;
    }

    public final Config config = new Config();
    private final Activity activity;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    private FrameLayout rootLayout;
    public boolean paused;

    public EgretNativeAndroid(Activity activity) {
        this.activity = activity;
        current = this;
    }

    public boolean checkGlEsVersion() {
        return true;
    }

    public boolean initialize(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return false;
        }
        rootLayout = new FrameLayout(activity);
        TextView game = new TextView(activity);
        game.setBackgroundColor(Color.rgb(255, 236, 179));
        game.setTextColor(Color.BLACK);
        game.setText("游戏 " + url);
        rootLayout.addView(game);
        Log.i(TAG, "initialize " + url + " preload " + config.preloadPath);
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface listener) {
        interfaces.put(name, listener);
    }

    public void callExternalInterface(String name, String message) {
        Log.i(TAG, "to game: " + name + " " + message);
        sentToGame.add(name + " " + message);
    }

    /** The game's script calls the native interface of that name; false when none is registered. */
    public static boolean game(String name, String message) {
        INativePlayer.INativeInterface listener = current == null ? null : current.interfaces.get(name);
        Log.i(TAG, "from game: " + name + " " + message + (listener == null ? " (no handler)" : ""));
        if (listener != null) {
            listener.callback(message);
        }
        return listener != null;
    }

    public void pause() {
        paused = true;
        Log.i(TAG, "pause");
    }

    public void resume() {
        paused = false;
        Log.i(TAG, "resume");
    }

    public void exitGame() {
        Log.i(TAG, "exitGame");
    }
}
