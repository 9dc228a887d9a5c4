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

/**
 * Main screen. It shows the intellect page that MainActivity copies into the files directory and
 * hands the page the "intellectual_download" events of download_service.
 */
public class intellect extends AppCompatActivity {
    WebView webView;

    BroadcastReceiver downloads = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Escaped as watch_video escapes its path, so the name stays inside the string literal
            String name = intent.getStringExtra("name");
            String safeName = name == null ? null : name.replace("\\", "\\\\").replace("'", "\\'");
            webView.loadUrl("javascript:downloadEvent('"+intent.getStringExtra("action")+"','"+safeName+"')");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.addJavascriptInterface(new esther(this), "Android");
        webView.loadUrl("file://"+getFilesDir().getAbsolutePath()+"/intellect/intellect.html");
        LocalBroadcastManager.getInstance(this).registerReceiver(downloads, new IntentFilter("intellectual_download"));
    }

    // Bridge exposed to the page's JavaScript as "Android"
    class esther{
        Context context;
        public esther(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void download(String path, String name, String type){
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
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloads);
        super.onDestroy();
    }
}
