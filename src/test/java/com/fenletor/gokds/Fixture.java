package com.fenletor.gokds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.fenletor.gokds.common.ConfigManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a set-up tablet holds before the app starts, pointed at this machine, and the waits the
 * tests share.
 */
public class Fixture {
    public static final String ANDROID_ID = "testdevice01";

    public static Context presetDevice(String mode, String serverUrl) {
        Context context = RuntimeEnvironment.getApplication();
        // The splash animation loops for ever: its frames wait for the clock instead of moving it.
        ShadowChoreographer.setPaused(true);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.settings_mode), mode)
                .putBoolean(context.getString(R.string.pref_useLocalSettings), true)
                .putString(context.getString(R.string.pref_serverDownloadUrl), serverUrl).commit();
        ConfigManager.initProjectFolders();
        return context;
    }

    /** The config files as the back office serves them, already downloaded by an earlier start. */
    public static void writeConfigFiles(Context context, String serverUrl, String brokerUrl) throws Exception {
        context.getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE).edit()
                .putString(ConfigManager.PREF_SERVER_DOWNLOAD_URL, serverUrl).commit();
        write(ConfigManager.CONFIG_FILE_NAME, "{\"configs\":{\"config\":[{\"name\":\"kdsNumPerTicketList\",\"content\":4}]}}");
        write(ConfigManager.IP_CONFIG_FILE_NAME, "{\"configs\":{\"config\":[{\"name\":\"mqttBrokerUrl\",\"content\":\"" + brokerUrl + "\"}]}}");
        write(ConfigManager.TOPIC_FILE_NAME, "{\"" + ANDROID_ID + "\":{\"printers\":[\"kitchen\"]}}");
        write(ConfigManager.WAIT_MAPPING_FILE_NAME, "{\"" + ANDROID_ID + "\":{\"bot\":\"RB\"}}");
    }

    public static File write(String name, String text) throws Exception {
        File file = new File(ConfigManager.LOCAL_PROJECT_DIR + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Runs the main looper until the activity starts another one, at most ten seconds. */
    public static Intent nextStartedActivity(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null)
                return intent;
            Thread.sleep(50);
        }
        return null;
    }
}
