/*
 * Runs the splash screen under Robolectric through each of its start paths and checks which screen
 * it opens next. When config files are already written, the device mode picks the next screen.
 * When they are missing, the files are downloaded from a local server, and the app ends its
 * process with an alarm set to restart it. Other tests cover waiting for a network that is still
 * connecting, deriving the server from the wifi address when local settings are off, and taking
 * the newest wifi config from the downloads folder.
 */
package com.fenletor.gokds;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.fenletor.gokds.common.ConfigManager;
import com.fenletor.gokds.ui.MainActivity;
import com.fenletor.gokds.ui.SplashScreen;
import com.fenletor.gokds.ui.WaitActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    /**
     * Server URL for tests whose downloads are not served; the subnet test below shows that a
     * failed download still lets the splash move on.
     */
    static final String SERVER = "http://127.0.0.1:9";

    HttpServer server;

    @After
    public void tearDown() {
        System.setSecurityManager(null);
        if (server != null)
            server.stop(0);
    }

    /**
     * Presets a device in the given mode with its config files present, builds the splash screen
     * and returns the class name of the activity it starts.
     */
    private String startWithFiles(String mode) throws Exception {
        Context context = Fixture.presetDevice(mode, SERVER);
        Fixture.writeConfigFiles(context, SERVER, "tcp://127.0.0.1:9");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = Fixture.nextStartedActivity(splash);
        return next.getComponent().getClassName();
    }

    @Test
    public void withConfigFilesMode1OpensMainActivity() throws Exception {
        assertEquals(MainActivity.class.getName(), startWithFiles("1"));
    }

    @Test
    public void withConfigFilesMode5OpensWaitActivity() throws Exception {
        assertEquals(WaitActivity.class.getName(), startWithFiles("5"));
    }

    @Test
    public void aNetworkStillConnectingAtStartIsWaitedForThenTheScreenOpens() throws Exception {
        Context context = Fixture.presetDevice("1", SERVER);
        Fixture.writeConfigFiles(context, SERVER, "tcp://127.0.0.1:9");
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING));
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Waits until the splash logs that it is waiting, so the switch to connected comes while
        // it waits rather than before it starts.
        Fixture.runUntil(() -> Fixture.logged("connecting to wifi"));
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(MainActivity.class.getName(), Fixture.nextStartedActivity(splash).getComponent().getClassName());
    }

    @Test
    public void missingFilesAreDownloadedThenTheAppRestartsByAlarm() throws Exception {
        // Each served file holds its own name, so every local copy can be matched back to the file
        // it came from.
        File root = Files.createTempDirectory("backoffice").toFile();
        new File(root, "data").mkdirs();
        for (String name : new String[] {"config.json", "config-ip.json", "topics.json", "bot-mapping.json"})
            Files.write(new File(root, "data/" + name).toPath(), ("{\"from\":\"" + name + "\"}").getBytes());
        server = Fixture.serve(root, "127.0.0.1", 0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        Context context = Fixture.presetDevice("5", url);
        // Removes the local config files so the splash must download them.
        ConfigManager.removeFiles();
        Fixture.trapExit();

        // This holds only if building the splash leads the app to end its process, as the message
        // says.
        assertNotNull("the app ends its process", Fixture.runUntilExit(() -> Robolectric.buildActivity(SplashScreen.class).setup()));

        for (String name : new String[] {"config.json", "config-ip.json", "topics.json", "bot-mapping.json"})
            assertEquals("{\"from\":\"" + name + "\"}",
                    new String(Files.readAllBytes(new File(ConfigManager.LOCAL_PROJECT_DIR, name).toPath())));
        // The next scheduled alarm carries the intent that reopens the splash screen after the
        // exit.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(SplashScreen.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withoutLocalSettingsTheServerIsHost235OfTheWifiSubnetAndAFailedDownloadStillOpensTheScreen() throws Exception {
        Context context = Fixture.presetDevice("1", SERVER);
        Fixture.writeConfigFiles(context, SERVER, "tcp://127.0.0.1:9");
        // Turning useLocalSettings off makes the splash derive the server from the wifi address
        // instead of using the preset URL.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_useLocalSettings), false).commit();
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.9"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = Fixture.nextStartedActivity(splash);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.235", context.getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE)
                .getString(ConfigManager.PREF_SERVER_DOWNLOAD_URL, null));
    }

    @Test
    public void theNewestWifiConfigIsMovedAndItsNetworksAddedWhenOffline() throws Exception {
        Context context = Fixture.presetDevice("1", SERVER);
        Fixture.writeConfigFiles(context, SERVER, "tcp://127.0.0.1:9");
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File older = new File(downloads, "wificonfig.xml");
        Files.write(older.toPath(), "<networks><network SSID=\"old\" password=\"x\" securityMode=\"WPA\"/></networks>".getBytes());
        // The older file is dated far in the past, so the file written after it is the newest
        // config.
        older.setLastModified(1000000L);
        Files.write(new File(downloads, "wificonfig2026-01-02.xml").toPath(),
                "<networks><network SSID=\"kitchen\" password=\"secret\" securityMode=\"WPA\"/></networks>".getBytes());
        // Its name starts like a config but it is a text file, and the last assertion checks it is
        // left in place.
        Files.write(new File(downloads, "wificonfig-backup.txt").toPath(), "not a wifi config".getBytes());
        // With no active network, the splash adds the config's networks.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Fixture.nextStartedActivity(splash);

        assertTrue(new String(Files.readAllBytes(new File(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.WIFI_CONFIG_FILE_NAME).toPath())).contains("kitchen"));
        boolean added = false;
        for (WifiConfiguration conf : ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks())
            added |= conf.SSID.equals("\"kitchen\"") && conf.preSharedKey.equals("\"secret\"");
        assertTrue(added);
        assertTrue(new File(downloads, "wificonfig-backup.txt").exists());
    }
}
