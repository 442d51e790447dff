/*
 * Schedules weekly reminder alarms from the stored reminder settings and shows a notification when
 * one fires. setAlarm walks the configured days and calls setAlarmForDay twice per day, once for
 * the start-of-day time and once for the end-of-day time. Each alarm is a PendingIntent back to
 * this receiver, keyed by the request code day + type × 10. cancelAlarm rebuilds those same keys
 * to remove them. BootReceiver is enabled when alarms are set and disabled once no reminder days
 * remain. onReceive turns the type extra into a string resource and publishes it.
 */
package com.elvivik.Meckano.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.elvivik.Meckano.R;
import com.elvivik.Meckano.entity.AppSettings;
import com.elvivik.Meckano.util.App;
import com.elvivik.Meckano.util.AppHelper;
import com.elvivik.Meckano.util.NotificationHelper;

import java.util.Calendar;
import java.util.List;

public class ReminderAlarmReceiver extends BroadcastReceiver {
    /**
     * Intent extra that carries START_DAY or END_DAY. Its value times ten, plus the day number,
     * forms each alarm's request code, so day 3 gives 13 for the start alarm and 23 for the end
     * alarm.
     */
    public static final String EXTRA_REMINDER_TYPE = "EXTRA_REMINDER_TYPE";
    public static final int START_DAY = 1;
    public static final int END_DAY = 2;
    /**
     * Both fields are overwritten by every cancel or schedule call, so they only hold the last
     * manager and PendingIntent that was touched.
     */
    protected AlarmManager alarmMgr;
    protected PendingIntent alarmIntent;

    public ReminderAlarmReceiver() {
        initAlarmIntent();
    }

    private void initAlarmIntent() {
    }

    /**
     * Rebuilds the PendingIntent for both of the day's request codes, then cancels the
     * PendingIntent and the alarm. The rebuilt intent has no extra, but it still matches the
     * scheduled one because PendingIntent matching ignores extras. Only the request code and
     * target class must agree with setAlarmForDay. Each cancel has its own try, so a failure on
     * the start alarm still lets the end alarm be cancelled.
     */
    public void cancelAlarm(Context context, int day) {
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        try {
            alarmIntent = PendingIntent.getBroadcast(context, day + (START_DAY * 10), new Intent(context, ReminderAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmIntent.cancel();
            alarmMgr.cancel(alarmIntent);
            Log.d("REMINDER-ALARM", "Cancelled: Start " + day);
        } catch (Exception ex) {
            Log.e("REMINDER-ALARM", "AlarmManager update was not canceled. " + ex.toString());
        }
        try {
            alarmIntent = PendingIntent.getBroadcast(context, day + (END_DAY * 10), new Intent(context, ReminderAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmIntent.cancel();
            alarmMgr.cancel(alarmIntent);
            Log.d("REMINDER-ALARM", "Cancelled: End " + day);
        } catch (Exception ex) {
            Log.e("REMINDER-ALARM", "AlarmManager update was not canceled. " + ex.toString());
        }

        // Settings come from the App singleton rather than the passed context. When no reminder
        // days remain, BootReceiver is disabled, and DONT_KILL_APP keeps the running process
        // alive.
        if (!App.getInstance().getSettings(App.getContext()).isReminderDaysSet()) {
            ComponentName receiver = new ComponentName(context, BootReceiver.class);
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Days 1 to 7 follow Calendar.DAY_OF_WEEK, where Sunday is 1. The loop therefore covers
     * request codes 11 to 17 and 21 to 27.
     */
    public void cancelAllAlarms(Context context) {
        for (int i = 0; i < 7; i++) {
            int day = i + 1;
            cancelAlarm(context, day);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields 0, which reaches the default branch and publishes nothing.
        int type = intent.getIntExtra(EXTRA_REMINDER_TYPE, 0);
        int resid;
        switch (type) {
            case START_DAY:
                resid = R.string.starting_day_reminder;
                break;
            case END_DAY:
                resid = R.string.ending_day_reminder;
                break;
            default:
                return;
        }
        NotificationHelper.publish(context, context.getString(resid));
    }

    /**
     * Returns at once when no reminder days are set. Otherwise it schedules two alarms per listed
     * day and enables BootReceiver, the reverse of what cancelAlarm does once the list is empty.
     */
    public void setAlarm(Context context) {
        AppSettings settings = App.getInstance().getSettings(App.getContext());
        if (!settings.isReminderDaysSet()) {
            return;
        }

        List<Integer> days = settings.getReminderDays();
        for (int day : days) {
            setAlarmForDay(context, day, START_DAY, settings.getStartDayHour(), settings.getStartDayMinute());
            setAlarmForDay(context, day, END_DAY, settings.getEndDayHour(), settings.getEndDayMinute());
        }

        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    protected void setAlarmForDay(Context context, int day, int type, int hour, int minute) {
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ReminderAlarmReceiver.class);
        intent.putExtra(EXTRA_REMINDER_TYPE, type);
        // Without FLAG_UPDATE_CURRENT, an existing PendingIntent with the same request code is
        // returned as is. Its extra still agrees, because the request code already encodes the
        // type.
        alarmIntent = PendingIntent.getBroadcast(context, day + (type * 10), intent, PendingIntent.FLAG_IMMUTABLE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Setting DAY_OF_WEEK moves the date within the current week, so the result can lie before
        // now.
        calendar.set(Calendar.DAY_OF_WEEK, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // already passed this week, so start next week
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            // Example: on a Wednesday at 10:00, day 2 (Monday) at 09:00 first lands on this week's
            // Monday. That time has passed, so the alarm moves to next Monday.
            calendar.add(Calendar.WEEK_OF_MONTH, 1);
        }

        // The alarm repeats every seven days. Inexact delivery lets the system shift each firing,
        // and RTC_WAKEUP wakes the device for it.
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, alarmIntent);
        Log.d("REMINDER-ALARM", "Day: " + calendar.get(Calendar.DAY_OF_WEEK) + " ReinderType: " + type + " >  Date: " + AppHelper.formatDate(calendar.getTime(), "dd/MM/yyyy HH:mm:ss"));
    }

}
