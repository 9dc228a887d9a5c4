/*
 * Downloads files and videos in a background service and reports on them through notifications and
 * local broadcasts. Each start request passes path, name and type extras, and download_queue runs
 * a download on a new thread, then stops the service for that start id. Both download methods
 * stream 8 KB chunks and, before writing each chunk, re-read a control file under queue/ in
 * external app storage, named name plus notification id plus .gad. They stop when its stop field
 * no longer reads false. A progress notification uses a random id, and the final complete,
 * cancelled or error notification uses that id plus one. Ordinary files land in a pord/ folder
 * beside the Android folder, while videos are saved in external download/ and then moved into
 * internal storage.
 */
package com.dorlaren.intellectual;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;

public class download_service extends Service {
    /**
     * Start id of the latest onStartCommand. download_queue copies it before starting its thread,
     * because a later request overwrites it.
     */
    public int stid=0;
    DownloadManager download;
    /**
     * Assigned by notified and notified_complete. The download loops call notify on it, so
     * notified must run before streaming starts.
     */
    NotificationManager notificationManager;
    start_download start_down;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stid = startId;
        String path = intent.getStringExtra("path");
        String name = intent.getStringExtra("name");
        String type = intent.getStringExtra("type");
        // Only spaces are percent-encoded; for example, a b.pdf becomes a%20b.pdf. A null path
        // makes replaceAll throw, which is ignored and leaves path null.
        try {
            path = path.replaceAll(" ","%20");
        }catch (Exception e){

        }
        download_queue(path,name,type);
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public void download_queue(String path, String name, String type){
        // The start id of this request, so an earlier download that ends first does not stop the
        // service while later ones still run.
        final int startId = stid;
        Runnable task = new Runnable(){
            @Override
            public void run() {
                // Any type containing video, such as video/mp4, takes the video route; every other
                // type is saved as an ordinary file.
                if (type.contains("video")){
                    download_a_video(path,name);
                }else {
                    download_a_file(path, name);
                }
                stopSelf(startId);
            }
        };
        new Thread(task).start();
    }
    public void download_a_file(String path,String name){
        Intent itm = new Intent();
        itm.setAction("intellectual_download");
        itm.putExtra("name", name);
        itm.putExtra("path", path);
        itm.putExtra("type", "");
        Boolean cont = true;
        int count;
        // Random id for the progress notification. For example, 0.52807... loses its dot to become
        // 052807..., is cut to 052807 and parses to 52807. The final notice uses IDs+1 so it gets
        // its own slot.
        String ids = new BigDecimal(Math.random()).toPlainString().replace(".", "");
        if (ids.length() > 6) {
            ids = ids.substring(0, 6);
        }
        int IDs = Integer.parseInt(ids);
        // Posts the initial indeterminate notification and returns the builder that the loop
        // updates with real progress. It also sets notificationManager.
        NotificationCompat.Builder build = notified(name, "", IDs);
        Intent inten = new Intent();
        inten.setAction("intellectual_download");
        inten.putExtra("name", name);
        inten.putExtra("path", path);
        inten.putExtra("type", "");
        inten.putExtra("action", "started");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(inten);
        // Cuts the app's external files path at its last Android segment, so
        // /storage/emulated/0/Android/data/<pkg>/files becomes /storage/emulated/0/ and pord/ sits
        // at that root.
        String newPath = getExternalFilesDir(null).getAbsolutePath();
        newPath = newPath.substring(0, newPath.lastIndexOf("Android"));
        File dir = new File(newPath + "pord/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir.getAbsolutePath() + "/" + name);
        int lenghtOfFile = 0;
        try {
            // Canonical paths expose names such as ../x that would leave dir. The IOException
            // falls into the catch below, which reports an error.
            if (!isWithin(dir, file)) {
                throw new IOException("Invalid file name: " + name);
            }
            URL url = new URL(path);
            URLConnection conection = url.openConnection();
            conection.connect();
            // getContentLength returns -1 when the server sends no length, which later gives 0
            // percent and an indeterminate bar.
            lenghtOfFile = conection.getContentLength();
            // Control record written before streaming starts. Changing its stop value from false
            // to anything else ends the download at the next chunk.
            String gad = "[file][type=other][network=" + path + "][path=" + file.getAbsolutePath() + "][size=" + lenghtOfFile + "][stop=false]{file}";
            writeFile(name+IDs+".gad", gad);
            InputStream input = new BufferedInputStream(url.openStream(), 8192);
            OutputStream output = new FileOutputStream(dir.getAbsolutePath() + "/" + name);
            byte data[] = new byte[8192];

            long total = 0;

            while ((count = input.read(data)) != -1) {

                if (cont) {
                    total += count;
                    // The file is re-read once per chunk, so a stop request takes effect within 8
                    // KB of data. Only the text from [stop= onward is checked.
                    String stop = readFile(name + IDs + ".gad");
                    String stopper = "";
                    if (stop.contains("[stop")) {
                        int start = stop.indexOf("[stop=");
                        stopper = stop.substring(start);
                    }
                    // An empty stopper, from a missing control file or a record without [stop,
                    // also counts as a stop.
                    if (stopper.contains("false")) {
                        output.write(data, 0, count);
                        // total is a long, so total*100 cannot overflow on large files. For
                        // example, 4096 of 16384 bytes gives 25.
                        int progress = lenghtOfFile > 0 ? (int)((total*100)/lenghtOfFile) : 0;
                        build.setProgress(100, progress, lenghtOfFile <= 0);
                        notificationManager.notify(IDs, build.build());
                    } else {
                        cont = false;
                        break;
                    }
                }
            }
            output.flush();
            output.close();
            input.close();
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(inten);
            // cont stays true only when the stream ended without a stop request. A stopped
            // download deletes its partial file and reports error, not finish.
            if(cont){
                notificationManager.cancel(IDs);
                notified_complete(name,"","Download complete",IDs+1);
                itm.putExtra("action", "finish");
            }else{
                notificationManager.cancel(IDs);
                notified_complete(name,"","Download cancelled",IDs+1);
                if (file.exists()){
                    file.delete();
                }
                itm.putExtra("action", "error");
            }
            // The control file is removed after success or a stop; only the catch below leaves one
            // behind.
            deleteLog(name+IDs+".gad");
        } catch (Exception e) {
            notificationManager.cancel(IDs);
            // The failure message goes to error.txt in queue/, replacing the previous one.
            writeFile("error.txt",e.getMessage());
            notified_complete(name,"","Download error",IDs+1);
            itm.putExtra("action", "error");
            if (cont){
                // Marks the failure in the control file with stop=fail. Here the path field holds
                // /name rather than the full path.
                String gad = "[file][type=other][network=" + path + "][path=/"+name+"][size=" + lenghtOfFile + "][stop=fail]{file}";
                writeFile(name+IDs+".gad", gad);
            }
        }
        // Final status broadcast, carrying the finish or error action set above.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(itm);
    }
    /**
     * Uses the same stop-file protocol as download_a_file, but saves to download/ in external app
     * storage. Once complete, the file is copied into download/ in internal storage and the
     * external copy is deleted.
     */
    public void download_a_video(String path,String name){
        Intent itm = new Intent();
        itm.setAction("intellectual_download");
        itm.putExtra("name", name);
        itm.putExtra("path", path);
        itm.putExtra("type", "video");
        String ids = new BigDecimal(Math.random()).toPlainString().replace(".", "");
        if (ids.length() > 6) {
            ids = ids.substring(0, 6);
        }
        int IDs = Integer.parseInt(ids);
        NotificationCompat.Builder build = notified(name, "video", IDs);
        Boolean cont = true;
        int count;

        Intent inten = new Intent();
        inten.setAction("intellectual_download");
        inten.putExtra("name", name);
        inten.putExtra("path", path);
        inten.putExtra("type", "video");
        inten.putExtra("action", "started");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(inten);

        File dir = new File(getExternalFilesDir(null),"download/");
        if (!dir.exists()){
            dir.mkdirs();
        }
        File file = new File(dir.getAbsolutePath()+"/"+name);
        int lenghtOfFile = 0;
        try {
            if (!isWithin(dir, file)) {
                throw new IOException("Invalid file name: " + name);
            }
            URL url = new URL(path);
            URLConnection conection = url.openConnection();
            conection.connect();
            lenghtOfFile = conection.getContentLength();

            InputStream input = new BufferedInputStream(url.openStream(), 8192);
            OutputStream output = new FileOutputStream(dir.getAbsolutePath()+"/"+name);

            byte data[] = new byte[8192];

            long total = 0;
            // The control record is written only after both streams open. If opening them fails,
            // the catch writes a stop=fail record instead.
            String gad = "[file][type=video][network="+path+"][path="+file.getAbsolutePath()+"][size="+lenghtOfFile+"][stop=false]{file}";
            writeFile(name+IDs+".gad",gad);
            while ((count = input.read(data)) != -1) {
                if (cont) {
                    total += count;
                    String stop = readFile(name + IDs + ".gad");
                    String stopper = "";
                    if (stop.contains("[stop")) {
                        int start = stop.indexOf("[stop=");
                        stopper = stop.substring(start);
                    }
                    if (stopper.contains("false")) {
                        output.write(data, 0, count);
                        int progress = lenghtOfFile > 0 ? (int) ((total * 100) / lenghtOfFile) : 0;
                        build.setProgress(100, progress, lenghtOfFile <= 0);
                        notificationManager.notify(IDs, build.build());
                    } else {
                        cont = false;
                        break;
                    }
                }
            }

            output.flush();
            output.close();
            input.close();

            if (cont) {

                notificationManager.cancel(IDs);
                notified_complete(name, "video", "Download complete", IDs + 1);
                // Copies in 1 KB chunks; read returns -1 at the end of the file, which ends the
                // loop. The finally block closes both streams even if a write fails, and any
                // earlier internal copy with the same name is overwritten.
                FileInputStream fis = new FileInputStream(file);
                File downloadDir = new File(getFilesDir(), "download/");
                if (!downloadDir.exists()) {
                    downloadDir.mkdirs();
                    downloadDir.mkdir();
                }

                FileOutputStream fos = new FileOutputStream(new File(getFilesDir(), "download/" + name));
                byte[] buffer = new byte[1024];
                int length;
                try {
                    while ((length = fis.read(buffer)) > 0) {
                        fos.write(buffer, 0, length);
                    }
                } finally {
                    fis.close();
                    fos.close();
                }
                file.delete();
                itm.putExtra("action", "finish");
            }else{
                notificationManager.cancel(IDs);
                notified_complete(name,"video","Download cancelled",IDs+1);
                if (file.exists()){
                    file.delete();
                }
                itm.putExtra("action", "error");
            }
            deleteLog(name+IDs+".gad");



        } catch (Exception e) {
            // Removes a partial or complete external file on any failure. The isWithin check runs
            // again so that a rejected name never leads to a deletion outside dir.
            if (isWithin(dir, file) && file.exists()){
                file.delete();
            }
            notificationManager.cancel(IDs);
            notified_complete(name,"video","Download error",IDs+1);
            itm.putExtra("action", "error");
            if (cont){
                String gad = "[file][type=video][network=" + path + "][path=/"+name+"][size=" + lenghtOfFile + "][stop=fail]{file}";
                writeFile(name+IDs+".gad", gad);
            }
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(itm);
    }
    /**
     * Writes text to queue/filename in external app storage, replacing the file. Names that
     * resolve outside queue/ are ignored, and write errors are swallowed.
     */
    public void writeFile(String filename, String text) {
        File dire = new File(getExternalFilesDir(null),"queue/");
        if (!dire.exists()){
            dire.mkdirs();
            dire.mkdir();
        }
        File file = new File(getExternalFilesDir(null), "queue/" + filename);
        if (!isWithin(dire, file)) {
            return;
        }
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(text.getBytes());
            fos.close();
        } catch (Exception e) {
        }
    }
    /**
     * Returns the whole file as text, or an empty string when it is missing, outside queue/ or
     * unreadable. The download loops treat that empty result as a stop.
     */
    public String readFile(String filename) {
        File dire = new File(getExternalFilesDir(null),"queue/");
        if (!dire.exists()){
            dire.mkdirs();
            dire.mkdir();
        }
        File file = new File(getExternalFilesDir(null),"queue/"+filename);
        String text = "";
        if (file.exists() && isWithin(dire, file)){
            try {
                FileInputStream fis = new FileInputStream(file);
                byte[] bytes = new byte[fis.available()];
                fis.read(bytes);
                fis.close();
                text = new String(bytes);
            } catch (Exception e) {

            }
        }
        return text;
    }
    public void deleteLog(String filename) {
        File dire = new File(getExternalFilesDir(null),"queue/");
        if (!dire.exists()){
            dire.mkdirs();
            dire.mkdir();
        }
        File file = new File(getExternalFilesDir(null),"queue/"+filename);
        if (file.exists() && isWithin(dire, file)){
            file.delete();
        }
    }
    /**
     * Compares canonical paths, which resolve .. and symbolic links. The appended separator keeps
     * a sibling such as queue2/x from matching base queue. The base path itself is rejected, and
     * an IOException counts as outside.
     */
    private boolean isWithin(File base, File target) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Builds and posts the in-progress notification on the downloading channel, starting with an
     * indeterminate bar. setOnlyAlertOnce keeps each progress update from sounding again, and a
     * tap opens Download with intellect as its parent. Request code 0 makes all progress
     * notifications share one PendingIntent.
     */
    public NotificationCompat.Builder notified(String toptext, String bottomtext,int IDs){
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this,"downloading")
                        .setSmallIcon(R.drawable.ic_notific)
                        .setContentTitle(toptext)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(Notification.CATEGORY_PROGRESS)
                        .setProgress(0, 0, true)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setOnlyAlertOnce(true)
                        .setVisibility(Notification.VISIBILITY_PUBLIC);

        Intent intent = new Intent(getApplicationContext(), Download.class);

        android.app.TaskStackBuilder stackBuilder = android.app.TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(intellect.class);
        stackBuilder.addNextIntentWithParentStack(intent);

        builder.setContentIntent(stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT));

