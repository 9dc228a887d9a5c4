/*
 * Tests download_service through intellect's bridge against an HttpServer in the same process. The
 * server returns 20000 bytes from /file in two halves, and the second half waits on a
 * CountDownLatch gate. While it waits, a test can see the intermediate state: the "started" page
 * event and the record files in the external "queue" folder. The tests then check where the file
 * lands, the javascript:downloadEvent URL the page last loaded, the result notification, the queue
 * records and the stopSelf ids.
 */
package com.dorlaren.intellectual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Filled in serve with i cast to byte, a repeating 0..255 pattern, so a lost, duplicated or
     * reordered chunk fails assertArrayEquals.
     */
    static final byte[] BYTES = new byte[20000];
    Application app = RuntimeEnvironment.getApplication();
    HttpServer server;
    /**
     * volatile because handler threads read it. A latch with count 0 never blocks, so tests that
     * never set gate get the whole body at once.
     */
    volatile CountDownLatch gate = new CountDownLatch(0);
    intellect screen;

    @Before
    public void serve() throws Exception {
        for (int i = 0; i < BYTES.length; i++) BYTES[i] = (byte) i;
        // Port 0 picks a free port. The cached pool gives each request its own thread, so a
        // handler that waits on its latch does not hold back a second download.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // Half the bytes, then the rest once the gate that was set at the request opens
        server.createContext("/file", exchange -> {
            CountDownLatch mine = gate;
            // The full length of 20000 is declared up front, so a client sees a short body if the
            // handler stops early.
            exchange.sendResponseHeaders(200, BYTES.length);
            OutputStream out = exchange.getResponseBody();
            out.write(BYTES, 0, BYTES.length / 2);
            out.flush();
            // If interrupted, the handler returns without sending the second half.
            try { mine.await(); } catch (InterruptedException e) { return; }
            out.write(BYTES, BYTES.length / 2, BYTES.length - BYTES.length / 2);
            out.close();
        });
        server.start();
        screen = Robolectric.buildActivity(intellect.class).setup().get();
        // Drops clax_service's start from intellect's onCreate, so that ask receives
        // download_service's intent.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    String address(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Asks intellect's page bridge for a download and returns the intent it sent. */
    Intent ask(String path, String name, String type) {
        ((intellect.esther) shadowOf(screen.webView).getJavascriptInterface("Android")).download(path, name, type);
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(download_service.class.getName(), sent.getComponent().getClassName());
        return sent;
    }

    ServiceController<download_service> download(String path, String name, String type) {
        // Uses startId 1; the test at 362 sends the second download with startId 2.
        return Robolectric.buildService(download_service.class, ask(path, name, type)).create().startCommand(0, 1);
    }

    /**
     * Checks up to 200 times, 50 ms apart (about 10 s), and idles the main looper each time so
     * that queued broadcasts and WebView calls run. The final assertion fails if the condition
     * never came true.
     */
    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    String page() {
        return shadowOf(screen.webView).getLastLoadedUrl();
    }

    Notification posted(String name) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Only a notification with a text counts, so one with the same title and no text is
            // skipped.
            if (name.equals(n.extras.getString(Notification.EXTRA_TITLE)) && n.extras.getString(Notification.EXTRA_TEXT) != null) {
                return n;
            }
        }
        return null;
    }

    String result(String name) {
        Notification n = posted(name);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    File queue() {
        return new File(app.getExternalFilesDir(null), "queue");
    }

    @Test
    public void fileDownloadLandsInPordAndThePageHearsOfIt() throws Exception {
        // Holds the second half back so the "started' event can be seen before the download
        // finishes.
        gate = new CountDownLatch(1);
        download(address("/file"), "a.bin", "other");
        await(() -> "javascript:downloadEvent('started','a.bin')".equals(page()));
        gate.countDown();
        await(() -> "javascript:downloadEvent('finish','a.bin')".equals(page()));

        // Keeps the part of the external files path before the first "Android". A path such as
        // /sdcard/Android/data/x/files gives /sdcard/ and then pord/a.bin. A path without
        // "Android" is kept whole.
        File pord = new File(app.getExternalFilesDir(null).getAbsolutePath().split("Android")[0], "pord/a.bin");
        assertArrayEquals(BYTES, Files.readAllBytes(pord.toPath()));
        assertEquals("Download complete", result("a.bin"));
        // A finished download leaves no record in the queue.
        assertEquals(0, queue().list().length);
        // The result opens the file through the app's FileProvider, not a file URI
        Intent open = shadowOf(posted("a.bin").contentIntent).getSavedIntent();
        assertEquals("content", open.getData().getScheme());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void videoDownloadMovesToFilesDownload() throws Exception {
        download(address("/file"), "v.mp4", "video");
        await(() -> "javascript:downloadEvent('finish','v.mp4')".equals(page()));
        assertArrayEquals(BYTES, Files.readAllBytes(new File(app.getFilesDir(), "download/v.mp4").toPath()));
        assertFalse(new File(app.getExternalFilesDir(null), "download/v.mp4").exists());
        assertEquals("Download complete", result("v.mp4"));
    }

    @Test
    public void anEarlierDownloadEndingLeavesTheServiceRunningForALaterOne() throws Exception {
        // The first request waits on first, which this test opens by itself.
        CountDownLatch first = gate = new CountDownLatch(1);
        ServiceController<download_service> service = download(address("/file"), "d1.mp4", "video");
        // Waits for d1's record, so d1's request has already taken first before the gate is
        // swapped.
        await(() -> queue().exists() && queue().list().length == 1);
        CountDownLatch second = gate = new CountDownLatch(1);
        // Same service instance, a second start with startId 2, as a second startService would
        // give.
        service.withIntent(ask(address("/file"), "d2.mp4", "video")).startCommand(0, 2);
        await(() -> queue().list().length == 2);
        first.countDown();
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        // stopSelf(1) does not stop a service that has since received startId 2, so d2 keeps
        // running.
        assertEquals(1, shadowOf(service.get()).getStopSelfId());
        second.countDown();
        await(() -> shadowOf(service.get()).getStopSelfId() == 2);
    }

    @Test
    public void failedAddressLeavesAFailRecord() throws Exception {
        // No context is mapped for /missing, so HttpServer answers 404.
        download(address("/missing"), "b.bin", "other");
        await(() -> "javascript:downloadEvent('error','b.bin')".equals(page()));
        assertEquals("Download error", result("b.bin"));
        File[] records = queue().listFiles((dir, n) -> n.startsWith("b.bin") && n.endsWith(".gad"));
        assertEquals(1, records.length);
        Gad record = new Gad(new String(Files.readAllBytes(records[0].toPath())));
        // The record keeps stop=fail and the address under "network", which Download's tryAgain
        // reads back.
        assertEquals("fail", record.getDataAt("stop", "file"));
        assertEquals(address("/missing"), record.getDataAt("network", "file"));
    }

    @Test
    public void deletedRecordCancelsTheDownload() throws Exception {
        gate = new CountDownLatch(1);
        download(address("/file"), "c.bin", "other");
        await(() -> queue().exists() && queue().list().length == 1);
        // Deleting the record while the body is held back makes the service cancel once the gate
        // opens.
        for (File record : queue().listFiles()) record.delete();
        gate.countDown();
        await(() -> "javascript:downloadEvent('error','c.bin')".equals(page()));
        assertEquals("Download cancelled", result("c.bin"));
        // A cancelled download leaves no partial file behind.
        assertFalse(new File(app.getExternalFilesDir(null).getAbsolutePath().split("Android")[0], "pord/c.bin").exists());
    }
}
