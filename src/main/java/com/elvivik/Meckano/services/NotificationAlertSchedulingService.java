/*
 * An IntentService, started by NotificationAlertAlarmReceiver, that posts an alert notification.
 * onCreate moves it to the foreground first. From Android O this uses a silent ongoing
 * notification on the "com.example.Meckano" channel and also creates the "Meckano" channel that
 * alerts use. Below O the alert notification itself is the foreground notification. onHandleIntent
 * then posts the alert under a fixed id. buildNotification must run before any notify call,
 * because it is what assigns mNotificationManager.
 */
package com.elvivik.Meckano.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.elvivik.Meckano.ActivitySplash;
import com.elvivik.Meckano.R;
import com.elvivik.Meckano.util.App;

public class NotificationAlertSchedulingService extends IntentService {

    private static final String TAG = "Notification Alert";
    /**
     * A fixed id, so each new alert replaces the previous one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 3;

    private NotificationManager mNotificationManager;

    public NotificationAlertSchedulingService() {
        super("NotificationAlertSchedulingService");
    }

    /**
     * The name is passed to IntentService, which names its worker thread with it.
     */
    public NotificationAlertSchedulingService(String name) {
        super(name);
    }


    /**
     * Builds and returns a notification on channel "Meckano" that opens ActivitySplash;
     * onHandleIntent posts it.
     */
    private Notification buildNotification(String msg) {
        mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        // Tapping the alert opens ActivitySplash; FLAG_IMMUTABLE stops the intent from being
        // changed by whoever sends it.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, ActivitySplash.class),
                PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this,"Meckano")
                        .setContentTitle(getString(R.string.app_name))
                                .setContentText(msg)
                                .setSmallIcon(R.drawable.ic_notification)
                                .setStyle(new NotificationCompat.BigTextStyle())
                                .setAutoCancel(true)
                                .setContentIntent(contentIntent);

        return mBuilder.build();

    }

    /**
     * The channel must exist before the foreground notification is posted on it. IMPORTANCE_NONE
     * keeps that ongoing notification silent. The "Meckano" channel is created here because
     * buildNotification posts on it.
     */
    private void startMyOwnForeground() {
        String channelName = getString(R.string.app_name);

        NotificationChannel chan = new NotificationChannel("com.example.Meckano",
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        manager.createNotificationChannel(new NotificationChannel("Meckano", channelName, NotificationManager.IMPORTANCE_DEFAULT));

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.example.Meckano");
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
        // Id 2 differs from NOTIFICATION_ID 3, so posting an alert does not replace the foreground
        // notification.
        startForeground(2, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        }
        else {
            // Below Android O no channel is needed. This call also sets mNotificationManager
            // through buildNotification.
            startForeground(11, buildNotification(getString(R.string.notify_alert)));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs before the message string is loaded, so the alert text comes from the refreshed
        // locale.
        App.getInstance().refreshLocale();

        // Building first also assigns mNotificationManager, which the next line needs on the
        // Android O path.
        Notification alert = buildNotification(getString(R.string.notify_alert));
        mNotificationManager.notify(NOTIFICATION_ID, alert);
    }
}
