/*
 * Runs DownloadFileTask against a local HTTP server from Fixture and reads its outcome through
 * ResponseListener. A file whose server Last-Modified matches the local copy is skipped, a file
 * whose time differs is fetched into the download folder, and a body that stalls ends in a
 * failure. In the stalling test the server thread blocks on the hang latch, which tearDown opens
 * before it stops the server.
 */
package com.fenletor.gokds;

import android.content.Context;

import com.fenletor.gokds.common.ConfigManager;
import com.fenletor.gokds.common.ResponseListener;
import com.fenletor.gokds.download.DownloadFileTask;
import com.fenletor.gokds.download.DownloadTask;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileTaskTest {
    HttpServer server;
    final CountDownLatch hang = new CountDownLatch(1);

    @After
    public void tearDown() {
        hang.countDown();
        server.stop(0);
    }

    /**
     * Starts one DownloadFileTask over all the given tasks and returns what its listener reported:
     * ok, the failure message, or cancelled. It idles the main looper until the first report
     * arrives or twenty seconds pass, so a list of one entry means the task reported once.
     */
    List<String> download(Context context, DownloadTask... tasks) throws Exception {
        List<String> results = new ArrayList<>();
        DownloadFileTask download = new DownloadFileTask(context, null, false);
        download.setResponseListener(new ResponseListener() {
            public void responseSuccessfully() { results.add("ok"); }
            public void responseFailed(String msg) { results.add(msg); }
            public void onCancelled() { results.add("cancelled"); }
        });
        download.execute(tasks);
        Fixture.runUntil(() -> !results.isEmpty());
        return results;
    }

    @Test
    public void aFileWhoseLastModifiedMatchesIsNotDownloadedAgainAChangedOneIs() throws Exception {
        File root = Files.createTempDirectory("backoffice").toFile();
        new File(root, "data").mkdirs();
        File same = new File(root, "data/topics.json");
        Files.write(same.toPath(), "{}".getBytes());
        // Both server files get the same whole-second time, which survives the HTTP date's second
        // precision; the local topics copy gets it too, while the local config copy keeps the time
        // writeConfigFiles gave it.
        same.setLastModified(1700000000000L);
        File changed = new File(root, "data/config.json");
        Files.write(changed.toPath(), "{\"new\":1}".getBytes());
        changed.setLastModified(1700000000000L);
        server = Fixture.serve(root, "127.0.0.1", 0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        Context context = Fixture.presetDevice("1", url);
        Fixture.writeConfigFiles(context, url, "tcp://127.0.0.1:9");
        new File(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.TOPIC_FILE_NAME).setLastModified(1700000000000L);
        // Emptying the download folder first lets the asserts tell a fetched file from a leftover.
        new File(ConfigManager.LOCAL_DOWNLOAD_DIR + ConfigManager.TOPIC_FILE_NAME).delete();
        new File(ConfigManager.LOCAL_DOWNLOAD_DIR + ConfigManager.CONFIG_FILE_NAME).delete();

        DownloadTask[] tasks = {new DownloadTask(url + "/data/topics.json", ""), new DownloadTask(url + "/data/config.json", "")};
        // Two tasks still give a single ok, reported once for the whole run.
        assertEquals("[ok]", download(context, tasks).toString());
        assertFalse(tasks[0].needUpdate);
        assertFalse(new File(ConfigManager.LOCAL_DOWNLOAD_DIR + ConfigManager.TOPIC_FILE_NAME).exists());
        assertTrue(tasks[1].needUpdate);
        assertEquals("{\"new\":1}", new String(Files.readAllBytes(new File(ConfigManager.LOCAL_DOWNLOAD_DIR + ConfigManager.CONFIG_FILE_NAME).toPath())));
    }

    @Test
    public void aBodyThatStallsFailsTheDownloadOnItsReadTimeout() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", Fixture.stalls(hang));
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        Context context = Fixture.presetDevice("1", url);
        Fixture.writeConfigFiles(context, url, "tcp://127.0.0.1:9");
        assertEquals("[Download Fail]", download(context, new DownloadTask(url + "/data/config.json", "")).toString());
    }
}
