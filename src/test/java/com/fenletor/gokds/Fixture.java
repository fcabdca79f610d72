/*
 * Sets up what the app expects on a configured tablet and provides the servers, processes and
 * looper waits the tests share. presetDevice must run first in each test: it stores the device id
 * and the default preferences the app reads at start, and makes the project folders used by write,
 * writeConfigFiles and the download tests. The run-until helpers advance the main looper's clock
 * by 50 ms and then sleep 50 ms of real time, so work both on the looper and on background threads
 * moves on. They give up quietly, leaving the check to the caller's assert.
 */
package com.fenletor.gokds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.fenletor.gokds.common.ConfigManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.security.KeyStore;
import java.security.Permission;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a set-up tablet holds before the app starts, pointed at this machine, and the waits the
 * tests share.
 */
public class Fixture {
    /**
     * Stored as the secure Android id; the topics and wait mapping files key their entry by it.
     */
    public static final String ANDROID_ID = "testdevice01";

    public static Context presetDevice(String mode, String serverUrl) {
        Context context = RuntimeEnvironment.getApplication();
        // The splash animation loops for ever: its frames wait for the clock instead of moving it.
        ShadowChoreographer.setPaused(true);
        // bindService creates the app's real service, as Android does
        System.setProperty("robolectric.bindRealServices", "true");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // commit writes synchronously, so the values are in place before the test starts any app
        // code.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.settings_mode), mode)
                .putBoolean(context.getString(R.string.pref_useLocalSettings), true)
                .putString(context.getString(R.string.pref_serverDownloadUrl), serverUrl).commit();
        ConfigManager.initProjectFolders();
        return context;
    }

