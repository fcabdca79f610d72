/*
 * Starts MainActivity on a preset device and checks through its log lines that it hides the system
 * bars through a root shell. After an uncaught exception on another thread, it checks that the
 * bars are shown again. System.exit is trapped so the crash handling can end the process without
 * ending the test JVM.
 */
package com.fenletor.gokds;

import android.content.Context;

import com.fenletor.gokds.ui.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KioskBarsTest {
    static final String HIDE = "root shell: service call activity 42 s16 com.android.systemui";
    static final String SHOW = "root shell: am startservice -n com.android.systemui/.SystemUIService";
    HttpServer server;

    @After
    public void tearDown() throws InterruptedException {
        // the crashed app ends its process: it must have tried before exits are let through again
        for (int i = 0; i < 200 && !Fixture.exitCalled; i++)
            Thread.sleep(50);
        // Only after the exit attempt, or ten seconds, is the trap removed and the su property
        // cleared.
        System.setSecurityManager(null);
        System.clearProperty("su");
        server.stop(0);
    }

    @Test
    public void theSystemBarsAreHiddenOnTheScreenAndShownAgainAfterACrashReport() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any request gets an empty 200 answer.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The su system property points at the stub script in the stubs folder.
        System.setProperty("su", new File("stubs/su").getAbsolutePath());
        Context context = Fixture.presetDevice("1", "http://127.0.0.1:" + server.getAddress().getPort());
        Fixture.writeConfigFiles(context, "http://127.0.0.1:9", "tcp://127.0.0.1:9");
        Fixture.trapExit();

        Robolectric.buildActivity(MainActivity.class).setup();
        Fixture.runUntil(() -> Fixture.logged(HIDE));
        assertTrue(Fixture.logged(HIDE));
        // SHOW must not appear before the crash, so the later assert shows that the crash caused
        // it.
        assertFalse(Fixture.logged(SHOW));

        // The exception goes uncaught on a fresh thread and so reaches the default uncaught
        // exception handler.
        new Thread(() -> {
            throw new IllegalStateException("kitchen on fire");
        }).start();
        Fixture.runUntil(() -> Fixture.logged(SHOW));
        assertTrue(Fixture.logged(SHOW));
    }
}
