/*
 * Runs at startup and forwards to the intellect activity. It colours the screen from theme.dat in
 * external storage. It copies the bundled "intellect" asset tree into internal storage when
 * intellect.html is missing or the stored version marker is not "10". It reads the WebView major
 * version from the user agent. A detected version below 49 shows the update panel, whose buttons
 * call ignoreMessage or updateWebview; otherwise backEvent opens intellect after about a second
 * and this activity finishes.
 */
package com.dorlaren.intellectual;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {
    public String img;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#000000"));
        }

        String background = readPlainFile("theme.dat");
        // Any text containing "#" is passed to Color.parseColor unchanged, so theme.dat must hold
        // a whole colour such as "#1e1e1e". An empty or missing file falls back to white.
        if(background.indexOf("#") == -1){background = "#ffffff";}

        String textColour = "#ffffff";
        // Text turns black only when the background string contains "#ffffff" or "#fefefe". Every
        // other theme gets white text.
        if(background.indexOf("#ffffff") > -1 || background.indexOf("#fefefe") > -1){textColour = "#000000";}

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(background));
        }

        RelativeLayout r = findViewById(R.id.main);
        r.setBackgroundColor(Color.parseColor(background));

        TextView t = findViewById(R.id.textView2);
        t.setTextColor(Color.parseColor(textColour));


//      check if intellect file exists
        if(!(new File(getFilesDir(), "intellect/intellect.html").exists())){
            updateFile("intellect");
        }


        // recopy the intellect files when the stored version differs
        String version = readFile("version.dat");
        // A missing version.dat reads as "", which differs from "10", so the assets are copied and
        // the marker is written.
        if(!version.equals("10")) {
            updateFile("intellect");
            saveFile("version.dat", "10");
        }


        // getWebViewVersion returns 0 when the user agent has no "chrome" token and 1 when parsing
        // fails, so both cases skip the prompt and continue.
        if(getWebViewVersion() < 49 && getWebViewVersion() > 1){
            // this should prompt users to download updated version of webview
            RelativeLayout re = findViewById(R.id.update);
            re.setVisibility(View.VISIBLE);
        }else{
            backEvent();
        }
    }

    public void ignoreMessage(View view){
        backEvent();
    }

    public void updateWebview(View view){
        // Opens the system WebView's listing in the store app, then closes this activity.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"));
        intent.setPackage("com.android.vending");
        startActivity(intent);
        finish();
    }



    // copies asset files into the files directory, recursing into folders
    public boolean updateFile(String path){
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list(path);
            if (files.length > 0) {
                for (String file : files){
                    String ff = path+"/"+file;
                    updateFile(ff);
                }
                return true;
            } else {
                File folder = new File(getFilesDir(), path.substring(0, path.lastIndexOf("/")));
                if (!folder.exists()) {folder.mkdirs(); folder.mkdir();}

                InputStream input = assetManager.open(path);
                // Replaces any existing copy, which is how a version change refreshes the page
                // files.
                FileOutputStream output = new FileOutputStream(new File(getFilesDir(), path));
                try {
                    // available() and one read need not cover the whole asset, so it is read in a loop
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = input.read(buffer)) > 0) {
                        output.write(buffer, 0, length);
                    }
                    input.close();
                    output.close();
                }catch (Exception e){}
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }


    //this code checks for the version of inbuilt webview software
    public Integer getWebViewVersion(){
        // Builds a throwaway WebView to read its default user agent. It takes the text from
        // "chrome" up to the next dot and keeps only the digits, so "chrome/96.0.4664.45" becomes
        // "chrome/96" and then 96.
        WebView webView = new WebView(this);
        String useragent = webView.getSettings().getUserAgentString();
        String la = useragent.toLowerCase();
        int currentVersion = 0;
        if(la.indexOf("chrome") > -1){
            try {
                String to = la.substring(la.indexOf("chrome"), la.indexOf(".", la.indexOf("chrome")));
                currentVersion = Integer.parseInt(to.replaceAll("[^0-9]", ""));
            }catch (Exception e){currentVersion = 1;}
        }
        return currentVersion;
    }

    // reads a file from the external files directory
    public String readPlainFile(String name) {
        String val = "";
        File get = new File(getExternalFilesDir(null), name);
        try {
            FileInputStream fis = new FileInputStream(get);
            byte[] data = new byte[fis.available()];
            fis.read(data);
            fis.close();
            val = new String(data);
        } catch (Exception e) {}
        return val;
    }
    public String readFile(String name) {
        String val = "";
        File get = new File(getFilesDir(), name);
        try {
            FileInputStream fis = new FileInputStream(get);
            byte[] data = new byte[fis.available()];
            fis.read(data);
            fis.close();
            val = new String(data);
        } catch (Exception e) {}
        return val;
    }

    /**
     * Overwrites the file in internal storage and always returns "".
     */
    public String saveFile(String name, String mes){
        File file = new File(getFilesDir(), name);
        try {
            FileOutputStream output = new FileOutputStream(file);
            try {
                output.write(mes.getBytes());
            } finally {
                output.close();
            }
        } catch (Exception e) {}
        return "";
    }
    public void backEvent(){
        // Fires once after one second on the UI thread: it starts intellect, shuts its own
        // scheduler down so the fixed-rate task does not repeat, and finishes this activity.
        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate
                (new Runnable() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Intent en = new Intent(getApplicationContext(), intellect.class);
                                startActivity(en);
                                scheduler.shutdown();
                                scheduler.shutdownNow();
                                finish();
                            }
                        });
                    }
                }, 1, 1, TimeUnit.SECONDS);
    }
}
