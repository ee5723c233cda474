// The phone's part of the start run (README), also used by the tests; not part of the app.
package com.sytavik.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.sytavik.sytavik_ping.Externe_APPs_Konstanten;
import com.sytavik.sytavik_ping.MainActivity;
import com.sytavik.sytavik_ping.R;
import com.sytavik.sytavik_ping.ServiceFramework;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * The phone's part of a start run, not an app of this project: Robolectric plays Android, and this
 * class does what Android would do beside it. It opens MainActivity as the launcher does, delivers
 * the intents that the app starts (services to one ServiceFramework, activities to MainActivity or
 * the watchdog app), serves the binds to the sytaVik and watchdog stand-ins, runs the loopers in
 * simulated time, fires the timed events and prints what a user would see.
 * Start: mvn -q test-compile exec:exec@start -Dphone="set=5,127.0.0.1, seconds=30 at=25:105" (README).
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    static final ComponentName SYTAVIK = new ComponentName("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps");
    public static final ComponentName WATCHDOG = new ComponentName("com.sytavik.sytavik_watchdog", "com.sytavik.sytavik_watchdog.Service_WatchDog");
    static final ComponentName WATCHDOG_APP = new ComponentName("com.sytavik.sytavik_watchdog", "com.sytavik.sytavik_watchdog.MainActivity");

    public final List<String> lines = new ArrayList<>();
    public Application app;
    SytaVikStandIn sytaVik;
    WatchDogStandIn watchDog;
    public ServiceController<ServiceFramework> service;
    ActivityController<MainActivity> activity;
    private long start;
    private int startId;
    private int toasts;
    private int unbinds;
    private String notification = "";
    private String activityText = "";

    /** The start run: options from the system property "phone", see the README. */
    @Test
    public void run() {
        final List<String[]> sets = new ArrayList<>();
        final TreeMap<Integer, List<String>> events = new TreeMap<>();
        boolean installed = true;
        int seconds = 60;
        for (String option : System.getProperty("phone", "").trim().split("\\s+")) {
            if (option.startsWith("set=")) {
                sets.add(option.substring(4).split(",", -1));
            } else if (option.startsWith("seconds=")) {
                seconds = Integer.parseInt(option.substring(8));
            } else if (option.startsWith("at=")) {
                final String[] at = option.substring(3).split(":", 2);
                events.computeIfAbsent(Integer.parseInt(at[0]), s -> new ArrayList<>()).add(at[1]);
            } else if (option.equals("nosytavik")) {
                installed = false;
            } else if (!option.isEmpty()) {
                throw new IllegalArgumentException("unknown option " + option);
            }
        }
        prepare(installed, sets.toArray(new String[0][]));
        for (String event : events.getOrDefault(0, List.of())) {
            event(event);
        }
        launch();
        for (int second = 1; second <= seconds && service != null; second++) {
            runFor(second - (SystemClock.uptimeMillis() - start) / 1000.0);
            for (String event : events.getOrDefault(second, List.of())) {
                event(event);
            }
        }
        say("run ends");
    }

    /** Makes the host apps known (sytaVik with these parameter sets) and registers the media store. */
    public void prepare(boolean sytaVikInstalled, String[]... sets) {
        app = RuntimeEnvironment.getApplication();
        start = SystemClock.uptimeMillis();
        ShadowToast.reset();
        unbinds = shadowOf(app).getUnboundServiceConnections().size();
        sytaVik = new SytaVikStandIn(this, Arrays.asList(sets));
        watchDog = new WatchDogStandIn(this);
        if (sytaVikInstalled) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(SYTAVIK), SYTAVIK, sytaVik.messenger.getBinder());
        } else {
            shadowOf(app).declareComponentUnbindable(SYTAVIK);
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(WATCHDOG), WATCHDOG, watchDog.messenger.getBinder());
        final PackageManager packageManager = app.getPackageManager();
        shadowOf(packageManager).addActivityIfNotPresent(WATCHDOG_APP);
        final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packageManager).addIntentFilterForActivity(WATCHDOG_APP, launcher);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    /** Opens MainActivity from the launcher. */
    public void launch() {
        say("launcher opens MainActivity");
        startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class));
        deliver();
    }

    /** stopforeground, StopService, unbind, timeout, copy, poll, timerstart, or a sytaVik command. */
    public void event(String event) {
        say("event %s", event);
        switch (event) {
            case "stopforeground":
                startService(new Intent(app, ServiceFramework.class).setAction(Externe_APPs_Konstanten.ACTION.STOPFOREGROUND_ACTION));
                break;
            case "StopService":
                startService(new Intent(app, ServiceFramework.class).setAction(Externe_APPs_Konstanten.ACTION.STOP_Service));
                break;
            case "unbind":
                // sytaVik, the last client, unbinds: Android calls onUnbind
                service.get().onUnbind(new Intent().setClassName(app, ServiceFramework.class.getName()));
                break;
            case "timeout":
                service.get().onTimeout(startId, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                break;
            case "copy":
                for (Notification.Action action : notification().actions) {
                    try {
                        action.actionIntent.send();
                    } catch (Exception e) {
                        say("copy action failed: %s", e);
                    }
                }
                deliver();
                final File[] files = new File(MediaStoreStandIn.folder(app), "Documents/_sytaVik/Logger").listFiles();
                for (File file : files == null ? new File[0] : files) {
                    say("Documents/_sytaVik/Logger/%s %d bytes", file.getName(), file.length());
                }
                break;
            case "poll":
                watchDog.send(1004);
                break;
            case "timerstart":
                watchDog.send(100);
                break;
            default:
                sytaVik.command(event);
        }
        deliver();
    }

    /** Runs the loopers for the given simulated seconds, delivering what the app starts. */
    public void runFor(double seconds) {
        final long end = SystemClock.uptimeMillis() + (long) (seconds * 1000);
        long next;
        // from task to task, so that each runs at its own time
        while ((next = nextTaskTime()) > 0 && next <= end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, next - SystemClock.uptimeMillis())));
            deliver();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
        deliver();
    }

    /** The bind of sytaVik to the plug-in's service: Android hands over what onBind returns. */
    IBinder bindPlugIn(Intent intent) {
        say("sytaVik binds to %s", intent.getComponent().getClassName());
        return service.get().onBind(intent);
    }

    private void startService(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(ServiceFramework.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private void startActivity(Intent intent) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            final String[] permissions = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            say("the user allows %s", Arrays.toString(permissions));
            shadowOf(app).grantPermissions(permissions);
        } else if (WATCHDOG_APP.getPackageName().equals(intent.getComponent().getPackageName())) {
            say("watchdog app launched: Start=%s Finish=%s", intent.getStringExtra("Start"), intent.getStringExtra("Finish"));
        } else if (activity == null) {
            activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        } else {
            activity.newIntent(intent);
        }
    }

    /** The time of the next task on the main looper or on a thread of the app (the pings), 0 if none. */
    private long nextTaskTime() {
        long next = 0;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            final long time = shadowOf(looper).getNextScheduledTaskTime().toMillis();
            if (time > 0 && (next == 0 || time < next)) {
                next = time;
            }
        }
        return next;
    }

    private void deliver() {
        boolean more = true;
        while (more) {
            // the app's threads first: what they send is handled on the main looper
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            more = false;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric also lists here the binds with BIND_AUTO_CREATE to the host apps'
                // services, which the stand-ins serve as running
                if (app.getPackageName().equals(intent.getComponent().getPackageName())) {
                    more = true;
                    startService(intent);
                }
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                more = true;
                startActivity(intent);
            }
            show();
        }
    }

    public Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(201);
    }

    /** Prints what changed: notification, unbinds, toasts, MainActivity, the service's end. */
    private void show() {
        final Notification shown = notification();
        String now = "removed";
        if (shown != null) {
            final List<String> actions = new ArrayList<>();
            for (Notification.Action action : shown.actions == null ? new Notification.Action[0] : shown.actions) {
                actions.add(String.valueOf(action.title));
            }
            now = String.format("title=\"%s\" text=\"%s\" large icon=%s actions=%s colour=#%08X",
                    shown.extras.getCharSequence(Notification.EXTRA_TITLE), shown.extras.getCharSequence(Notification.EXTRA_TEXT),
                    shown.getLargeIcon() != null, actions, shown.color);
        }
        if (!now.equals(notification) && !(notification.isEmpty() && shown == null)) {
            say("notification %s", now);
        }
        notification = now;
        for (; unbinds < shadowOf(app).getUnboundServiceConnections().size(); unbinds++) {
            final String connection = shadowOf(app).getUnboundServiceConnections().get(unbinds).getClass().getName();
            say("the app unbinds from %s", connection.contains("WatchDog") ? "the watchdog" : "sytaVik");
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            say("toast \"%s\"", ShadowToast.getTextOfLatestToast());
        }
        if (activity != null) {
            if (activity.get().isFinishing()) {
                say("MainActivity closed");
                activity.pause().stop().destroy();
                activity = null;
            } else {
                final String text = ((TextView) activity.get().findViewById(R.id.text_Status)).getText().toString();
                if (!text.equals(activityText)) {
                    say("MainActivity shows \"%s\"", text);
                    activityText = text;
                }
            }
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            say("service stopped");
            service.destroy();
            service = null;
            // what onDestroy set going
            deliver();
        }
    }

    /** What the app's log files (*.txt in the folder of R.string.key_LogHome) hold now. */
    public String logText() throws java.io.IOException {
        final StringBuilder text = new StringBuilder();
        for (File file : new File(System.getProperty(app.getString(R.string.key_LogHome))).listFiles((dir, name) -> name.endsWith(".txt"))) {
            text.append(new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    /** The simulated seconds of each printed line that contains part. */
    public List<Double> times(String part) {
        final List<Double> times = new ArrayList<>();
        for (String line : lines) {
            if (line.contains(part)) {
                times.add(Double.parseDouble(line.substring(1, line.indexOf(" s]"))));
            }
        }
        return times;
    }

    void say(String format, Object... args) {
        final String line = String.format(Locale.ROOT, "[%6.1f s] ", (SystemClock.uptimeMillis() - start) / 1000.0)
                + String.format(Locale.ROOT, format, args);
        lines.add(line);
        System.out.println(line);
    }
}
