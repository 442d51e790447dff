/*
 * Exercises the settings screen and the jobs that depend on it through real screens on
 * Robolectric, with Dana signed in against the stub server before each test. Settings are changed
 * by taps and dialog picks, then saved by leaving the screen; the tests read the results back from
 * preferences, from other screens and from the alarms and notifications the app posts. Reminder
 * and still-at-work alarms are checked in Robolectric's AlarmManager shadow, fired by hand, and
 * followed to the notification and to the activity its tap opens. Helpers keep that order:
 * openSettings, then changes, then leave, and only after that the assertions on saved state.
 */
package com.elvivik.Meckano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elvivik.Meckano.entity.AppSettings;
import com.elvivik.Meckano.entity.AttendanceSummary;
import com.elvivik.Meckano.fragments.ClockFragment;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;
import com.elvivik.Meckano.services.BootReceiver;
import com.elvivik.Meckano.services.NotificationAlertSchedulingService;
import com.elvivik.Meckano.util.App;
import com.elvivik.Meckano.util.PrefsManager;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;

/** Issue 15, settings jobs: app settings (J35), weekly reminders (J36), the still-at-work alert (J38). */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Set after the server starts, because the alarm, notification and started-activity checks all
     * go through this application's shadows.
     */
    private Application app;
    /**
     * The main screen from the signed-in launch; its drawer opens Settings and its clock fragment
     * checks in and out.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        app = RuntimeEnvironment.getApplication();
        // Signing in first means each test starts with a valid session, so Settings and the clock
        // work without a login step.
        main = Host.launchSignedIn("dana@example.com", "secret1");
    }

    @After
    public void tearDown() {
        Host.stopServer();
    }

    /** Opens Settings from the drawer, keeping its controller so that leaving it stops it as Android would. */
    private ActivityController<ActivitySettings> openSettings() {
        ((android.widget.ListView) main.findViewById(R.id.drawerListView)).performItemClick(null, 0, 0);
        // Drawer row 0 only records the start request, so the intent is taken off the queue and
        // checked before the screen is built.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivitySettings.class.getName(), started.getComponent().getClassName());
        // Building from the captured intent keeps its extras; setup() runs create, start and
        // resume.
        return Robolectric.buildActivity(ActivitySettings.class, started).setup();
    }

    private static void leave(ActivityController<ActivitySettings> settings) {
        // The back press runs first, so whatever the screen does on back happens before its
        // lifecycle winds down.
        settings.get().onBackPressed();
        // Pause, stop and destroy are called in the order Android uses; settings that are saved on
        // these steps are saved only by this call.
        settings.pause().stop().destroy();
    }

    /** Taps a settings row that opens a list dialog and picks one entry. */
    private static AlertDialog choose(ActivitySettings settings, int row, int index) {
        settings.findViewById(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The position and the id are both the row index, so picking index 5 chooses the sixth
        // entry.
        dialog.getListView().performItemClick(null, index, index);
        return dialog;
    }

    private static void setTime(ActivitySettings settings, int row, int hour, int minute) {
        settings.findViewById(row).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime only moves the picker; the positive button is what hands the time to the
        // settings screen.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The alarms set through a context's AlarmManager (Robolectric keeps them per context). */
    private static ShadowAlarmManager alarms(android.content.Context context) {
        // Tests pass the settings activity when the alarms were set from that screen, and the
        // application when they were set elsewhere.
        return shadowOf((AlarmManager) context.getSystemService(Application.ALARM_SERVICE));
    }

    private ShadowAlarmManager alarms() {
        return alarms(app);
    }

    private List<Notification> notifications() {
        // Every notification posted so far, in the order it was posted.
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void tapClock() {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            // Each tap on the activation area flips between check-in and check-out, which the
            // alert test relies on when it sets, cancels and then sets the alarm again.
            if (f instanceof ClockFragment) f.getView().findViewById(R.id.clockActivationArea).performClick();
        }
    }

    /** The notification's tap opens the app at its launcher screen. */
    private static void assertOpensApp(Notification notification) throws Exception {
        // send() fires the notification's PendingIntent as a tap would, and the next activity it
        // starts must be the splash.
        notification.contentIntent.send();
        assertTrue(Host.next(5000) instanceof ActivitySplash);
    }

    // J35: settings are saved through App.saveSettings/PrefsManager and read back by the screens that use them.
    @Test
    public void settingsAreSavedAndReadBack() {
        ActivityController<ActivitySettings> controller = openSettings();
        ActivitySettings settings = controller.get();
        // Opens the first-day calendar; grid position 1 is then picked and saved with the popup's
        // save button.
        settings.findViewById(R.id.calLayout).performClick();
        ((GridView) settings.findViewById(R.id.dateGrid)).performItemClick(null, 1, 1);
        settings.findViewById(R.id.popupSaveTv).performClick();
        // Position 1 shows as "2", so the grid's positions start at day 1.
        assertEquals("2 " + settings.getString(R.string.ofEveryMonth),
                ((TextView) settings.findViewById(R.id.firstDayTv)).getText().toString());
        settings.findViewById(R.id.requirePassword).performClick();
        settings.findViewById(R.id.take_auto_note).performClick();
        // Index 5 is read back as 5 check-in hours below, so the list index is stored as the value
        // itself.
        AlertDialog checkInHours = choose(settings, R.id.checkInValue, 5);
        assertEquals(checkInHours.getListView().getAdapter().getItem(5).toString(),
                ((TextView) settings.findViewById(R.id.checkInValue)).getText().toString());
        choose(settings, R.id.notifyHours, 3);
        settings.findViewById(R.id.priceSettingsLayout).performClick();
        ((EditText) settings.findViewById(R.id.priceSettingsEt)).setText("45");
        leave(controller);
        leave(openSettings()); // a visit that leaves the price alone keeps it
        // The price is kept as a string under "hourly_price" in the "MECKANO" preferences.
        assertEquals("45", app.getSharedPreferences("MECKANO", Context.MODE_PRIVATE).getString("hourly_price", null));

        // All other settings live in one serialised AppSettings object stored under
        // App.PREFERENCES_SETTINGS.
        AppSettings saved = (AppSettings) PrefsManager.getSerializable(app, App.PREFERENCES_SETTINGS);
        assertTrue(saved.isRequirePasswordEveryOpening());
        assertTrue(saved.isAutoNote());
        assertEquals(5, saved.getCheckInHours());
        assertEquals(3, saved.getNotifyAlertHours());

        // The reports screen counts the month from day 2 and names the month its period ends in.
        Activity reports = ProfileJobsTest.openFromDrawer(main, 2);
        Calendar now = Calendar.getInstance();
        // When today's day is 2 or later, the period that began on day 2 ends next month, so the
        // index moves on by one with wrap-around: with MONTH 11 on day 15, (11 + 1) % 12 = 0, the
        // first name in the array; on day 1 the index stays at the current month.
        int shownMonth = (now.get(Calendar.MONTH) + (now.get(Calendar.DAY_OF_MONTH) >= 2 ? 1 : 0)) % 12;
        assertEquals(reports.getResources().getStringArray(R.array.MONTHS)[shownMonth],
                ((TextView) reports.findViewById(R.id.monthsTextView)).getText().toString());

        // The next opening asks for the password although the session is valid.
        Host.launch();
        // Require-password was switched on above, so a new launch stops at the login screen.
        assertTrue(Host.next(10000) instanceof ActivityLogin);
    }

    // J35 rules: the check-in hours are read by the main screen's forgotten check-out prompt, the automatic note by the check-out.
    @Test
    public void checkInHoursPromptAndAutoNoteOnCheckOut() throws Exception {
        ActivityController<ActivitySettings> controller = openSettings();
        controller.get().findViewById(R.id.language).performClick();
        // The language dialog is cancelled without a choice; the following steps show that this
        // leaves no restart prompt waiting.
        ShadowDialog.getLatestDialog().cancel();
        // Done on the check-in hours dialog after the language one only closes it (no restart prompt).
        AlertDialog hours = choose(controller.get(), R.id.checkInValue, 1);
        // Pressing Done on the hours dialog after the cancelled language dialog must not chain
        // into a restart prompt.
        hours.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling 150 ms lets any delayed dialog appear before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // The latest dialog is still the hours one, so nothing new was shown.
        assertEquals(hours, ShadowDialog.getLatestDialog());
        // Turns the automatic note on, so the check-out at the end of this test must show the
        // note.
        controller.get().findViewById(R.id.take_auto_note).performClick();
        leave(controller);
        // Dana's shift began two hours ago (the check-in time entered through the edit-entry request).
        LocalDateTime began = LocalDateTime.now().minusHours(2);
        // User 123 with a check-in two hours back, sent through the edit-entry task so the server
        // reports an open shift of that length.
        AttendanceSummary entry = new AttendanceSummary();
        entry.setUserId(123);
        entry.setTime(began.format(DateTimeFormatter.ofPattern("HH:mm")));
        // The local time is turned into epoch seconds using the UTC offset.
        entry.setBaseTimestamp(began.toEpochSecond(ZoneOffset.UTC));
        MeckanoApi.UpdateEntryTask edit = new MeckanoApi.UpdateEntryTask();
        edit.setEntry(entry);
        // The stub must accept the edit, or the relaunch below would find no long shift.
        assertEquals(RequestStatus.SUCCESS, edit.execute(app));

        Host.launch();
        // The relaunch goes through the session check to a new main screen, which replaces the
        // field.
        main = Host.next(10000);
        // The prompt on the new main screen is the forgotten check-out alert, raised by the
        // one-hour check-in limit chosen above.
        assertEquals(main.getString(R.string.alert_dialog_message), ProfileJobsTest.alertMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The shift is open, so this tap checks out.
        tapClock();
        // The condition is never true, so this simply idles the looper for 300 ms.
        Host.idleUntil(() -> false, 300);
        // The automatic note appears as the note view sliding in.
        assertTrue(main.findViewById(R.id.noteView).getAnimation() instanceof TranslateAnimation);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    // J35 language: choosing Hebrew and confirming restarts the app in Hebrew.
    @Test
    public void languageRestartsAppInHebrew() {
        ActivityController<ActivitySettings> controller = openSettings();
        // Index 1 is Hebrew, whose stored code is checked at the end of the test.
        AlertDialog languages = choose(controller.get(), R.id.language, 1);
        languages.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the restart prompt appear after the language dialog closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
        // The restart prompt is matched by its exact Hebrew text.
        assertEquals("האפליקציה תופעל מחדש כדי להחליף שפה", shadowOf(restart).getMessage().toString());
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Confirming restarts at the splash, which then moves on to the main screen because the
        // session is still valid.
        assertTrue(Host.next(5000) instanceof ActivitySplash);
        List<String> shown = Host.visibleTexts(Host.next(10000));
        // The greeting and the check-in label both have to be in Hebrew.
        assertTrue(shown.toString(), shown.contains("שלום Dana") && shown.contains("כניסה למשמרת"));
        assertEquals("iw", ((AppSettings) PrefsManager.getSerializable(app, App.PREFERENCES_SETTINGS)).getLanguageCode());
    }

    // J36: day toggles and times set weekly alarms; one fires the start-of-day notification that opens the app.
    @Test
    public void remindersSetWeeklyAlarmsThatNotify() throws Exception {
        ActivityController<ActivitySettings> controller = openSettings();
        ActivitySettings settings = controller.get();
        // Granted before the alarm fires so that the reminder is allowed to post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        settings.findViewById(R.id.mon).performClick();
        settings.findViewById(R.id.wed).performClick();
        setTime(settings, R.id.startDay, 7, 30);
        setTime(settings, R.id.endDay, 16, 45);
        leave(controller);

        List<String> when = new ArrayList<>();
        ScheduledAlarm mondayStart = null;
        for (ScheduledAlarm alarm : alarms(settings).getScheduledAlarms()) {
            // Every alarm repeats weekly: 86,400,000 ms times 7 = 604,800,000 ms.
            assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.interval);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            // Each alarm becomes "day hour:minute" using Calendar's day numbers, where Monday is 2
            // and Wednesday is 4.
            when.add(at.get(Calendar.DAY_OF_WEEK) + " " + at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
            // The Monday alarm at hour 7 is the start-of-day reminder that is fired below.
            if (at.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY && at.get(Calendar.HOUR_OF_DAY) == 7) mondayStart = alarm;
        }
        when.sort(null);
        // This is a string sort, so "16:45" comes before "7:30" because '1' sorts before '7'; each
        // day has one start and one end alarm.
        assertEquals("[2 16:45, 2 7:30, 4 16:45, 4 7:30]", when.toString());

        // Firing delivers the alarm's intent; posting can happen later, so the wait allows up to
        // 3000 ms.
        alarms(settings).fireAlarm(mondayStart);
        Host.idleUntil(() -> !notifications().isEmpty(), 3000);
        // Exactly one reminder is posted for the one alarm fired.
        assertEquals(1, notifications().size());
        assertEquals(settings.getString(R.string.starting_day_reminder),
                notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertOpensApp(notifications().get(0));
    }

    // J36 rules: after a reboot BootReceiver sets the alarms again; all days off cancels them and disables it.
    @Test
    public void bootRestoresRemindersAndAllDaysOffCancelsThem() {
        ActivityController<ActivitySettings> controller = openSettings();
        ActivitySettings settings = controller.get();
        settings.findViewById(R.id.fri).performClick();
        // The screen is stopped without a back press, which is enough for the alarms to be set.
        controller.pause().stop();
        // Friday alone gives two alarms, a start and an end reminder, as each day does in the
        // weekly test.
        assertEquals(2, alarms(settings).getScheduledAlarms().size());

        // After a reboot no alarm is left (a fresh AlarmManager); BOOT_COMPLETED reaches the enabled BootReceiver.
        assertEquals(0, alarms().getScheduledAlarms().size());
        // The boot broadcast must resolve to exactly one receiver, BootReceiver, which has to be
        // enabled for that.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
        assertEquals(1, receivers.size());
        assertEquals(BootReceiver.class.getName(), receivers.get(0).activityInfo.name);
        // onReceive is called directly with the application context, so the alarms it sets appear
        // under alarms().
        new BootReceiver().onReceive(app, boot);
        assertEquals(2, alarms().getScheduledAlarms().size());

        // restart().resume() brings the stopped screen back to the foreground for a second change.
        controller.restart().resume();
        // Turning Friday off leaves no day on.
        settings.findViewById(R.id.fri).performClick();
        leave(controller);
        assertEquals(0, alarms(settings).getScheduledAlarms().size());
        // With no days left the receiver is disabled, so the boot broadcast below resolves to
        // nothing.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
        assertEquals(0, app.getPackageManager().queryBroadcastReceivers(boot, 0).size());
    }

    // J38: with alert hours set, a check-in sets the alarm, a check-out cancels it; when it fires the alert is posted.
    @Test
    public void checkInSetsStillAtWorkAlert() throws Exception {
        ActivityController<ActivitySettings> controller = openSettings();
        // Index 3 sets the still-at-work alert to 3 hours, which gives the trigger time checked
        // below.
        choose(controller.get(), R.id.notifyHours, 3);
        leave(controller);

        tapClock();
        // idleUntil returns true only once its condition holds, so this waits for the check-in to
        // set the alarm.
        assertTrue(Host.idleUntil(() -> !alarms().getScheduledAlarms().isEmpty(), 10000));
        ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // 3 hours = 3 × 3600 × 1000 = 10,800,000 ms after now on the elapsed-realtime clock, with
        // 60,000 ms allowed for the time the check-in took.
        assertEquals(SystemClock.elapsedRealtime() + 3 * 3600 * 1000L, alarm.triggerAtTime, 60000);
        // The second tap checks out and must cancel the alarm.
        tapClock();
        assertTrue(Host.idleUntil(() -> alarms().getScheduledAlarms().isEmpty(), 10000));

        tapClock();
        assertTrue(Host.idleUntil(() -> !alarms().getScheduledAlarms().isEmpty(), 10000));
        // The fired alarm starts a service; idling the main looper lets that start request be
        // recorded.
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NotificationAlertSchedulingService.class.getName(), service.getComponent().getClassName());
        // The service is built from the recorded intent and started by hand, so it runs inside the
        // test.
        Robolectric.buildService(NotificationAlertSchedulingService.class, service).create().startCommand(0, 1);
        // The service adds the alert as the second notification.
        assertTrue(Host.idleUntil(() -> notifications().size() == 2, 5000));
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // The alert is looked up by notification id 3.
        Notification alert = shadowOf(manager).getNotification(3);
        assertEquals(app.getString(R.string.notify_alert), alert.extras.getString(Notification.EXTRA_TEXT));
        // The channel named by the notification has to have been created on the manager.
        assertNotNull(manager.getNotificationChannel(alert.getChannelId()));
        assertOpensApp(alert);
    }

    // J38 rule: with the default alert hours ("none") a check-in sets no alarm.
    @Test
    public void noAlertAlarmWhenAlertHoursAreNone() {
        tapClock();
        // Waiting until isCheckedIn is true makes sure the check-in has finished, so the empty
        // alarm list below is not just a check made too early.
        assertTrue(Host.idleUntil(() -> app.getSharedPreferences("MECKANO", 0).getBoolean("isCheckedIn", false), 10000));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
