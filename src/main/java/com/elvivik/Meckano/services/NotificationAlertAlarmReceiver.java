/*
 * Schedules and handles the notification alert alarm. setAlarm arms a single wakeup after the
 * configured number of hours, or cancels the alarm when that setting is below 1. onReceive starts
 * NotificationAlertSchedulingService when the alarm fires. setAlarm and cancelAlarm build
 * identical PendingIntents (request code 0, this receiver), so a cancel matches the alarm that was
 * set. set() delivers once, so another alert needs another setAlarm call.
 */
package com.elvivik.Meckano.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.elvivik.Meckano.entity.AppSettings;
import com.elvivik.Meckano.util.App;

public class NotificationAlertAlarmReceiver extends BroadcastReceiver {

    protected PendingIntent alarmIntent;
    protected AlarmManager alarmMgr;


    private AppSettings getSettings() { return App.getInstance().getSettings(App.getContext()); }

    public void cancelAlarm() {
        alarmMgr = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);

        try {
            Intent cancelIntent = new Intent(App.getContext(), NotificationAlertAlarmReceiver.class);
            // Must match setAlarm's intent and request code, or cancel would not find the pending
            // alarm; any exception is swallowed.
            alarmIntent = PendingIntent.getBroadcast(App.getContext(), 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE);
            alarmMgr.cancel(alarmIntent);
        } catch (Exception ignored) {
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, NotificationAlertSchedulingService.class);
        // From Android O a background start must use startForegroundService, and the service then
        // calls startForeground in its onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Start service in foreground.
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
    }

    public void setAlarm() {
        if(getSettings().getNotifyAlertHours()<1){
            cancelAlarm();
            return;
        }


        alarmMgr = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);

        Intent createAlarmIntent = new Intent(App.getContext(), NotificationAlertAlarmReceiver.class);
        alarmIntent = PendingIntent.getBroadcast(App.getContext(), 0, createAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE);

        long hours = getSettings().getNotifyAlertHours() ;
        // Worked example: 3 hours gives 3 * 60 * 60 * 1000 = 10,800,000 ms, computed in long
        // because hours is a long.
        long intervalMillis = hours * 60 * 60 * 1000;

        // The elapsed-realtime clock keeps counting while the device sleeps, and WAKEUP wakes the
        // device to deliver the broadcast.
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMillis, alarmIntent);
    }
}
