package com.elvivik.Meckano.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms do not survive a reboot: after BOOT_COMPLETED the weekly reminders are set again.
 * ReminderAlarmReceiver enables this receiver only while reminder days are set.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new ReminderAlarmReceiver().setAlarm(context);
        }
    }
}
