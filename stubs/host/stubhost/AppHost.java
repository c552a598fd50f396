// Stand-in for the app's host (Android itself, not rebuilt): it starts the app under Robolectric as the
// device would, with the stub server, and does the host's part and no more. It answers permission
// requests, presses dialog buttons, passes lifecycle and key events, starts the activities that the app
// starts, keeps the main looper and clock running, and lets the game's side call native interfaces.
// stubs/start runs it with one command a line on standard input; the tests drive it through its methods.
package stubhost;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ds.caizi.MainActivity;
import com.ds.caizi.R;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final String EOF = new String("eof");
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private static final Path SDCARD = Paths.get("target", "sdcard");

    /** Where the host reports what the app shows; null keeps it quiet. */
    public PrintStream out;
    /** The activities that run, the one on top last. */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Each text that loadingText showed, in order. */
    public final List<String> loadingTexts = new ArrayList<>();
    private final List<Dialog> shownDialogs = new ArrayList<>();
    private int shownToasts;
    private Intent permissionRequest;
    private long clock;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the stub server, then GameApplication (already made by Robolectric) and MainActivity. */
    public MainActivity start() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The Android ID is the same on every start here, whereas a device has its own value that
        // differs between devices.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e0c9a3b7d21f468");
        clock = System.currentTimeMillis();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        activities.add(main);
        TextView loadingText = main.create().get().findViewById(R.id.loadingText);
        showLoadingText(loadingText.getText());
        loadingText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            public void afterTextChanged(Editable text) {
                showLoadingText(text);
            }
        });
        main.start().postCreate(null).resume().visible();
        tick();
        return main.get();
    }

    public Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    /** Runs what is due on the main looper, its clock kept level with real time, and starts or ends activities. */
    public void tick() {
        long now = System.currentTimeMillis();
        // Looper time moves only when tick runs, in one jump of the real time passed; on a device,
        // delayed messages run when they are due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                permissionRequest = intent;
                continue;
            }
            // An intent with no component is dropped here instead of being resolved against
            // installed apps, as Android would resolve an implicit intent.
            if (intent.getComponent() == null) {
                continue;
            }
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // The activity below is only paused, whereas Android would also stop it once an
                // opaque activity covers it.
                activities.get(activities.size() - 1).pause();
                activities.add(Robolectric.buildActivity(type, intent).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while (!activities.isEmpty() && top().isFinishing()) {
            activities.remove(activities.size() - 1).pause().stop().destroy();
            if (!activities.isEmpty()) {
                activities.get(activities.size() - 1).resume();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        report();
    }

    /** Ticks until the condition holds; fails after the given seconds. */
    public void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            tick();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached in " + seconds + " s");
            }
            Thread.sleep(20);
        }
    }

    /** One line of the host's commands, as typed on standard input. */
    public void command(String line) {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "game":
                EgretNativeAndroid.game(words[1], words.length > 2 ? words[2] : "");
                break;
            case "grant":
            case "deny":
                answerPermissions(words[0].equals("grant"));
                break;
            case "click":
                click();
                break;
            case "pause":
                activities.get(activities.size() - 1).pause();
                break;
            case "resume":
                activities.get(activities.size() - 1).resume();
                break;
            case "back":
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            default:
                print("unknown command: " + line);
        }
        tick();
    }

    /** Answers the pending permission request as the device's permission screen would. */
    private void answerPermissions(boolean grant) {
        if (permissionRequest == null) {
            print("no permission request is pending");
            return;
        }
        Intent request = permissionRequest;
        permissionRequest = null;
        String[] names = request.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[names.length];
        // Every permission in the request gets the same answer, whereas the device's screen lets
        // the user grant some and deny others.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        Intent answer = new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results);
        // The result goes to the first activity, whereas Android delivers it to the activity that
        // made the request.
        shadowOf(activities.get(0).get()).receiveResult(request, Activity.RESULT_OK, answer);
    }

    /** Presses the positive button of the dialog that shows, or its only button. */
    private void click() {
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                if (button == null || button.getVisibility() != View.VISIBLE) {
                    button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                }
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    button.performClick();
                    return;
                }
            }
        }
        print("no dialog with a button shows");
    }

    private void showLoadingText(CharSequence text) {
        loadingTexts.add(text.toString());
        print("loadingText: " + text);
    }

    private void report() {
        if (out == null) {
            return;
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!shownDialogs.contains(dialog) && dialog instanceof AlertDialog) {
                shownDialogs.add(dialog);
                ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
                print("dialog: " + (TextUtils.isEmpty(shadow.getTitle()) ? "" : shadow.getTitle() + " / ") + shadow.getMessage());
            }
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; shownToasts < toasts.size(); shownToasts++) {
            try {
                Field text = ShadowToast.class.getDeclaredField("text");
                text.setAccessible(true);
                print("toast: " + text.get(Shadow.extract(toasts.get(shownToasts))));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void print(String line) {
        if (out != null) {
            out.println("[host] " + line);
        }
    }

    /** The start command: commands from standard input until quit; at its end, runs up to the game and stops. */
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        out = System.out;
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        // the device's shared storage lasts from one start to the next
        Files.createDirectories(SDCARD);
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toAbsolutePath());
        start();
        reader.start();
        long busyUntil = 0;
        long endAt = Long.MAX_VALUE;
        while (!activities.isEmpty() && System.currentTimeMillis() < endAt) {
            try {
                tick();
                if (System.currentTimeMillis() < busyUntil) {
                    Thread.sleep(20);
                    continue;
                }
                String line = lines.poll(20, TimeUnit.MILLISECONDS);
                if (line == EOF) {
                    endAt = System.currentTimeMillis() + 60000;
                }
                if (endAt != Long.MAX_VALUE && EgretNativeAndroid.current != null && EgretNativeAndroid.current.getRootFrameLayout() != null) {
                    break;
                }
                if (line == null || line == EOF || line.trim().isEmpty()) {
                    continue;
                }
                print("> " + line);
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("quit")) {
                    break;
                } else if (words[0].equals("wait")) {
                    busyUntil = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
                } else {
                    command(line);
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
        while (!activities.isEmpty()) {
            activities.remove(activities.size() - 1).pause().stop().destroy();
        }
    }
}
