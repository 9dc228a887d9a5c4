/*
 * Tests the downloads screen and the video player. The first test puts a video in files/download
 * and a failed queue record in place. It then opens Download through intellect's openDownloads and
 * works through Download's bridge: listing, status, a thumbnail, live queue watching, playback,
 * retry and deletion. The second test checks that watch_video loads video.html, passes the escaped
 * path to the page once it has loaded, turns to landscape on request and closes when its extra
 * button is clicked.
 */
package com.dorlaren.intellectual;

import static com.dorlaren.intellectual.MainActivityTest.read;
import static com.dorlaren.intellectual.MainActivityTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void downloadsScreenListsPlaysRetriesAndDeletes() throws Exception {
        File video = new File(app.getFilesDir(), "download/v.mp4");
        write(video, "video");
        File queue = new File(app.getExternalFilesDir(null), "queue");
        // The record's name without ".gad", "b.bin42", is the f_name that the bridge reports and
        // takes back.
        File record = new File(queue, "b.bin42.gad");
        write(record, "[file][type=other][network=http://127.0.0.1:9/b.bin][path=/b.bin][size=0][stop=fail]{file}");

        intellect main = Robolectric.buildActivity(intellect.class).setup().get();
        ((intellect.esther) shadowOf(main.webView).getJavascriptInterface("Android")).openDownloads();
        // Built from the intent that openDownloads started, as a real launch would be.
        Download screen = Robolectric.buildActivity(Download.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("file://" + app.getFilesDir() + "/intellect/download/download.html", shadowOf(screen.webView).getLastLoadedUrl());
        // Opening the screen leaves "1" in notification/video.dat.
        assertEquals("1", read(new File(app.getExternalFilesDir(null), "notification/video.dat")));
        Download.esther bridge = (Download.esther) shadowOf(screen.webView).getJavascriptInterface("Android");

        Gad videos = new Gad(bridge.getDownloads());
        // getDownloads returns a Gad with the count in "end" and one "tagN" group per video,
        // holding its path and its extension as the type.
        assertEquals("1", videos.getDataAt("num", "end"));
        assertEquals(video.getAbsolutePath(), videos.getDataAt("path", "tag0"));
        assertEquals("mp4", videos.getDataAt("type", "tag0"));
        Gad downloading = new Gad(bridge.getDownloading());
        assertEquals("b.bin42", downloading.getDataAt("f_name", "tag0"));
        assertEquals("fail", downloading.getDataAt("status", "tag0"));
        assertEquals("fail", bridge.getStatus("b.bin42"));

        // Registers a frame at 6,000,000 µs (6 s) for this path, so getImage has a frame to draw a
        // thumbnail from.
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 6000000, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        File thumb = new File(bridge.getImage(video.getAbsolutePath()));
        assertTrue(thumb.length() > 0);
        bridge.deleteImage(thumb.getAbsolutePath());
        assertFalse(thumb.exists());

        bridge.realtimeDownload();
        write(new File(queue, "c.bin7.gad"), "[file][stop=false]{file}");
        // After realtimeDownload, a new queue record makes the screen call
        // javascript:loadDownload().
        DownloadServiceTest.await(() -> "javascript:loadDownload()".equals(shadowOf(screen.webView).getLastLoadedUrl()));

        bridge.playVideo(video.getAbsolutePath());
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(watch_video.class.getName(), play.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), play.getStringExtra("path"));

        shadowOf(app).clearStartedServices();
        // Rebuilds the download_service start from the record (network, name, type) and deletes
        // the record, as the asserts below show.
        bridge.tryAgain("b.bin42");
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(download_service.class.getName(), again.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/b.bin", again.getStringExtra("path"));
        assertEquals("b.bin", again.getStringExtra("name"));
        assertEquals("other", again.getStringExtra("type"));
        assertFalse(record.exists());

        // deleteAll takes a Gad that holds a count under "end" and the paths as a "path" list.
        bridge.deleteAll("[end][end=1]{end}[path][path0=" + video.getAbsolutePath() + "]{path}");
        assertFalse(video.exists());
    }

    @Test
    public void videoPlayerLoadsThePathAndTurns() {
        // The apostrophe checks that the path is escaped before it goes into the JavaScript
        // string.
        Intent play = new Intent(app, watch_video.class).putExtra("path", "/v/it's.mp4");
        watch_video player = Robolectric.buildActivity(watch_video.class, play).setup().get();
        String page = "file://" + app.getFilesDir() + "/intellect/download/video.html";
        assertEquals(page, shadowOf(player.webView).getLastLoadedUrl());
        // The shadow WebView only records URLs and loads nothing, so the test calls onPageFinished
        // itself.
        shadowOf(player.webView).getWebViewClient().onPageFinished(player.webView, page);
        // The code under test writes "Javascript:" with a capital J, and this line expects exactly
        // that.
        assertEquals("Javascript:loadVideo('/v/it\\'s.mp4')", shadowOf(player.webView).getLastLoadedUrl());

        ((watch_video.esther) shadowOf(player.webView).getJavascriptInterface("Android")).switchScreen();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        ((ViewGroup) player.webView.getParent()).getChildAt(1).performClick();
        assertTrue(player.isFinishing());
    }
}
