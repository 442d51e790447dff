/*
 * A background service that reapplies the configured language, maps the reminder type extra to its
 * start-of-day or end-of-day string, and publishes it as a notification, the same mapping
 * ReminderAlarmReceiver.onReceive uses.
 */
package com.elvivik.Meckano.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.elvivik.Meckano.R;
import com.elvivik.Meckano.util.App;
import com.elvivik.Meckano.util.NotificationHelper;

public class ReminderSchedulingService extends IntentService {
    private static final String TAG = "Reminder Alert";

    public ReminderSchedulingService() {
        super("ReminderSchedulingService");
    }

    public ReminderSchedulingService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The stored language is reapplied first, so getString below returns the reminder text in
        // the configured locale.
        App.getInstance().refreshLocale();
        int type = intent.getIntExtra(ReminderAlarmReceiver.EXTRA_REMINDER_TYPE, 0);
        int resid;
        switch (type) {
            case ReminderAlarmReceiver.START_DAY:
                resid = R.string.starting_day_reminder;
                break;
            case ReminderAlarmReceiver.END_DAY:
                resid = R.string.ending_day_reminder;
                break;
            // Any type other than START_DAY or END_DAY, including the default 0 for a missing
            // extra, publishes nothing.
            default:
                return;
        }

        NotificationHelper.publish(getApplicationContext(), getString(resid));
    }
}
