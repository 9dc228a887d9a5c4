/*
 * Hosts the main WebView page and gives it a JavaScript bridge named "Android". Through the bridge
 * the page starts downloads, opens the downloads screen, stores the login and theme files and
 * reads the action of a tapped notification. The receiver passes each local
 * "intellectual_download" broadcast to the page as a javascript:downloadEvent call. onCreate
 * registers the receiver and onDestroy removes it. onNewIntent swaps in the new intent and reloads
 * the page, so getNotify always reads the newest "notify" extra.
 */
package com.dorlaren.intellectual;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Main screen. It shows the intellect page that MainActivity copies into the files directory and
 * hands the page the "intellectual_download" events of download_service. It starts clax_service,
 * whose notifications open it again with the action in the "notify" extra.
 */
public class intellect extends AppCompatActivity {
    /**
     * Created in onCreate; the tests reach the bridge through this field.
     */
    WebView webView;

    /**
     * LocalBroadcastManager delivers on the main thread, which is where the WebView calls below
     * must run.
     */
    BroadcastReceiver downloads = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Escaped as watch_video escapes its path, so the name stays inside the string literal
            String name = intent.getStringExtra("name");
            // For example, it's.mp4 becomes it\'s.mp4. A null name stays null and is concatenated
            // as the text "null".
            String safeName = name == null ? null : name.replace("\\", "\\\\").replace("'", "\\'");
            // For action "finish" and name "a.bin" this loads
            // javascript:downloadEvent('finish','a.bin'), the URL DownloadServiceTest waits for.
            webView.loadUrl("javascript:downloadEvent('"+intent.getStringExtra("action")+"','"+safeName+"')");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        // Both the bridge and the javascript: URLs need JavaScript enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        // WebView injects an interface only on the next page load, so this has to come before
        // loadUrl.
        webView.addJavascriptInterface(new esther(this), "Android");
        webView.loadUrl("file://"+getFilesDir().getAbsolutePath()+"/intellect/intellect.html");
        // Unregistered in onDestroy; a receiver left registered would keep calling a destroyed
        // WebView.
        LocalBroadcastManager.getInstance(this).registerReceiver(downloads, new IntentFilter("intellectual_download"));
        // Runs on every onCreate; ClaxServiceTest expects this start before any login is set.
        startService(new Intent(getApplicationContext(), clax_service.class));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A tapped notification brings its action, which the reloaded page reads with getNotify
        setIntent(intent);
        // Without setIntent, getIntent keeps returning the first launch intent, and getNotify
        // would give a stale action.
        webView.reload();
    }

    /**
     * Replaces the whole file with mes in the platform charset. Every exception is swallowed, so
     * the caller never learns that a write failed.
     */
    public void saveFile(File file, String mes){
        try {
            FileOutputStream output = new FileOutputStream(file);
            output.write(mes.getBytes());
            output.close();
        } catch (Exception e) {}
    }

    // Bridge exposed to the page's JavaScript as "Android"
    class esther{
        Context context;
        public esther(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void download(String path, String name, String type){
            // The extras go through unchanged; the tests use the types "video" and "other".
            Intent intent = new Intent(getApplicationContext(), download_service.class);
            intent.putExtra("path", path);
            intent.putExtra("name", name);
            intent.putExtra("type", type);
            startService(intent);
        }

        @JavascriptInterface
        public void openDownloads(){
            startActivity(new Intent(getApplicationContext(), Download.class));
        }

        // The user that clax_service polls for; the page's Sign out writes "none"
        @JavascriptInterface
        public void setLogin(String me){
            saveFile(new File(getFilesDir(), "login"), me);
            // Restarted so the service picks up the new user; with "none" it stops itself, as
            // ClaxServiceTest checks.
            startService(new Intent(getApplicationContext(), clax_service.class));
        }

        // The colour MainActivity reads at the next launch
        @JavascriptInterface
        public void setTheme(String colour){
            saveFile(new File(getExternalFilesDir(null), "theme.dat"), colour);
        }

        @JavascriptInterface
        public String getNotify(){
            String notify = getIntent().getStringExtra("notify");
            // Gives "" instead of null, so the page always receives a string.
            return notify == null ? "" : notify;
        }
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, the reverse of the order in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloads);
        super.onDestroy();
    }
}