        builder.setAutoCancel(true);
        // Notification Channel ID passed as a parameter here will be ignored for all the Android versions below 8.0

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "downloading";
            String Description = "Download notifications ";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("downloading", name, importance);
            mChannel.setDescription(Description);
            // Android 8.0 and later need the channel before notify, and creating it again with the
            // same id does not add a second one.
            notificationManager.createNotificationChannel(mChannel);
        }
        notificationManager.notify(IDs,builder.build());
        return builder;
    }
    /**
     * Posts the final status notification, and bottomtext decides where a tap leads. Video results
     * open Download. Other results open the saved file in pord/ while it still exists, and open
     * intellect otherwise.
     */
    public void notified_complete(String toptext, String bottomtext,String status,int IDs){
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this,"downloading")
                        .setSmallIcon(R.drawable.ic_notific)
                        .setContentTitle(toptext)
                        .setContentText(status)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(Notification.CATEGORY_PROGRESS)
                        .setProgress(0, 0, false)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setVisibility(Notification.VISIBILITY_PUBLIC);
        // The low 32 bits of the clock serve as the request code, which keeps each finished
        // notification's PendingIntent distinct.
        int not = (int) (System.currentTimeMillis()&0xffffffff);
        PendingIntent pi;
        if (bottomtext.contains("video")){
                Intent intent = new Intent(getApplicationContext(), Download.class);
                android.app.TaskStackBuilder stackBuilder = android.app.TaskStackBuilder.create(getApplicationContext());
                stackBuilder.addParentStack(intellect.class);
                stackBuilder.addNextIntentWithParentStack(intent);
                pi = stackBuilder.getPendingIntent(not,PendingIntent.FLAG_UPDATE_CURRENT);
        }else {
            String newPath = getExternalFilesDir(null).getAbsolutePath();
            newPath = newPath.substring(0, newPath.lastIndexOf("Android"));
            // Rebuilds the pord/ path the same way download_a_file does, using toptext, which
            // callers pass as the file name.
            File file = new File(newPath + "pord/"+toptext);
            String url = file.getAbsolutePath();

            String type = "";
            // The MIME type comes from the file extension; for example, report.pdf gives
            // application/pdf. An unknown extension leaves the type null.
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (extension != null) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            Intent intent;
            if (file.exists()){
                intent = new Intent(Intent.ACTION_VIEW);
                // A content URI from the app's FileProvider: a file URI leaving the app throws from
                // Android 7 on.
                intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".files", file), type);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Lets the viewing app read the content URI that this intent carries.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }else {
                // Reached after a cancelled or failed download has deleted the file, so the tap
                // falls back to intellect.
                intent = new Intent(getApplicationContext(), intellect.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            pi = PendingIntent.getActivity(getApplicationContext(), not, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        }
        builder.setContentIntent(pi);
        builder.setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "downloading";
            String Description = "Downloading ";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("downloading", name, importance);
            mChannel.setDescription(Description);
            notificationManager.createNotificationChannel(mChannel);
        }
        notificationManager.notify(IDs,builder.build());
    }
    public void showToast(){
        Toast.makeText(getApplicationContext(),"saved to storage/pord",Toast.LENGTH_LONG).show();
    }
    /**
     * Downloader that tracks progress through its own notification and supports AsyncTask
     * cancellation. execute takes the URL and a base name, and the saved name keeps the URL's
     * extension. For example, .../clip.mp4 with lesson is saved as lesson.mp4 in download/.
     */
    private class start_download extends AsyncTask<String, String, String> {
        private int ids=0;
        NotificationCompat.Builder builder;
        private String fileName;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same random-id scheme as the download methods, giving a value from 0 to 99999.
            String id = new BigDecimal(Math.random()).toPlainString().replace(".","");
            if (id.length() > 6){
                id = id.substring(0,6);
            }
            this.ids = Integer.parseInt(id);
            this.builder = notified("file.mp4","video",this.ids);
        }

        @Override
        protected String doInBackground(String... stuff) {
            try {
                fileName = stuff[1]+"."+stuff[0].substring(stuff[0].lastIndexOf('.')+1,stuff[0].length());
                URL url = new URL(stuff[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                int lenghtOfFile = conection.getContentLength();

                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                File dir = new File(getExternalFilesDir(null),"download/");
                if (!dir.exists()){
                    dir.mkdirs();
                }
                if (!isWithin(dir, new File(dir.getAbsolutePath()+"/" +fileName))) {
                    throw new IOException("Invalid file name: " + fileName);
                }
                OutputStream output = new FileOutputStream( dir.getAbsolutePath()+"/" +fileName);

                byte data[] = new byte[8192];

                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Progress is published as text and parsed back in onProgressUpdate on the
                    // main thread. An unknown length reports 0.
                    publishProgress("" + (lenghtOfFile > 0 ? (int) ((total * 100) / lenghtOfFile) : 0));
                    output.write(data, 0, count);

                    // Cancellation is checked after each chunk is written, so a cancelled download
                    // leaves its partial file on disk.
                    if (isCancelled()){
                        break;
                    }
                }

                output.flush();
                output.close();
                input.close();

                return "Downloaded at: " + fileName;
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                return "Something went wrong";
            }
        }
        @Override
        protected void onProgressUpdate(String... progress) {

            // builder comes from onPreExecute, which runs before any progress can be published.
            builder.setProgress(100,Integer.parseInt(progress[0]),false);
            // build the notification and issue it by notification manager
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(ids, builder.build());
        }

        @Override
        protected void onPostExecute(String message) {

        }
    }
}
