/*
 * Checks how the app handles an uncaught exception. A local HTTP server records every request, a
 * worker thread throws, and the test waits until a crash post has arrived and an alarm to reopen
 * the splash screen is scheduled. The backoffice URL preset for the device points at that server's
 * random port.
 */
package com.fenletor.gokds;

import android.app.AlarmManager;
import android.content.Context;

import com.fenletor.gokds.ui.SplashScreen;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    HttpServer server;

    @After
    public void tearDown() {
        // Removes any security manager set during the test before the server is stopped.
        System.setSecurityManager(null);
        if (server != null)
            server.stop(0);
    }

    @Test
    public void aCrashIsReportedToTheBackOfficeThenTheAppRestartsFromTheSplashScreen() throws Exception {
        List<String> posts = new CopyOnWriteArrayList<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each record is the request URI, a space, then the URL-decoded body, so assertions
            // can check the path and the form fields in one string.
            posts.add(exchange.getRequestURI() + " " + URLDecoder.decode(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        Context context = Fixture.presetDevice("1", "http://127.0.0.1:" + server.getAddress().getPort());
        Fixture.trapExit();

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("kitchen on fire");
        });
        thread.start();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Polls up to 200 times, every 50 ms, for about ten seconds in all, and stops once a post
        // exists and a restart alarm is set.
        for (int i = 0; i < 200 && (posts.isEmpty() || restartAlarm(alarms) == null); i++)
            Thread.sleep(50);

        assertEquals(1, posts.size());
        String post = posts.get(0);
        assertTrue(post, post.startsWith("/service.ashx?action=saveDeviceLog "));
        assertTrue(post, post.contains("status=crushReport"));
        assertTrue(post, post.contains("kitchen on fire"));
        assertTrue(post, post.contains("androidID=" + Fixture.ANDROID_ID));
        assertEquals(SplashScreen.class.getName(), restartAlarm(alarms).getComponent().getClassName());
    }

    /**
     * Returns the saved intent of the first scheduled alarm whose pending intent starts an
     * activity, or null while none is scheduled yet.
     */
    static android.content.Intent restartAlarm(AlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (alarm.operation != null && shadowOf(alarm.operation).isActivity())
                return shadowOf(alarm.operation).getSavedIntent();
        return null;
    }
}
