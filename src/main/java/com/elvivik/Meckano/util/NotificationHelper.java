/*
 * Posts a high-importance notification that opens ActivitySplash when tapped, and shows
 * non-cancelable two-button dialogs. publish builds its tap action through getPendingIntent and
 * uses one fixed channel id and one fixed notification id. One dialog sends the user to the app
 * settings page; the other hands the user's choice to a RationalListener.
 */
package com.elvivik.Meckano.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.elvivik.Meckano.ActivitySplash;
import com.elvivik.Meckano.R;

public class NotificationHelper {

    private static final String channelID = "channelID";
    private static final String channelName = "Channel Name";

    private static PendingIntent getPendingIntent(Context context) {
        PendingIntent pIntent;
        Intent intent = new Intent(context, ActivitySplash.class);

        int intentFlag;

        // Uses FLAG_IMMUTABLE from API 23 up, since newer platform versions reject a PendingIntent
        // without a mutability flag; older versions use FLAG_UPDATE_CURRENT. Request code 0 and
        // the same intent make every call match the same PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intentFlag = PendingIntent.FLAG_IMMUTABLE;
        } else {
            intentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        pIntent = PendingIntent.getActivity(context, 0, intent, intentFlag);

        return pIntent;
    }

    public static void publish(Context context, String contentText) {
        // Without the notification permission nothing is posted and no error is reported.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        NotificationManager notificationManager;
        notificationManager = (NotificationManager) context.getSystemService(  Context.NOTIFICATION_SERVICE );

        // Channels exist only from API 26. Creating the channel on each call is allowed, because
        // the platform keeps an existing channel with the same id.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
            NotificationChannel notificationChannel = new NotificationChannel( channelID, channelName, NotificationManager.IMPORTANCE_HIGH );
            notificationManager.createNotificationChannel( notificationChannel );
        }

        NotificationCompat.Builder notificationBuilder;
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        PendingIntent pendingIntent = getPendingIntent(context);

        notificationBuilder = new NotificationCompat.Builder( context, channelID );
        notificationBuilder.setContentTitle( context.getResources().getString(R.string.app_name)  );
        notificationBuilder.setContentText( contentText);
        notificationBuilder.setContentIntent(pendingIntent);
        // Auto cancel removes the notification when it is tapped.
        notificationBuilder.setAutoCancel( true )
                .setSound(soundUri)
                .setSmallIcon( R.drawable.logo );

        // The fixed id 1 means each publish replaces the previous notification instead of adding
        // another.
        notificationManager.notify( 1, notificationBuilder.build() );
    }

    public static void showLocationRational(Activity act) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(R.string.locationTitle);
        builder.setMessage(R.string.locationMsg);
        // Dismisses the dialog first, then sends the user to the app settings screen through
        // AppHelper.
        builder.setPositiveButton(R.string.action_settings, (dialog, which) -> {
            dialog.dismiss();
            AppHelper.showAppSettings(act);
        });
        builder.setNegativeButton(R.string.locationNegBtn, (dialog, which) -> dialog.dismiss());

        builder.setCancelable(false).create().show();
    }

    /**
     * Receives the button choice from showRationalDialog, and is called after the dialog has been
     * dismissed.
     */
    public interface RationalListener {
        void onRationalPositiveClicked();
        void onRationalNegativeClicked();
    }

    public static void showRationalDialog(Activity act, int titleResId, int msgResId, int posMsg, int negMsg, RationalListener rationalListener) {
        new AlertDialog.Builder(act)
                .setTitle(titleResId)
                .setMessage(msgResId)
                .setPositiveButton(posMsg, (dialog, which) -> {
                    dialog.dismiss();
                    // rationalListener is called without a null check, so callers must pass one.
                    rationalListener.onRationalPositiveClicked();
                })
                .setNegativeButton(negMsg, (dialog, which) -> {
                    dialog.dismiss();
                    rationalListener.onRationalNegativeClicked();
                })
                .setCancelable(false)
                .create().show();
    }

}
