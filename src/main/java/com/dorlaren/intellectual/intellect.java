package com.dorlaren.intellectual;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Main screen. It shows the intellect page that MainActivity copies into the files directory.
 */
public class intellect extends AppCompatActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl("file://"+getFilesDir().getAbsolutePath()+"/intellect/intellect.html");
    }
}
