/*
 * Polls a notification endpoint for the signed-in user and turns each reply into system
 * notifications. onStartCommand reads the login file from internal storage. When that file holds a
 * user, it starts a ServerRequest, whose doInBackground fetches the endpoint URL with that user
 * appended. onPostExecute parses the reply with Gad and posts one notification for each of the
 * clax, chat and invite heads it finds. It then starts another ServerRequest for the same user, so
 * requests follow one another with no pause between them. Each notification opens intellect and
 * passes the reply's action text as the notify extra.
 */
package com.dorlaren.intellectual;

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
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;

public class clax_service extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // readFile returns "" when the file is missing or unreadable; like "none", that means no
        // user is signed in, so nothing is polled.
        String me = readFile("login");
        // Because contains matches substrings, a login value that holds none anywhere in its text
        // is also treated as signed out.
        if (!me.contains("none") && !me.isEmpty()) {
            new ServerRequest(getApplicationContext()).execute(me);
        } else {
            // With no user to poll, the service stops itself for this start request only.
            stopSelf(startId);
        }
        // START_REDELIVER_INTENT asks Android to restart the service after its process is killed
        // and hand it the last intent again, so polling resumes from here.
        return Service.START_REDELIVER_INTENT;
    }
    public void showToast(String toast){
        Toast.makeText(getApplicationContext(),toast,Toast.LENGTH_LONG).show();
    }
    /**
     * Posts one high-priority notification on the Clax channel, with the server's title and
     * message as big text. sdt reaches intellect as the notify extra, and ID picks the
     * notification slot, so a repeated ID replaces the earlier notification.
     */
    public void notifiedClax(String toptext, String bottomtext, String sdt, int ID){
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this,"Clax")
                        .setSmallIcon(R.drawable.ic_notific)
                        .setContentTitle(toptext)
                        .setContentText(bottomtext)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(bottomtext))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(Notification.CATEGORY_PROGRESS)
                        .setProgress(0, 0, false)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setVisibility(Notification.VISIBILITY_PUBLIC);
        // The low 32 bits of the clock become the PendingIntent request code. Distinct request
        // codes keep FLAG_UPDATE_CURRENT from overwriting the notify extra of a notification
        // already on screen.
        int not = (int) (System.currentTimeMillis()&0xffffffff);
        Intent intent = new Intent(getApplicationContext(), intellect.class);
        intent.putExtra("notify", sdt);
        intent.setType("notify");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),not,intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pi);
        builder.setAutoCancel(true);
        // Notification Channel ID passed as a parameter here will be ignored for all the Android versions below 8.0

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Clax";
            String Description = "Get notification on clax attending";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("Clax", name, importance);
            mChannel.setDescription(Description);
            mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            // On Android 8.0 and later a notification needs an existing channel. Creating it again
            // with the same id does not add a second channel.
            notificationManager.createNotificationChannel(mChannel);
        }
        notificationManager.notify(ID,builder.build());
    }
    /**
     * Reads the whole file from the app's internal files directory, sized by available(), and
     * decodes it with the platform default charset. Any failure, including a missing file, leaves
     * the result empty.
     */
    public String readFile(String filename) {
        File file = new File(getFilesDir(), filename);
        FileInputStream fis;
        byte[] bytes;
        String text = "";
        try {
            fis = new FileInputStream(file);
            bytes = new byte[fis.available()];
            fis.read(bytes);
            fis.close();
            text = new String(bytes);

        } catch (Exception e) {
        }
        return text;
    }
    /**
     * One poll of the endpoint for the user passed to execute. The user is kept in me so that
     * onPostExecute can start the next poll for the same user.
     */
    class ServerRequest extends AsyncTask<String, Void, String> {
        // The system property "notify.address" points the requests at another server
        String website_page = System.getProperty("notify.address", "https://notify-host.example/php/notification.php?type=all&me=");
        String me = "";
        Context context;
        ServerRequest(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            me = params[0];


            try {
                int count;
                // The user text is appended to the query string as given, with no URL encoding;
                // for example, a login of u1 ends the URL with &me=u1.
                URL url = new URL(website_page + params[0]);
                URLConnection connection = url.openConnection();
                connection.connect();


                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                byte data[] = new byte[8192];
                // The bytes are decoded once at the end, so a character split between reads stays whole
                ByteArrayOutputStream disp = new ByteArrayOutputStream();
                while ((count = input.read(data)) != -1) {
                    disp.write(data, 0, count);
                }

                input.close();
                return disp.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any network or read failure yields an empty reply, and onPostExecute treats that as
            // nothing to show.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
                if (result != "") {
                try {
                    Gad gad = new Gad(result);
                    // checkHeadExists returns a count, and each head present adds one
                    // notification, so a reply with all three heads posts three.
                    if (gad.checkHeadExists("clax") > 0) {
                        String title = gad.getDataAt("title","clax");
                        String message = gad.getDataAt("message","clax");
                        String action = gad.getDataAt("action","clax");
                        // Random notification ID. Math.random() lies in [0,1) and prints as
                        // 0.xxxx, so dropping the dot and keeping six characters gives a zero plus
                        // five digits. For example, 0.734291... becomes 073429 and parses to
                        // 73429, so the ID stays within 0 to 99999.
                        String ids = new BigDecimal(Math.random()).toPlainString().replace(".","");
                        if (ids.length() > 6){
                            ids = ids.substring(0,6);
                        }
                        int IDs = Integer.parseInt(ids);
                        notifiedClax(title,message,action,IDs);
                    }
                    if (gad.checkHeadExists("chat") > 0) {
                        String title = gad.getDataAt("title","chat");
                        String message = gad.getDataAt("message","chat");
                        String action = gad.getDataAt("action","chat");
                        String ids = new BigDecimal(Math.random()).toPlainString().replace(".","");
                        if (ids.length() > 6){
                            ids = ids.substring(0,6);
                        }
                        int IDs = Integer.parseInt(ids);
                        notifiedClax(title,message,action,IDs);
                    }
                    if (gad.checkHeadExists("invite") > 0) {
                        String title = gad.getDataAt("title","invite");
                        String message = gad.getDataAt("message","invite");
                        String action = gad.getDataAt("action","invite");
                        String ids = new BigDecimal(Math.random()).toPlainString().replace(".","");
                        if (ids.length() > 6){
                            ids = ids.substring(0,6);
                        }
                        int IDs = Integer.parseInt(ids);
                        notifiedClax(title,message,action,IDs);
                    }
                } catch (Exception e) {

                }
            }
            // Runs for every result, empty or not, so the next poll starts right after each reply
            // or failure.
            new ServerRequest(getApplicationContext()).execute(me);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }
}
