/*
 * Hosts the app in one long Robolectric run, with a main loop that stands in for the device's own
 * side. run() traps System.exit through a SecurityManager, which records exitStatus. It then
 * starts the app one of three ways: from the activity named in the restart file, from a boot
 * broadcast, or from the launcher intent. Next it plays the script one line at a time through
 * act(), with a pump() between lines. Each pump() turn idles the main looper for 20 ms and then
 * serves stopped and started services. It also brings up started activities, fires due broadcast
 * alarms and prints toasts and speech. The current activity, the started services and exitStatus
 * are shared across these steps. Preferences, the restart activity and the next script line are
 * written under HOME, and the Tablet application reads them back when the next process starts.
 */
package com.fenletor.gokds.host;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenletor.gokds.Fixture;
import com.fenletor.gokds.R;
import com.fenletor.gokds.ShadowApkPackageManager;
import com.fenletor.gokds.common.ConfigManager;
import com.fenletor.gokds.ui.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command, not a test: runs goKDS under Robolectric the way a tablet runs it, and does
 * Android's part and no more. It starts the app from its launcher intent (or its boot receivers),
 * brings up each activity the app starts, runs the services it asks for, pumps the main looper in
 * real time, hands main-thread exceptions to the default handler and plays the user's script
 * (README). When the app ends its process, the state is kept in target/tablet and bin/start
 * starts a new process the way the app's alarm says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TabletHost.Tablet.class, qualifiers = "w1280dp-h800dp-land-mdpi",
        shadows = {ShadowApkPackageManager.class, TabletHost.Speaker.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabletHost {
    // HOME holds everything carried from one process to the next: preferences, the restart
    // activity, the script position, the console log and the sdcard.
    static final File HOME = new File("target/tablet");
    static final File PREFS = new File(HOME, "prefs.ser");
    static final File RESTART = new File(HOME, "restart");
    // When this keystore exists, setUpDevice replaces the installed package's signatures with its
    // certificate.
    static final File RELEASE_KEY = new File("target/release.p12");
    // Holds the index of the next script line to play; run() reads it at start and rewrites it at
    // the end of each run.
    static final File SCRIPT_LINE = new File(HOME, "script-line");
    static final File SDCARD = new File(HOME, "sdcard").getAbsoluteFile();
    static final String PACKAGE = "com.fenletor.gokds";
    /** The console: bin/start shows this file, as surefire keeps a test's own output. */
    static PrintStream OUT;

    /** The tablet before the app's process starts: storage, ANDROID_ID, settings; then the app. */
    public static class Tablet extends MainApplication {
        /**
         * Storage, ANDROID_ID, preferences and Wi-Fi are all set before super.onCreate, so
         * MainApplication already sees them when it starts.
         */
        @Override
        public void onCreate() {
            // its storage, with Downloads in it, outlives the process in target/tablet/sdcard
            SDCARD.mkdirs();
            ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
            ShadowEnvironment.setExternalStoragePublicDirectory(SDCARD.toPath());
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("androidId", "kds01"));
            // Saved preferences from an earlier process win, so the mode and server properties
            // apply only to the very first start.
            if (PREFS.exists()) {
                restorePrefs(this);
            } else {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString(getString(R.string.settings_mode), System.getProperty("mode", "1"))
                        .putBoolean(getString(R.string.pref_useLocalSettings), true)
                        .putString(getString(R.string.pref_serverDownloadUrl), System.getProperty("server", "http://127.0.0.1:8080"))
                        .commit();
            }
            setUpDevice(this);
            super.onCreate();
        }
    }

    /** The tablet's Wi-Fi (address 127.0.0.1; WIFI=off: on, but on no network) and the installed build's signer. */
    static void setUpDevice(Application app) {
        try {
            // With wifi=off the radio is on but has no scan results, a disconnected state and no
            // active network; any other value, or none, joins a network at 127.0.0.1.
            if ("off".equals(System.getProperty("wifi"))) {
                WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
                wifi.setWifiEnabled(true);
                shadowOf(wifi).setScanResults(new ArrayList<>());
                Fixture.wifiState(app, NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            } else {
                Fixture.joinWifi(app, "127.0.0.1");
            }
            if (RELEASE_KEY.exists())
                shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signatures =
                        new Signature[] {Fixture.certificate(RELEASE_KEY)};
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The tablet's speech engine, which also plays earcons; report() shows what it played. */
    @Implements(TextToSpeech.class)
    public static class Speaker extends ShadowTextToSpeech {
        /**
         * Filled by playEarcon; report() prints this list and then clears it on each pump turn.
         */
        final List<String> earcons = new ArrayList<>();
        /**
         * How many of the spoken texts report() has already printed, so each text is printed only
         * once.
         */
        int spokenShown;

        @Implementation
        protected int playEarcon(String earcon, int queueMode, Bundle params, String utteranceId) {
            earcons.add(earcon);
            return TextToSpeech.SUCCESS;
        }
    }

    // Null while the process runs; checkExit sets it to the first exit status from any thread, and
    // the loops in run() and pump() stop once it is set.
    static volatile Integer exitStatus;
    ActivityController<? extends Activity> current;
    // Services started by startService, keyed by component; an entry is removed and destroyed when
    // the app stops that service.
    final Map<ComponentName, ServiceController<? extends Service>> started = new HashMap<>();
    // Number of toasts already reported, so report() prints only new ones.
    int toastsShown = 0;
    // Set by the last wait: true when the process ended during it.
    boolean waitCutShort;
    // Shared by all services and incremented before each onStartCommand, so the first start gets
    // 1.
    int startId = 0;

    @Test
    public void run() throws Exception {
        // Opened in append mode with auto-flush, so every process adds to the same log and each
        // line reaches the file as soon as it is printed.
        OUT = new PrintStream(new FileOutputStream(new File(HOME, "console.log"), true), true);
        ShadowLog.stream = OUT;
        ShadowChoreographer.setPaused(true);
        // With this property Robolectric creates the real service on bindService, and
        // boundService() reads that instance.
        System.setProperty("robolectric.bindRealServices", "true");
        // System.exit ends the process on a tablet; here it ends this run and bin/start begins anew.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                if (exitStatus == null)
                    exitStatus = status;
                // the app's other threads end with the process; the main thread comes back here
                while (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                    try {
                        Thread.sleep(Long.MAX_VALUE);
                    } catch (InterruptedException e) {
                        // still ended
                    }
                }
                // On the main thread, this exception unwinds whatever app code called exit;
                // crash() then ignores it because exitStatus is set.
                throw new SecurityException("process ended: " + status);
            }

            // Doing nothing here permits every other check, so exit is the only thing the manager
            // traps.
            @Override
            public void checkPermission(Permission perm) {
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        try {
            // The restart file is deleted once used, so a later run without a new one starts from
            // the launcher again.
            if (RESTART.exists()) {
                bringUp(new Intent().setComponent(new ComponentName(PACKAGE, new String(Files.readAllBytes(RESTART.toPath())).trim())));
                RESTART.delete();
            } else if (System.getProperty("boot") != null) {
                OUT.println("= boot completed");
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                // Gives the boot receivers time to run, and to start whatever they start.
                pump(100);
            } else {
                bringUp(app.getPackageManager().getLaunchIntentForPackage(PACKAGE));
            }
            List<String> script = new ArrayList<>();
            if (System.getProperty("script") != null)
                script = Files.readAllLines(new File(System.getProperty("script")).toPath());
            // a restarted process goes on with the script where the ended one stopped
            int next = SCRIPT_LINE.exists() ? Integer.parseInt(new String(Files.readAllBytes(SCRIPT_LINE.toPath())).trim()) : 0;
            // The loop stops as soon as the process ends; next then points past the line that
            // ended it, so that line is not replayed.
            for (; next < script.size() && exitStatus == null; next++) {
                String line = script.get(next).trim();
                try {
                    // Blank lines and lines starting with # are skipped; the rest are split on
                    // runs of whitespace.
                    if (!line.isEmpty() && !line.startsWith("#"))
                        act(line.split("\\s+"));
                } catch (RuntimeException e) {
                    // A script action that throws is handled like a crash on the main thread.
                    crash(e);
                }
                // After each line the looper runs for 100 ms, so the line's effects take hold
                // before the next line.
                pump(100);
            }
            // a wait that the end of the process cut short starts again in the next process
            if (waitCutShort)
                next--;
            Files.write(SCRIPT_LINE.toPath(), Integer.toString(next).getBytes());
            // Without a script, the host pumps with no time limit until the process ends.
            if (System.getProperty("script") == null)
                pump(Long.MAX_VALUE);
            if (exitStatus != null)
                restartLater(app);
        } finally {
            // however the run ends, the process can end: no trap is left for surefire's exit
            savePrefs(app);
            System.setSecurityManager(null);
        }
    }

    /** An exception on the main thread goes to the default handler, unless the process has ended. */
    static void crash(RuntimeException e) {
        if (exitStatus == null)
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), e);
    }

    // a[0] is the command and the rest are its arguments; each command is echoed to the console
    // with "> ".
    void act(String[] a) throws Exception {
        OUT.println("> " + String.join(" ", a));
        switch (a[0]) {
            case "wait":
                // Seconds may be fractional: "wait 1.5" pumps 1500 ms.
                pump((long) (Double.parseDouble(a[1]) * 1000));
                waitCutShort = exitStatus != null;
                break;
            case "tap": case "hold": case "item": case "text": {
                // Only tap and hold take an index; for "tap ok 1" the second shown view with id ok
                // is used. "item" takes the row in a[2], and "text" takes the rest of the line as
                // the text to set.
                View view = find(a[1], a.length > 2 && a[0].matches("tap|hold") ? Integer.parseInt(a[2]) : 0);
                if (view == null)
                    break;
                if (a[0].equals("tap"))
                    view.performClick();
                else if (a[0].equals("hold"))
                    view.performLongClick();
                else if (a[0].equals("text"))
                    ((TextView) view).setText(String.join(" ", Arrays.copyOfRange(a, 2, a.length)));
                else
                    touchRow((AdapterView<?>) view, Integer.parseInt(a[2]));
                break;
            }
            case "drawer": {
                // what the cook's swipe from the left edge does
                View content = ((ViewGroup) current.get().findViewById(android.R.id.content)).getChildAt(0);
                if (content instanceof DrawerLayout)
                    ((DrawerLayout) content).openDrawer(Gravity.START, false);
                else
                    OUT.println("= no drawer on " + current.get().getClass().getSimpleName());
                break;
            }
            case "key":
                // A down and then an up, the two events of one key press, using a key name as
                // KeyEvent.keyCodeFromString reads it.
                current.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.keyCodeFromString(a[1])));
                current.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.keyCodeFromString(a[1])));
                break;
            case "back": current.get().onBackPressed(); break;
            case "dump":
                OUT.println("= " + current.get().getClass().getSimpleName() + (dialog() != null ? ", dialog" : ""));
                // Prints the text of each shown TextView in the window on top.
                dump(root());
                break;
            case "shot": {
                View root = root();
                // The bitmap takes the top window's laid-out size and is drawn with the native
                // graphics mode set on the class; the file name comes from the argument.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File file = new File("target/screens/" + a[1] + ".png");
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                OUT.println("= " + file);
                break;
            }
            case "crash":
                // Posted to the main looper, so it is thrown during the next pump's idleFor and
                // goes to crash(), as an app crash would.
                new android.os.Handler(Looper.getMainLooper()).post(() -> {
                    throw new RuntimeException("crash from the script (am crash)");
                });
                break;
            default: OUT.println("unknown: " + a[0]);
        }
    }

    /** The N-th (from 0) shown view with that id name, the app's or else Android's; null when there is none. */
    View find(String name, int n) {
        int id = current.get().getResources().getIdentifier(name, "id", PACKAGE);
        if (id == 0)
            id = current.get().getResources().getIdentifier(name, "id", "android");
        List<View> views = new ArrayList<>();
        // Only shown views count, taken in depth-first order through the window on top.
        collect(root(), id, views);
        if (n < views.size())
            return views.get(n);
        OUT.println("= not shown: " + name + " " + n);
        return null;
    }

    /** What a touch on row n does: the row's own click listener when it has one, else the list's item click. */
    static void touchRow(AdapterView<?> list, int n) {
        // A row past the adapter's count is reported and skipped.
        if (n >= list.getCount()) {
            OUT.println("= no row " + n);
            return;
        }
        // getChildAt counts from the first visible row: row 7 with row 5 on top is child 2. A row
        // outside the visible range gives null, and the adapter then builds that row's view.
        View row = list.getChildAt(n - list.getFirstVisiblePosition());
        if (row == null)
            row = list.getAdapter().getView(n, null, list);
        if (row.hasOnClickListeners())
            row.performClick();
        else
            list.performItemClick(row, n, list.getAdapter().getItemId(n));
    }

    /** The dialog that shows, or null. */
    static Dialog dialog() {
        // Only the most recent dialog is checked; once it is dismissed, this returns null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The window that the user sees on top: a dialog's while one shows, else the screen's. */
    View root() {
        return (dialog() != null ? dialog().getWindow() : current.get().getWindow()).getDecorView();
    }

    void collect(View view, int id, List<View> views) {
        // Once a view is not shown, its children are not shown either, so the whole subtree is
        // skipped.
        if (!view.isShown())
            return;
        if (view.getId() == id)
            views.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), id, views);
    }

    void dump(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            OUT.println("  " + (view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-")
                    + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                dump(((ViewGroup) view).getChildAt(i));
    }

    /** Runs the main looper for ms of real time, doing the host's part as the app asks. */
    void pump(long ms) throws Exception {
        // Long.MAX_VALUE means no deadline; adding it to the current time would overflow to a
        // negative end, and the loop would never run.
        long end = ms == Long.MAX_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && exitStatus == null) {
            try {
                // Each turn advances the looper's clock 20 ms and runs due tasks, then sleeps 20
                // ms of real time, so looper time keeps roughly to real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            } catch (RuntimeException e) {
                crash(e);
            }
            // services first: a bind that an activity just asked for runs on the looper before
            serveServices();
            serveActivities();
            // Due times are compared with the wall clock.
            fireAlarms();
            report();
            Thread.sleep(20);
        }
    }

    void serveActivities() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Only intents that name a component of this package are brought up; all others are
            // only logged.
            if (intent.getComponent() != null && PACKAGE.equals(intent.getComponent().getPackageName())) {
                bringUp(intent);
            } else {
                OUT.println("= intent for another app: " + intent);
            }
        }
    }

    @SuppressWarnings("unchecked")
    void bringUp(Intent intent) {
        // The order of steps is Android's: the old activity pauses, the new one comes up, then the
        // old one stops, and it is destroyed only if it is finishing.
        ActivityController<? extends Activity> previous = current;
        try {
            if (previous != null)
                previous.pause();
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            OUT.println("= start " + cls.getSimpleName());
            // setup() takes the new activity through create, start and resume.
            current = Robolectric.buildActivity(cls, intent).setup();
            // the connectivity broadcast is sticky: a receiver gets it when it registers, with the
            // context it registered with
            for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
                if (wrapper.context == current.get().getBaseContext() && wrapper.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION))
                    wrapper.broadcastReceiver.onReceive(current.get(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            if (previous != null) {
                previous.stop();
                if (previous.get().isFinishing())
                    previous.destroy();
            }
        } catch (SecurityException e) {
            // the app ended its process
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    void serveServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Stops are handled before starts.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = started.remove(intent.getComponent());
            if (controller != null)
                controller.destroy();
        }
        Intent last = null;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric records each startService of an activity twice
            if (last != null && last.filterEquals(intent))
                continue;
            last = intent;
            // A service already created by bindService gets the start itself, so starting and
            // binding share one instance. Otherwise the service is created once and reused for
            // later starts until it is stopped.
            Service service = boundService(intent.getComponent());
            if (service == null) {
                ServiceController<? extends Service> controller = started.get(intent.getComponent());
                if (controller == null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                    controller = Robolectric.buildService(cls, intent).create();
                    started.put(intent.getComponent(), controller);
                }
                service = controller.get();
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** The service that Robolectric created for a bindService (robolectric.bindRealServices). */
    static Service boundService(ComponentName component) throws Exception {
        // Follows Robolectric's own fields: the shadow instrumentation's realBoundServices, its
        // records map keyed by component, and the record's service.
        Object shadow = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Object bound = field(shadow, "realBoundServices");
        Object record = ((Map<?, ?>) field(bound, "records")).get(component);
        return record == null ? null : (Service) field(record, "service");
    }

    static Object field(Object owner, String name) throws Exception {
        Class<?> cls = owner.getClass();
        // Walks up the superclasses, since the field may be declared in any of them; throws
        // NoSuchFieldException if no class declares it.
        while (cls != null) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                cls = cls.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Sends the broadcast of each alarm that is due. */
    void fireAlarms() throws Exception {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // Only broadcast alarms fire here; activity alarms are left for restartLater. Each
            // alarm is cancelled before it is sent, so it fires only once.
            if (alarm.operation != null && shadowOf(alarm.operation).isBroadcast()
                    && alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                am.cancel(alarm.operation);
                alarm.operation.send();
            }
        }
    }

    void report() {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Toasts are compared by count, and only the latest text is printed even if more than one
        // appeared in a single turn.
        if (toastsShown < toasts.size())
            OUT.println("= toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        toastsShown = toasts.size();
        for (TextToSpeech tts : speakers()) {
            Speaker speaker = Shadow.extract(tts);
            for (String earcon : speaker.earcons)
                OUT.println("= earcon: " + earcon);
            speaker.earcons.clear();
            List<String> spoken = speaker.getSpokenTextList();
            // spokenShown keeps its place between turns, so only texts spoken since the last
            // report are printed.
            for (; speaker.spokenShown < spoken.size(); speaker.spokenShown++)
                OUT.println("= speaks: " + spoken.get(speaker.spokenShown));
        }
    }

    static Set<TextToSpeech> speakers() {
        Set<TextToSpeech> set = new HashSet<>();
        try {
            // Reads the ticket list's textToSpeech field; any failure, such as no speech engine
            // yet, gives an empty set.
            Object tts = field(com.fenletor.gokds.common.TicketListInstance.getInstance(), "textToSpeech");
            if (tts != null)
                set.add((TextToSpeech) tts);
        } catch (Exception e) {
            // no speaker yet
        }
        return set;
    }

    /** The process ended: the next one starts as the latest activity alarm says. */
    void restartLater(Application app) throws Exception {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent restart = null;
        // The last activity alarm in the list wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
            if (alarm.operation != null && shadowOf(alarm.operation).isActivity())
                restart = alarm.operation;
        OUT.println("= process ended (" + exitStatus + ")" + (restart == null ? "" : ", restarts by alarm"));
        if (restart != null)
            Files.write(RESTART.toPath(), shadowOf(restart).getSavedIntent().getComponent().getClassName().getBytes());
    }

    static void savePrefs(Context context) throws Exception {
        // The default preferences file is named after the package with "_preferences"; each map is
        // copied into a HashMap to be written as one serialized object.
        HashMap<String, HashMap<String, Object>> all = new HashMap<>();
        // ConfigManager is loaded once the tablet's storage is set
        for (String name : new String[] {PACKAGE + "_preferences", ConfigManager.PREF_NAME})
            all.put(name, new HashMap<String, Object>(context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll()));
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(PREFS))) {
            out.writeObject(all);
        }
    }

    @SuppressWarnings("unchecked")
    static void restorePrefs(Context context) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(PREFS))) {
            Map<String, Map<String, Object>> all = (Map<String, Map<String, Object>>) in.readObject();
            for (Map.Entry<String, Map<String, Object>> file : all.entrySet()) {
                SharedPreferences.Editor editor = context.getSharedPreferences(file.getKey(), Context.MODE_PRIVATE).edit();
                for (Map.Entry<String, Object> e : file.getValue().entrySet()) {
                    Object v = e.getValue();
                    // Each value is put back with the editor method matching its stored type.
                    if (v instanceof String) editor.putString(e.getKey(), (String) v);
                    else if (v instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) v);
                    else if (v instanceof Integer) editor.putInt(e.getKey(), (Integer) v);
                    else if (v instanceof Long) editor.putLong(e.getKey(), (Long) v);
                    else if (v instanceof Set) editor.putStringSet(e.getKey(), (Set<String>) v);
                }
                // commit() writes synchronously, so the values are in place before MainApplication
                // reads them.
                editor.commit();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
