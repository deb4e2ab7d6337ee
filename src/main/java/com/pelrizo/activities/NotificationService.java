/*
 * Foreground service that posts a reminder notification when the app's "lastRun" preference is
 * older than an inactivity threshold, checked on a Timer. onCreate enters the foreground and
 * starts two background downloads that fill the shared fields defaultTitle, defaultMessage,
 * intentUrl and notificationImage. onStartCommand then builds the schedule, and each reminder
 * stamps "lastRun" and rebuilds it. onDestroy cancels the timer and broadcasts to RestartReceiver,
 * and START_STICKY asks the system to recreate the service after it is killed.
 */
package com.pelrizo.activities;

import base.RestartReceiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelrizo.Ads.SplashActivity;
import com.pelrizo.core.ICSOpenVPNApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class NotificationService extends Service {
    /**
     * The defaults are 5 minutes between checks and 3 days (259,200,000 ms) of inactivity. The
     * fields are static, so values parsed from preferences replace them for every later instance
     * in the process.
     */
    private static Long dayMillis = 1000 * 60 * 60 * 24L;
    private static Long minuteMillis = 60000L;
    private static long checkIntervalMillis = minuteMillis * 5L;
    private static long inactiveThresholdMillis = dayMillis * 3L;
    Bitmap notificationImage;
    public int startCount = 0;
    String defaultMessage = "";
    String defaultTitle = "";
    String intentUrl = "";

    /**
     * Joins lines with no separator, so the source's line breaks are dropped. A read error returns
     * what was read so far.
     */
    public static String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }



    /**
     * Uses notification id 2, distinct from the reminder's id 1, so the ongoing notification and
     * the reminders never replace each other. Tapping it opens SplashActivity.
     */
    private void createForegroundNotification() {
        NotificationChannel notificationChannel = new NotificationChannel("notification", "Background Service", NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);

        Intent resultIntent = new Intent(this, SplashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "notification");

        Notification notification = notificationBuilder.setOngoing(true)
                .setContentTitle("Secure Super VPN is ready to use")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .build();
        startForeground(2, notification);
    }

    /**
     * Get Image to display in notification
     */
    void fetchNotificationImage() {
        // Runs on AsyncTask's shared background executor, off the main thread. On failure,
        // notificationImage stays as it was, null at first.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The stored base link and the image file name, both from preferences, are
                    // concatenated into the URL.
                    String imagePath = ICSOpenVPNApplication.prefs.getString("allProtoFailOverGitLink", "") +
                            ICSOpenVPNApplication.prefs.getString("gitNotificationImageName", "");

                    URL url = new URL(imagePath);
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(5000);
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setRequestMethod("GET");
                    notificationImage = BitmapFactory.decodeStream(urlConnection.getInputStream());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Fetch Notification text content from server
     */
    void fetchNotificationContent() {
        // Expects a JSON object with the string keys "defaultMessage", "defaultTitle" and
        // "intentUrl". Every exception is swallowed, so on failure the fields keep their earlier
        // values, empty strings at first. A missing key stops at that key, leaving the fields
        // assigned before it updated.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpsURLConnection urlConnection;
                    URL url = null;
                    String resultUrl =  ICSOpenVPNApplication.prefs.getString("allProtoFailOverGitLink", "") +
                            ICSOpenVPNApplication.prefs.getString("gitNotificationFilename", "");

                    url = new URL(resultUrl);
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(5000);
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    urlConnection.connect();
                    InputStream inputStream = urlConnection.getInputStream();
                    JSONObject parentObj = new JSONObject(readStream(inputStream));

                    defaultMessage = parentObj.getString("defaultMessage");
                    defaultTitle = parentObj.getString("defaultTitle");
                    intentUrl = parentObj.getString("intentUrl");

                } catch (Exception e) {

                }
            }
        });
    }

    void showNotification() {
        PendingIntent resultIntent;

        // A non-empty intentUrl makes the tap open that link with ACTION_VIEW; otherwise the tap
        // opens SplashActivity.
        if (!intentUrl.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(intentUrl));
            resultIntent = PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else {
            Intent intent = new Intent(this, SplashActivity.class);
            resultIntent = PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // A fixed id makes each reminder replace the previous one instead of stacking.
        int notificationId = 1;
        String channelId = "ChannelID";
        // Nothing else makes this channel, and a notification on a missing channel is not shown.
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("Reminders").build());
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(2131361939)
                .setContentTitle(defaultTitle)
                .setContentText(defaultMessage)
                .setLargeIcon(notificationImage)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(notificationImage))
                .setContentIntent(resultIntent);
        NotificationManagerCompat.from(this).notify(notificationId, mBuilder.build());
    }

    public void scheduleNotifications() {
        // The interval is parsed as minutes and the inactive threshold as days, both truncated:
        // "2.5" minutes gives 2, or 120,000 ms.
        // A non-numeric value throws NumberFormatException. An interval of 0 makes timer.schedule
        // throw.
        String gitNotificationIntervalTime = ICSOpenVPNApplication.prefs.getString("gitNotificationIntervalTime", "");
        if (!gitNotificationIntervalTime.isEmpty()) {
            checkIntervalMillis = minuteMillis* Double.valueOf(gitNotificationIntervalTime).longValue();
        }

        String gitNotificationInactiveDays = ICSOpenVPNApplication.prefs.getString("gitNotificationInactiveDays", "");
        if (!gitNotificationInactiveDays.isEmpty()) {
            inactiveThresholdMillis = dayMillis * Double.valueOf(gitNotificationInactiveDays).longValue();
        }
        // Cancelling first keeps a repeated call from leaving an older timer running beside the
        // new one.
        cancelSchedule();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // A missing "lastRun" reads as Long.MAX_VALUE, which is never below the cutoff, so
                // no reminder fires until a time is stored. With the 3-day default, a lastRun four
                // days ago is below now minus 259,200,000 ms and triggers a reminder.
                long lastRun = ICSOpenVPNApplication.prefs.getLong("lastRun", Long.MAX_VALUE);
                if (lastRun < (System.currentTimeMillis() - inactiveThresholdMillis)) {
                    showNotification();
                    ICSOpenVPNApplication.prefsEditor.putLong("lastRun", System.currentTimeMillis());
                    ICSOpenVPNApplication.prefsEditor.commit();
                    // Cancelling from inside the task makes this run the timer's last.
                    // scheduleNotifications then re-reads the preferences and starts a fresh
                    // timer, so changed intervals take effect.
                    cancelSchedule();
                    scheduleNotifications();
                }
            }
        };
        // The first check comes one full interval after scheduling, and later checks follow once
        // per interval.
        timer.schedule(timerTask, checkIntervalMillis,checkIntervalMillis);
    }

    private Timer timer;
    private TimerTask timerTask;
    /**
     * A cancelled Timer cannot be reused, so the field is cleared and scheduleNotifications
     * creates a new one.
     */
    public void cancelSchedule() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only works when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Below API 26 no channel exists to create, so a blank Notification with id 1 is used
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createForegroundNotification();
        }else {
            startForeground(1,new Notification());
        }

        fetchNotificationContent();
        fetchNotificationImage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelSchedule();
        // Sent on every destroy, after the timer has stopped.
        Intent intent = new Intent();
        intent.setAction("restartservice");
        intent.setClass(this, RestartReceiver.class);
        this.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        scheduleNotifications();
        return START_STICKY;

    }
}
