/*
 * Plays a video inside a full-screen WebView. onCreate reads the video path from the launching
 * intent and then loads a local HTML player page from the app's files directory. When that page
 * finishes loading, the path is passed to the page's loadVideo function. The page's script can
 * call back through the "Android" bridge to toggle the screen between portrait and landscape.
 */
package com.dorlaren.intellectual;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class watch_video extends AppCompatActivity{

WebView webView;
    int cPos = 0;

    /**
     * Set in onCreate from the "path" extra and read only when the player page finishes loading.
     */
    String video_pth;

    Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_video);
        Intent intent  = getIntent();
        video_pth = intent.getStringExtra("path");

      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
              WindowManager.LayoutParams.FLAG_FULLSCREEN);
      initializeVideo();
    }


    // Bridge exposed to the page's JavaScript as "Android"
    class esther{
        Context context;
        public esther(Context context) {
            this.context = context;

        }
        @JavascriptInterface
        public void switchScreen(){

            landTrait();
        }
    }

    public void initializeVideo(){


        webView = findViewById(R.id.video);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.setKeepScreenOn(true);
        // setInitialScale takes a percentage, so the display density is scaled to 125 percent; for
        // example, density 2.0 gives 250.
        int pixel_den = (int) (getResources().getDisplayMetrics().density * 125);
        webView.setInitialScale(pixel_den);
        webView.addJavascriptInterface(new esther(this),"Android");
        webView.loadUrl("file://"+getFilesDir().getAbsolutePath()+"/intellect/download/video.html");
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // Escape the path so it stays inside the JavaScript string literal
                String safePath = video_pth == null ? null
                        : video_pth.replace("\\", "\\\\").replace("'", "\\'");
                // A missing path extra gives a null safePath, so the concatenation passes the text
                // null to loadVideo.
                webView.loadUrl("Javascript:loadVideo('"+safePath+"')");
                super.onPageFinished(view, url);
            }
        });
    }

    public void landTrait(){

        // Any orientation other than portrait, including undefined, switches to portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The View parameter lets this method serve as a click handler.
     */
    public void endActivi(View view){

       endActivity();
    }

    public void endActivity(){
        super.onBackPressed();
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState, @Nullable PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


}
