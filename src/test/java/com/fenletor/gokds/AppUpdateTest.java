/*
 * Robolectric tests of the update check that runs when MainActivity resumes. A local HTTP server
 * serves a revision.txt and a built APK, and each test checks whether the APK is downloaded, and
 * then either installed through a root shell, handed to the system installer or dropped. setUp
 * points the device at the server and gives the installed package the certificate of a fresh
 * keystore, so builds signed with that key count as the app's own. release publishes a revision,
 * resume waits for the check's dialog to close, and timeout finds the pending timeout alarm.
 */
package com.fenletor.gokds;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.fenletor.gokds.common.ConfigManager;
import com.fenletor.gokds.common.ExecuteTimeoutReceiver;
import com.fenletor.gokds.ui.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowApkPackageManager.class)
public class AppUpdateTest {
    static final File APK = new File(ConfigManager.LOCAL_APK_DIR + ConfigManager.APK_FILE_NAME);
    File served;
    File key;
    HttpServer server;
    Context context;
    int releases;
    final CountDownLatch hang = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // served sits two levels below the directory handed to Fixture.serve, so its files are
        // reached under /data/goKDS_apk/, the path the hang test replaces with a stalling handler.
        served = new File(Files.createTempDirectory("backoffice").toFile(), "data/goKDS_apk");
        served.mkdirs();
        server = Fixture.serve(served.getParentFile().getParentFile(), "127.0.0.1", Fixture.freePort());
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        context = Fixture.presetDevice("1", url);
        Fixture.writeConfigFiles(context, url, "tcp://127.0.0.1:9");
        APK.delete(); // the folder outlives a test
        // the installed build is signed with the maker's key
        key = Fixture.keystore();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new android.content.pm.Signature[] {Fixture.certificate(key)};
    }

    @After
    public void tearDown() {
        // Opens the latch handed to Fixture.stalls so that a held request can end before the
        // server stops. The su property is cleared so that later tests run without the root stub.
        hang.countDown();
        System.clearProperty("su");
        server.stop(0);
    }

    /**
     * revision goes into revision.txt, while versionCode is built into the APK itself. A null
     * keystore leaves the APK unsigned, as the signature test expects.
     */
    void release(int revision, int versionCode, File keystore) throws Exception {
        Files.write(new File(served, "revision.txt").toPath(), ("{\"versionCode\":" + revision + "}").getBytes());
        // each release is newer than what the tablet downloaded before
        Fixture.buildApk(served, versionCode, keystore).setLastModified(System.currentTimeMillis() + 1000 * ++releases);
    }

    /** Resumes the main screen, which checks for an update, and waits until its dialog is gone. */
    MainActivity resume() throws Exception {
        // Treats the latest dialog after setup as the update check's, and runUntil polls until it
        // is dismissed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog checking = ShadowDialog.getLatestDialog();
        Fixture.runUntil(() -> !checking.isShowing());
        assertFalse(checking.isShowing());
        return activity;
    }

    /**
     * Returns the scheduled alarm whose PendingIntent carries TIMEOUT_ACTION, or null once none is
     * pending.
     */
    ShadowAlarmManager.ScheduledAlarm timeout() {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (alarm.operation != null && ExecuteTimeoutReceiver.TIMEOUT_ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                return alarm;
        return null;
    }

    @Test
    public void aNewerBuildSignedLikeTheAppIsInstalledThroughTheRootShellAndTheAppRelaunched() throws Exception {
        // Points the su property at a stub so that the root shell runs. The test then waits for
        // the relaunch command, which comes after the install.
        System.setProperty("su", new File("stubs/su").getAbsolutePath());
        release(2, 2, key);
        resume();
        Fixture.runUntil(() -> Fixture.logged("root shell: am start"));

        assertTrue(Fixture.logged("root shell: su -c pm install -r -d " + APK.getPath()));
        assertTrue(Fixture.logged("root shell: am start -n com.fenletor.gokds/com.fenletor.gokds.ui.SplashScreen"));
    }

    @Test
    public void withoutRootTheSystemInstallerIsOpenedOnTheDownloadedApk() throws Exception {
        // No su property is set here, so the install falls back to an ACTION_VIEW intent on the
        // downloaded file.
        release(2, 2, key);
        MainActivity activity = resume();

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file://" + APK.getPath(), install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void nothingIsDownloadedWithoutANewerRevision() throws Exception {
        // The first pass has no revision.txt at all. The second publishes revision 1, equal to the
        // installed version, so no download happens.
        resume();
        assertFalse("no revision.txt", APK.exists());

        release(1, 2, key);
        resume();
        assertFalse("revision equal to the installed version", APK.exists());
    }

    @Test
    public void aDownloadedApkIsNotInstalledUnlessNewerAndSignedLikeTheApp() throws Exception {
        // revision.txt promises 2 but the APK is built as 1, so the APK is downloaded yet no
        // installer starts.
        release(2, 1, key);
        MainActivity activity = resume();
        assertTrue(APK.exists());
        assertNull("older than revision.txt said", shadowOf(activity).getNextStartedActivity());

        release(2, 2, null);
        assertNull("unsigned", shadowOf(resume()).getNextStartedActivity());

        release(2, 2, Fixture.keystore());
        assertNull("signed with another key", shadowOf(resume()).getNextStartedActivity());
    }

    @Test
    public void aDownloadThatIsNoPackageOrFailsEndsTheCheckWithNothingInstalled() throws Exception {
        release(2, 2, key);
        // Replaces the built APK with plain text. The file is then removed so that the request
        // fails, and no timeout alarm may be left behind.
        Files.write(new File(served, "goKDS.apk").toPath(), "not a package".getBytes());
        assertNull(shadowOf(resume()).getNextStartedActivity());

        new File(served, "goKDS.apk").delete();
        assertNull(shadowOf(resume()).getNextStartedActivity());
        assertNull(timeout());
    }

    @Test
    public void aDownloadThatHangsIsStoppedByTheTimeout() throws Exception {
        release(2, 2, key);
        // Replaces the APK path with a handler that holds the request on the latch, so the
        // download cannot finish on its own.
        server.createContext("/data/goKDS_apk/goKDS.apk", Fixture.stalls(hang));
        // This uses setup() rather than resume(), because the checking dialog stays open while the
        // download hangs.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The timeout alarm is looked up only after this log entry appears.
        Fixture.runUntil(() -> Fixture.logged("Lenght of file"));

        // Fires the timeout alarm by hand instead of waiting for it, then waits until the alarm is
        // gone. After that the dialog must be closed and no APK kept.
        timeout().operation.send();
        Fixture.runUntil(() -> timeout() == null);

        assertNull(timeout());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(APK.exists());
    }
}
