/*
 * Robolectric tests of the launcher screen. A first launch copies the pages into files/intellect
 * and writes "10" to version.dat; a timer then opens intellect, and the launcher finishes. A
 * different stored version makes it copy the pages again. A theme saved through intellect's bridge
 * colours the launch screen. An old WebView user agent shows the update panel, which has a
 * continue button and a store button. Other test classes reuse the static helpers.
 */
package com.dorlaren.intellectual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Context app = RuntimeEnvironment.getApplication();

    /** Starts the launcher activity from the launch intent, as a launcher would. */
    static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Uses the launch intent, so the test follows whatever launcher activity the manifest
        // declares.
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, start).setup().get();
    }

    /** Waits for MainActivity's timer and returns the screen it opened, started with its intent. */
    static Activity next(Activity from) throws Exception {
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(from).getNextStartedActivity();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        return c.setup().get();
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        // Creates missing parent folders and replaces any earlier content.
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(text.getBytes()); }
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void firstLaunchCopiesPagesAndOpensIntellect() throws Exception {
        Activity main = launch();
        File files = app.getFilesDir();
        assertTrue(new File(files, "intellect/intellect.html").length() > 0);
        assertTrue(new File(files, "intellect/download/download.html").length() > 0);
        assertTrue(new File(files, "intellect/download/video.html").length() > 0);
        // The version value that a later launch compares against (see otherVersionCopiesAgain).
        assertEquals("10", read(new File(files, "version.dat")));

        Activity screen = next(main);
        assertTrue(main.isFinishing());
        assertTrue(screen instanceof intellect);
        WebView web = ((intellect) screen).webView;
        String url = shadowOf(web).getLastLoadedUrl();
        // Printed only as a trace of where the launch ended up; nothing asserts on it.
        System.out.println("Launch reached " + screen.getClass().getSimpleName() + " showing " + url);
        assertEquals("file://" + files.getAbsolutePath() + "/intellect/intellect.html", url);
    }

    @Test
    public void otherVersionCopiesAgain() throws Exception {
        File page = new File(app.getFilesDir(), "intellect/intellect.html");
        write(page, "old");
        // "9" differs from the "10" written by the app, so the launch copies the pages again over
        // "old".
        write(new File(app.getFilesDir(), "version.dat"), "9");
        launch();
        assertTrue(read(page).contains("<html"));
        assertEquals("10", read(new File(app.getFilesDir(), "version.dat")));
    }

    private void assertTheme(String theme, int background, int text) throws Exception {
        // Saves the theme through intellect's setTheme, so the next launch reads it from
        // theme.dat.
        intellect screen = Robolectric.buildActivity(intellect.class).setup().get();
        ((intellect.esther) shadowOf(screen.webView).getJavascriptInterface("Android")).setTheme(theme);
        Activity main = launch();
        assertEquals(background, ((ColorDrawable) main.findViewById(R.id.main).getBackground()).getColor());
        assertEquals(text, ((TextView) main.findViewById(R.id.textView2)).getCurrentTextColor());
        assertEquals(background, main.getWindow().getStatusBarColor());
    }

    @Test
    public void themeColoursTheLaunchScreen() throws Exception {
        // A dark colour gets white text. "#ffffff" gets black text. "blue" gets a white background
        // and black text, as the test expects.
        assertTheme("#123456", Color.parseColor("#123456"), Color.WHITE);
        assertTheme("#ffffff", Color.WHITE, Color.BLACK);
        assertTheme("blue", Color.WHITE, Color.BLACK);
    }

    @Test
    public void oldWebViewShowsTheUpdatePanel() throws Exception {
        // Chrome 45 in the user agent marks the WebView as old. The finally block resets it so
        // other tests see the default.
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 5.0) Chrome/45.0.2454.94 Mobile Safari/537.36");
        try {
            Activity main = launch();
            assertEquals(View.VISIBLE, main.findViewById(R.id.update).getVisibility());
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            // While the panel is showing, the timer does not move on to another screen.
            assertEquals(null, shadowOf(main).getNextStartedActivity());

            ((ViewGroup) main.findViewById(R.id.update)).getChildAt(1).performClick();
            assertTrue(next(main) instanceof intellect);

            Activity again = launch();
            ((ViewGroup) again.findViewById(R.id.update)).getChildAt(2).performClick();
            Intent store = shadowOf(again).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("com.android.vending", store.getPackage());
            assertEquals("https://play.google.com/store/apps/details?id=com.google.android.webview", store.getDataString());
            assertTrue(again.isFinishing());
        } finally {
            RoboWebSettings.setDefaultUserAgentOverride(null);
        }
    }
}