    /** The config files as the back office serves them, already downloaded by an earlier start. */
    public static void writeConfigFiles(Context context, String serverUrl, String brokerUrl) throws Exception {
        // The download URL also goes into the ConfigManager preferences, and it can differ from
        // the URL given to presetDevice.
        context.getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE).edit()
                .putString(ConfigManager.PREF_SERVER_DOWNLOAD_URL, serverUrl).commit();
        write(ConfigManager.CONFIG_FILE_NAME, "{\"configs\":{\"config\":[{\"name\":\"kdsNumPerTicketList\",\"content\":4}]}}");
        write(ConfigManager.IP_CONFIG_FILE_NAME, "{\"configs\":{\"config\":[{\"name\":\"mqttBrokerUrl\",\"content\":\"" + brokerUrl + "\"}]}}");
        // Both files key their entry by ANDROID_ID, so the app finds one for this device; the
        // printers list names kitchen, and the MQTT tests later see traffic under wo/kds/kitchen.
        write(ConfigManager.TOPIC_FILE_NAME, "{\"" + ANDROID_ID + "\":{\"printers\":[\"kitchen\"]}}");
        write(ConfigManager.WAIT_MAPPING_FILE_NAME, "{\"" + ANDROID_ID + "\":{\"bot\":\"RB\"}}");
    }

    public static File write(String name, String text) throws Exception {
        // Every name is resolved under LOCAL_PROJECT_DIR, and its parent folders are made first so
        // nested names work.
        File file = new File(ConfigManager.LOCAL_PROJECT_DIR + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Runs the main looper until the activity starts another one, at most ten seconds. */
    public static Intent nextStartedActivity(Activity activity) throws InterruptedException {
        // Each of the 200 rounds is a 50 ms looper step plus a 50 ms sleep; null means no activity
        // was started in that time.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null)
                return intent;
            Thread.sleep(50);
        }
        return null;
    }

    /** A file whose server answers HEAD, then sends 10 of its 1000 bytes and stalls until hang opens. */
    public static HttpHandler stalls(java.util.concurrent.CountDownLatch hang) {
        return exchange -> {
            exchange.getResponseHeaders().add("Last-Modified", "Wed, 16 Dec 2026 10:00:00 GMT");
            // A length of -1 tells the server no body follows, which a HEAD answer needs; a GET is
            // promised 1000 bytes, so the client keeps reading.
            exchange.sendResponseHeaders(200, exchange.getRequestMethod().equals("HEAD") ? -1 : 1000);
            if (!exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseBody().write(new byte[10]);
                exchange.getResponseBody().flush();
                try {
                    // Blocks this server thread until the test's tearDown counts the latch down,
                    // so the client gets no more bytes and only its read timeout can end the
                    // request.
                    hang.await();
                } catch (InterruptedException e) {
                    // the test is over
                }
            }
            exchange.close();
        };
    }

    /** Serves dir over HTTP on 127.0.0.1 with Last-Modified, as the back office does. */
    public static HttpServer serve(File dir, String host, int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", exchange -> {
            // The request path is taken under dir, so a URL path of /data/config.json reads
            // dir/data/config.json.
            File file = new File(dir, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                // Missing files and folders both get 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // RFC 1123 dates carry whole seconds in UTC, so a file time of 1700000000000 ms
                // round-trips exactly, while any millisecond part would be lost.
                exchange.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                        .format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), ZoneOffset.UTC)));
                boolean head = exchange.getRequestMethod().equals("HEAD");
                exchange.sendResponseHeaders(200, head ? -1 : file.length());
                if (!head)
                    exchange.getResponseBody().write(Files.readAllBytes(file.toPath()));
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Set by any thread that calls System.exit once trapExit is in place; volatile so a test
     * thread waiting on it sees the change.
     */
    public static volatile boolean exitCalled;

    /** Turns System.exit into an ExitTrapped exception, so that the test can see it. */
    public static void trapExit() {
        // Installs a security manager for the whole JVM; it stays until a test sets it back to
        // null.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                exitCalled = true;
                // other threads of the app end with its process: they stop here
                while (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                    try {
                        Thread.sleep(Long.MAX_VALUE);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // On the main looper thread the exit becomes an exception that unwinds through the
                // looper to runUntilExit.
                throw new ExitTrapped(status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
    }

    public static class ExitTrapped extends SecurityException {
        public final int status;

        ExitTrapped(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    /** Starts the app, then runs the main looper until it calls System.exit, at most ten seconds. */
    public static ExitTrapped runUntilExit(Runnable start) throws InterruptedException {
        // start runs inside the first try, so an exit raised while starting is caught like one
        // raised while the looper runs.
        for (int i = 0; i < 200; i++) {
            try {
                if (i == 0)
                    start.run();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            } catch (RuntimeException e) {
                // The looper can wrap the thrown exception, so the whole cause chain is searched;
                // any other failure is rethrown.
                for (Throwable t = e; t != null; t = t.getCause())
                    if (t instanceof ExitTrapped)
                        return (ExitTrapped) t;
                throw e;
            }
            Thread.sleep(50);
        }
        // Null after ten seconds without an exit.
        return null;
    }

    /** Debian's mosquitto on a free port of 127.0.0.1; stop it with destroy(). */
    public static Process startBroker(int port) throws Exception {
        // Uses the fixed path when that file exists, otherwise the binary is looked up on PATH.
        String mosquitto = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        Process broker = new ProcessBuilder(mosquitto, "-p", Integer.toString(port)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls for up to 100 × 50 ms, five seconds, until the port accepts a connection; the
        // probe socket is closed at once.
        for (int i = 0; i < 100; i++) {
            try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
                return broker;
            } catch (java.io.IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("mosquitto did not start");
    }

    public static int freePort() throws Exception {
        // Binding port 0 on loopback makes the system pick a free port; the socket closes on
        // return so the broker can bind that port.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /** A client of the test that records what is published under wo/#. */
    public static MqttClient listen(int port, List<String> received) throws Exception {
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + port, "test-listener", new MemoryPersistence());
        client.connect();
        // Each message is stored as the topic, a space, then the payload, the form the tests match
        // with has.
        client.subscribe("wo/#", (topic, message) -> received.add(topic + " " + message));
        return client;
    }

    /** Runs the main looper until the condition holds, at most twenty seconds. */
    public static void runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so one that already holds returns without
        // idling; after 400 rounds it returns without failing.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** A keystore with one key, kds, as the app's maker signs its builds with (stubs/release.sh). */
    public static File keystore() throws Exception {
        File keystore = new File(Files.createTempDirectory("key").toFile(), "release.p12");
        // This store password must match the one that certificate and buildApk pass.
        run("keytool", "-genkeypair", "-keystore", keystore.getPath(), "-storepass", "kdsrelease", "-alias", "kds",
                "-dname", "CN=kds", "-keyalg", "RSA", "-validity", "1000");
        return keystore;
    }

    /** The tablet on Wi-Fi "kitchen", channel 6 (2437 MHz), with the address ip. */
    public static void joinWifi(Context context, String ip) throws Exception {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("kitchen");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(List.of(ShadowScanResult.newInstance("kitchen", "00:11:22:33:44:55", "", -50, 2437)));
        wifiState(context, NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
    }

    /**
     * Replaces the Wi-Fi entry of the shadow connectivity service, so a test can move it to any
     * state, for example disconnected after joinWifi.
     */
    public static void wifiState(Context context, NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /**
     * Reads the certificate of the kds key from the PKCS12 store and wraps its encoded bytes in a
     * Signature, for comparison with the signature of a built APK.
     */
    public static Signature certificate(File keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = new java.io.FileInputStream(keystore)) {
            store.load(in, "kdsrelease".toCharArray());
        }
        return new Signature(store.getCertificate("kds").getEncoded());
    }

    /** An APK of this app with versionCode, built by aapt and, given a keystore, signed by jarsigner. */
    public static File buildApk(File dir, int versionCode, File keystore) throws Exception {
        File manifest = new File(Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml");
        // The manifest holds only the package and versionCode, enough for aapt to package an APK
        // without code.
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.fenletor.gokds\" android:versionCode=\"" + versionCode + "\"/>").getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, "goKDS.apk");
        apk.getParentFile().mkdirs();
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
        // Without a keystore the APK stays unsigned.
        if (keystore != null)
            run("jarsigner", "-keystore", keystore.getPath(), "-storepass", "kdsrelease", apk.getPath(), "kds");
        return apk;
    }

    static void run(String tool, String... args) throws Exception {
        // Prefers the tool in the running JDK's bin folder when it is executable; otherwise the
        // name is looked up on PATH.
        File jdkTool = new File(System.getProperty("java.home"), "bin/" + tool);
        List<String> command = new ArrayList<>(List.of(jdkTool.canExecute() ? jdkTool.getPath() : tool));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Output is discarded, so only the exit code tells success; a non-zero code throws with
        // the command line.
        if (process.waitFor() != 0)
            throw new IllegalStateException(command + " failed");
    }

    /** True when the app has logged a message that begins with text. */
    public static boolean logged(String text) {
        // Matches the start of each message across every tag, in the order logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg.startsWith(text))
                return true;
        return false;
    }

    public static boolean has(List<?> received, String part) {
        // Iterates a copy, since MQTT callback threads may add to the list while it is read.
        for (Object message : new ArrayList<>(received))
            if (message.toString().contains(part))
                return true;
        return false;
    }
}
