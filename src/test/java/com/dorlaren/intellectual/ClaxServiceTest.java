/*
 * Tests clax_service end to end against NotifyServer, which runs as a separate JVM on a free local
 * port. The server's URL goes in the "notify.address" system property. Notifications are queued
 * for a user with a POST, then the user signs in through intellect's bridge. The first test checks
 * that the three notifications are shown and that tapping one hands its action back to the page.
 * The second test checks that signing out with "none" makes the service stop itself.
 */
package com.dorlaren.intellectual;

import static com.dorlaren.intellectual.MainActivityTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ClaxServiceTest {
    Application app = RuntimeEnvironment.getApplication();
    Process server;
    String address;

    /** Starts the stand-in as the README does, and points the app at it. */
    @Before
    public void startServer() throws Exception {
        int port;
        // The port is only reserved while this socket is open; it is released again before the
        // child process binds it.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        // Runs the single-file source with the same JDK. The relative path is resolved from the
        // working directory, which the child inherits from the test JVM.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/NotifyServer.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        // Blocks until the server prints its "listening" line, which comes only after
        // server.start. Because stderr is merged into the same stream, a startup error also ends
        // this wait.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // Ends with "me=" so that each user name can be appended.
        address = "http://127.0.0.1:" + port + "/php/notification.php?type=all&me=";
        System.setProperty("notify.address", address);
    }

    @After
    public void stopServer() {
        server.destroy();
        // Cleared so that the next test sees only the address of its own server.
        System.clearProperty("notify.address");
    }

    /**
     * Takes the next queued start intent, so each call uses up one startService. startCommand
     * passes flags 0 and startId 1.
     */
    clax_service runStartedService() {
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(clax_service.class.getName(), sent.getComponent().getClassName());
        return Robolectric.buildService(clax_service.class, sent).create().startCommand(0, 1).get();
    }

    @Test
    public void signedInUserGetsNotificationsThatOpenIntellect() throws Exception {
        HttpURLConnection queue = (HttpURLConnection) new URL(address + "ann").openConnection();
        queue.setDoOutput(true);
        // One body holds all three groups; the server adds them to ann's queue in a single entry.
        queue.getOutputStream().write(("[clax][title=Maths][message=Class at 9][action=clax:12]{clax}"
                + "[chat][title=Bo][message=Hello][action=chat:3]{chat}"
                + "[invite][title=Club][message=Join us][action=invite:5]{invite}").getBytes());
        assertEquals(200, queue.getResponseCode());

        ActivityController<intellect> controller = Robolectric.buildActivity(intellect.class).setup();
        // Uses up the start from intellect's onCreate, so the call at 187 gets the start sent by
        // setLogin.
        runStartedService();
        intellect.esther bridge = (intellect.esther) shadowOf(controller.get().webView).getJavascriptInterface("Android");
        bridge.setLogin("ann");
        assertEquals("ann", read(new File(app.getFilesDir(), "login")));
        runStartedService();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls for up to about 10 seconds, because the service fetches the notifications off the
        // main thread.
        DownloadServiceTest.await(() -> shadowOf(manager).getAllNotifications().size() == 3);
        Map<String, Notification> shown = new HashMap<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Keyed by title, so the test assumes nothing about the order in which they are
            // posted.
            shown.put(n.extras.getString(Notification.EXTRA_TITLE), n);
        }
        assertEquals("Class at 9", shown.get("Maths").extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Hello", shown.get("Bo").extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Join us", shown.get("Club").extras.getString(Notification.EXTRA_TEXT));

        Intent tap = shadowOf(shown.get("Club").contentIntent).getSavedIntent();
        assertEquals(intellect.class.getName(), tap.getComponent().getClassName());
        // Runs onNewIntent, whose setIntent makes getNotify return the tapped action "invite:5".
        controller.newIntent(tap);
        assertEquals("invite:5", bridge.getNotify());
    }

    @Test
    public void signingOutStopsTheService() throws Exception {
        intellect screen = Robolectric.buildActivity(intellect.class).setup().get();
        // Drops the start from onCreate, so runStartedService gets the start that setLogin sends.
        shadowOf(app).clearStartedServices();
        ((intellect.esther) shadowOf(screen.webView).getJavascriptInterface("Android")).setLogin("none");
        assertTrue(shadowOf(runStartedService()).isStoppedBySelf());
    }
}
