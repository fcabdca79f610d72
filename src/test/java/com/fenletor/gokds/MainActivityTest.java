/*
 * Drives the kitchen screen under Robolectric and checks where each exit from it leads. The boot
 * broadcast, a long press on the settings button and the drawer's refresh entry each end by
 * starting the splash screen. Tests that need the main screen first preset a mode-1 device and
 * write its config files through the shared fixture, then build the activity to its resumed state.
 */
package com.fenletor.gokds;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.fenletor.gokds.common.ConfigManager;
import com.fenletor.gokds.ui.MainActivity;
import com.fenletor.gokds.ui.PreferenceActivity;
import com.fenletor.gokds.ui.SplashScreen;
import com.fenletor.gokds.ui.StartupIntentReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Mode "1" is the mode SplashScreenTest shows opening MainActivity, and the config files are
     * written before the build so the screen starts with them present.
     */
    private MainActivity start() throws Exception {
        Context context = Fixture.presetDevice("1", "http://127.0.0.1:9");
        Fixture.writeConfigFiles(context, "http://127.0.0.1:9", "tcp://127.0.0.1:9");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void bootCompletedOpensTheSplashScreen() {
        Context context = RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Checks the manifest as well as the code: the first receiver registered for the boot
        // action must be this class.
        assertEquals(StartupIntentReceiver.class.getName(),
                context.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);

        new StartupIntentReceiver().onReceive(context, boot);

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
        // An activity started from a receiver's context needs a new task, so this flag must be
        // set.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void longPressOnSettingsOpensPreferencesAndLeavingThemStartsTheSplashScreen() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.nav_button_settings).performLongClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferenceActivity.class.getName(), next.getComponent().getClassName());
        // The main screen finishes itself rather than staying under the preferences.
        assertTrue(activity.isFinishing());

        PreferenceActivity preferences = Robolectric.buildActivity(PreferenceActivity.class, next).setup().get();
        // The preference screen holds five entries, so adding or removing a preference changes
        // this count.
        assertEquals(5, preferences.getPreferenceScreen().getPreferenceCount());
        preferences.onBackPressed();
        assertEquals(SplashScreen.class.getName(), shadowOf(preferences).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerRefreshRemovesTheConfigFilesAndRestartsFromTheSplashScreen() throws Exception {
        MainActivity activity = start();
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // Position 0 of the drawer is the refresh entry, and a null view is enough for the click.
        drawer.performItemClick(null, 0, 0);

        assertFalse(new File(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.CONFIG_FILE_NAME).exists());
        assertFalse(new File(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.TOPIC_FILE_NAME).exists());
        assertEquals(SplashScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
