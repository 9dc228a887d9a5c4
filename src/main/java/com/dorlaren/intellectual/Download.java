/*
 * Hosts a local page in a WebView and gives it a JavaScript bridge named "Android", through which
 * the page lists finished videos in files/download and queued downloads described by .gad files in
 * the external queue folder, reads their progress and status, removes or retries them, and makes
 * thumbnails. Bridge methods return text in the Gad bracket format, which the page parses. The
 * volatile download counter holds the number of queue files last seen, and the once-per-second
 * monitor started by realtimeDownload compares against it. When the count changes, the monitor
 * asks the page to reload both lists and rewrites notification/video.dat. onDestroy stops that
 * monitor.
 */
package com.dorlaren.intellectual;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Download extends AppCompatActivity {
    WebView webView;
    /**
     * Stays null until the page calls realtimeDownload, so onDestroy's shutdown can throw, and its
     * catch absorbs that.
     */
    ScheduledExecutorService scheduler;
    /**
     * Written from the bridge thread and read on the UI thread, hence volatile. getDownloading
     * sets it to the current queue size and tryAgain resets it to 0, which forces the next monitor
     * tick to reload the lists.
     */
    public volatile int download = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        // Clears thumbnails that getImage cached in earlier runs.
        deleteAllImage();

        WebView chart = findViewById(R.id.web);
        chart.getSettings().setJavaScriptEnabled(true);
        chart.getSettings().setSupportZoom(false);

        float density = getResources().getDisplayMetrics().density;
        // A screen density of 3.0, for example, gives an initial scale of 375 percent. Below 2.0
        // the WebView keeps its default scale.
        if(density >= 2.0){chart.setInitialScale((int) (density * 125));}

        webView = findViewById(R.id.web);
        // Exposes the @JavascriptInterface methods of esther to the page as window.Android.
        webView.addJavascriptInterface(new esther(this), "Android");
        webView.loadUrl("file://"+getFilesDir().getAbsolutePath()+"/intellect/download/download.html");

        File notdir = new File(getExternalFilesDir(null),"notification/");
        if (!notdir.exists()) {notdir.mkdirs(); notdir.mkdir();}
        try {
            File notfile = new File(getExternalFilesDir(null),"notification/video.dat");
            FileOutputStream fos = new FileOutputStream(notfile);
            File dir = new File(getFilesDir(), "download/");
            // The count of finished downloads is stored as decimal text, so four files give "4".
            // If the path is not a directory, list() returns null, and the resulting exception is
            // swallowed.
            String vid = dir.exists()?String.valueOf(dir.list().length):"0";
            fos.write(vid.getBytes());
            fos.close();
        } catch (Exception e){}
        // Portrait without the fullscreen flag, matching what MainActivity sets.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    class esther{
        Context context;
        public esther(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void playVideo(String url){
            Intent intent = new Intent(getApplicationContext(), watch_video.class);
            intent.putExtra("path", url);
            startActivity(intent);
        }

        @JavascriptInterface
        public String getDownloads(){
            String dat = "";
            File dir = new File(getFilesDir(), "download/");
            try {
                if(dir.exists()){
                    String[] files = dir.list();
                    if(files.length > 0){
                        for (int i = 0; i < files.length; i++){
                            File file = new File(getFilesDir(), "download/" + files[i]);
                            dat += "[tag" + String.valueOf(i) + "]";
                            dat += "[name=" + file.getName() + "]";
                            dat += "[size=" + String.valueOf(file.length()) + "]";
                            dat += "[path=" + file.getAbsolutePath() + "]";
                            // Takes the text after the last dot. A name with no dot gives index
                            // -1+1=0, so the whole name becomes the type.
                            dat += "[type=" + file.getName().substring(file.getName().lastIndexOf(".") + 1) + "]";
                            String date = "";
                            // Reading the creation time needs the java.nio.file API from Android
                            // 8.0. On older versions the date is left empty.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                date += new SimpleDateFormat("dd-MM-yyyy  HH:mm").format(new Date(Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis()));
                            }
                            dat += "[date=" + date + "]";
                            dat += "{tag" + String.valueOf(i) + "}";
                        }
                        dat += "[end][num=" + String.valueOf(files.length) + "]{end}";
                    }else {
                        dat = "";
                    }
                }else{
                    dat = "";
                }

            }catch (Exception e){}
            return dat;
        }


        @JavascriptInterface
        public String getDownloading(){
            String dat = "";
            File dir = new File(getExternalFilesDir(null), "queue/");
            try {
                if(dir.exists()){


                    File[] files = dir.listFiles();
                    // Counts every file in the folder, including ones without ".gad", which
                    // matches what the monitor compares against.
                    download = files.length;
                    if(files.length > 0){
                        dat = "[end][num="+ String.valueOf(files.length) +"]{end}";
                        for(int i = 0; i < files.length; i++){
                            String name = files[i].getName();
                            String fname  = "";
                            String url  = "";
                            if(name.indexOf(".gad") > -1){
                                fname = name.substring(0, name.indexOf(".gad"));
                                Gad gad = new Gad(readfromFile(files[i]));
                                url = gad.getDataAt("path", "file");
                                dat += "[tag"+String.valueOf(i)+"]"+"[f_name="+fname+"]";
                                // Only when the stored path has both "/" and "." does the entry
                                // get name, size, type, status and its closing {tagN}.
                                if(url.lastIndexOf("/") > -1 && url.lastIndexOf(".") > -1){
                                    String fname2 = url.substring(url.lastIndexOf("/") + 1);
                                    dat += "[name="+fname2+"]";
                                    dat += "[size="+gad.getDataAt("size", "file")+"]";
                                    dat += "[type="+fname2.substring(fname2.lastIndexOf(".") + 1)+"]"+"[status=";
                                    dat += gad.getDataAt("stop", "file");
                                    dat += "]{tag"+String.valueOf(i)+"}";
                                }
                            }
                        }
                    }
                }

            }catch (Exception e){}
            return dat;
        }

        @JavascriptInterface
        public String getProgress(String url){
            // Returns the number of bytes written so far to the target file, "0" before that file
            // exists, or "" once the queue entry is gone.
            File get = new File(getExternalFilesDir(null),"queue/" + url + ".gad");
            String val = "";
            if(get.exists()){
                val = readfromFile(get);
                Gad gad = new Gad(val);
                String fpath = gad.getDataAt("path", "file");
                File f = new File(fpath);
                if(f.exists()){
                    return String.valueOf(f.length());
                }else{
                  return "0";
                }
            }
            return "";
        }

        @JavascriptInterface
        public String getStatus(String url){
            File get = new File(getExternalFilesDir(null),"queue/" + url + ".gad");
            String val = "";
            if(get.exists()){
                val = readfromFile(get);
                Gad gad = new Gad(val);
                // Returns the raw "stop" value from the entry's file group, or "" if the key is
                // absent.
                return gad.getDataAt("stop", "file");
            }
            return "";
        }

        @JavascriptInterface
        public void stopDownload(String url){
            File del = new File(getExternalFilesDir(null),"queue/" + url + ".gad");
            if(del.exists()){
                del.delete();
            }
        }

        @JavascriptInterface
        public void tryAgain(String url){
            File file = new File(getExternalFilesDir(null),"queue/" + url + ".gad");
            if(file.exists()){
                String val = readfromFile(file);
                Gad gad = new Gad(val);
                String path = gad.getDataAt("network", "file");
                String fpath = gad.getDataAt("path", "file");
                // A stored path "/x/y/v.mp4" yields the name "v.mp4".
                String name = fpath.substring(fpath.lastIndexOf("/") + 1);
                String type = gad.getDataAt("type", "file");

                // delete file to try again
                file.delete();

                // send to download service block
                Intent intent = new Intent(getApplicationContext(), download_service.class);
                intent.putExtra("path", path);
                intent.putExtra("name", name);
                intent.putExtra("type", type);
                startService(intent);
                download = 0;
            }
        }

        @JavascriptInterface
        public void realtimeDownload(){
            // Every call creates a fresh scheduler and stores it in the scheduler field.
            monitor_download();
        }

        @JavascriptInterface
        public void remove(String name){
            File del = new File(getExternalFilesDir(null),"queue/" + name + ".gad");
            if(del.exists()){
                del.delete();
            }
        }

        @JavascriptInterface
        public String getImage(String path){
            MediaMetadataRetriever md = new MediaMetadataRetriever();
            File fdir = new File(getFilesDir(), "download/" + path.substring(path.lastIndexOf("/") + 1));
            File cdir = new File(getCacheDir(), "thumb/");
            if(!cdir.exists()){cdir.mkdir(); cdir.mkdirs();}
            File imgFile = new File(getCacheDir(), "thumb/" + path.substring(path.lastIndexOf("/") + 1));
            String imgPath = "";
            try{
                md.setDataSource(fdir.getAbsolutePath());
                Bitmap bmp = md.getFrameAtTime(6000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                FileOutputStream fos = new FileOutputStream(imgFile);
                try {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 30, fos);
                } finally {
                    fos.close();
                }
                imgPath =  Uri.parse(imgFile.getAbsolutePath()).toString();
            }catch (Exception e){}
            try {
                // Kept in its own try so the retriever is released even when extraction failed.
                md.release();
            }catch (Exception e){}
            return imgPath;
        }

        @JavascriptInterface
        public void deleteImage(String im){
            File del = new File(im);
            try {
                del.delete();
            }catch (Exception e){}
        }

        @JavascriptInterface
        public void deleteAll(String path){
            Gad gad = new Gad(path);
            int lim = Integer.parseInt(gad.getDataAt("end", "end"));
            if(lim > 0){
                for (int i = 0; i < lim; i++){
                    String file = gad.getDataAt("path" + String.valueOf(i), "path");
                    File del = new File(file);
                    if(del.exists()){del.delete();}
                }
            }
        }
    }


    // monitor download
    public void monitor_download(){
        // After a 1 s delay, and every second after that, the task runs on the UI thread so it can
        // call into the WebView. It calls the page functions loadDownloading and loadDownload only
        // when the queue file count differs from download.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate
                (new Runnable() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                File get = new File(getExternalFilesDir(null),"queue/");
                                if(get.exists()){
                                    if(get.list().length != download){
                                        webView.loadUrl("javascript:loadDownloading()");
                                        webView.loadUrl("javascript:loadDownload()");
                                        // Calls list() again, so the stored count reflects the
                                        // folder at this moment, not the value compared above.
                                        download =  get.list().length;

                                        //save text notification
                                        File notdir = new File(getExternalFilesDir(null),"notification/");
                                        if (!notdir.exists()) {notdir.mkdirs(); notdir.mkdir();}
                                        try {
                                            File dotdat = new File(getExternalFilesDir(null),"notification/video.dat");
                                            FileOutputStream fos = new FileOutputStream(dotdat);
                                            File dir = new File(getFilesDir(), "download/");
                                            String vid = dir.exists()?String.valueOf(dir.list().length):"0";
                                            fos.write(vid.getBytes());
                                            fos.close();
                                        } catch (Exception e){}
                                    }
                                }
                            }
                        });
                    }
                }, 1, 1, TimeUnit.SECONDS);
    }



    /**
     * Overwrites the named file under the external files folder. Failures are ignored.
     */
    public void writeFile(String fileName, String data){
        File dat = new File(getExternalFilesDir(null), fileName);
        try {
            FileOutputStream fos = new FileOutputStream(dat);
            fos.write(data.getBytes());
            fos.close();
        } catch (Exception e){}
    }

    /**
     * Reads the whole file in one read sized by available() and decodes it with the default
     * charset. Returns "" on any failure.
     */
    public String readFile(String fileName){
        File dat = new File(getExternalFilesDir(null), fileName);
        String val = "";
        try {
            FileInputStream fis = new FileInputStream(dat);
            byte[] data = new byte[fis.available()];
            fis.read(data);
            fis.close();
            val = new String(data);
        }catch (Exception e){}
        return val;
    }

    public String readfromFile(File file){
        String val = "";
        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] data = new byte[fis.available()];
            fis.read(data);
            fis.close();
            val = new String(data);
        }catch (Exception e){}
        return val;
    }


    /**
     * If cache/thumb does not exist, listFiles returns null, and the resulting exception is
     * swallowed.
     */
    public void deleteAllImage(){
        try {
            File f = new File(getCacheDir(), "thumb/");
            File[] files = f.listFiles();
            for(int i = 0; i < files.length; i++){
                files[i].delete();
            }
        }catch (Exception e){}
    }

    @Override
    protected void onDestroy() {
        try {
            // stop the download monitor
            scheduler.shutdown();
            // shutdownNow cancels the periodic monitor task, so it stops touching the WebView
            // after the activity is gone.
            scheduler.shutdownNow();
        }catch (Exception e){}
        super.onDestroy();
    }
}
