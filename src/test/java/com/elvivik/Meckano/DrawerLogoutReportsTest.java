/*
 * Robolectric tests that drive the signed-in app against a stub server started before each test
 * and stopped after it, covering the drawer, Google sign-in with a photo, logout with a
 * home-screen widget, the reports screen's month navigation and first-day setting, and emailing a
 * month's report. Row helpers read the report tabs' list adapters and format days as dd/MM, so
 * dates from the screen and from a Calendar can be compared directly. A shadow for
 * AppWidgetManager stands in for a home screen with one placed widget and keeps the last views
 * pushed to it. The report-sending tests hold the server object's monitor or wait on the AsyncTask
 * pool to control when answers arrive relative to the screen's destruction.
 */
package com.elvivik.Meckano;

import static com.elvivik.Meckano.TimeReportTabTest.count;
import static com.elvivik.Meckano.TimeReportTabTest.drawerRow;
import static com.elvivik.Meckano.TimeReportTabTest.openReports;
import static com.elvivik.Meckano.TimeReportTabTest.tapDrawer;
import static com.elvivik.Meckano.TimeReportTabTest.text;
import static com.elvivik.Meckano.TimeReportTabTest.timeTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;
import com.elvivik.Meckano.com.kfir.Meckano.Widget.WidgetProvider;
import com.elvivik.Meckano.entity.AttendanceRecord;
import com.elvivik.Meckano.entity.DailyAttendance;
import com.elvivik.Meckano.fragments.UserReportsFragment2;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;
import com.elvivik.Meckano.util.AppPreferences;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.ThreadPoolExecutor;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import stubs.host.Host;
import stubs.server.StubServer;

/** Issue 14: the drawer, logout, the reports screen and the month's report by email. */
@RunWith(RobolectricTestRunner.class)
public class DrawerLogoutReportsTest {
    /**
     * Kept so tests can read the mails the server has recorded and lock the server object to hold
     * back its answer.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, so accounts, sessions and the outbox start over for each one.
        server = Host.startServer();
    }

    @After
    public void tearDown() {
        Host.stopServer();
    }

    /**
     * Reads the adapter item at the position, which is either a DailyAttendance or an
     * AttendanceRecord, and keeps the first five characters of its day so it can be compared with
     * dm's dd/MM text; any other item type fails the cast.
     */
    private static String day(View tab, int position) {
        Object item = ((ListView) tab.findViewById(R.id.reportsListView)).getAdapter().getItem(position);
        return (item instanceof DailyAttendance ? ((DailyAttendance) item).getDay() : ((AttendanceRecord) item).getDay()).substring(0, 5);
    }

    /**
     * Scans the reports activity's support fragments for the task report fragment and returns its
     * view, or null when no such fragment is attached.
     */
    private static View tasksTab(Activity reports) {
        for (Fragment f : ((FragmentActivity) reports).getSupportFragmentManager().getFragments()) {
            if (f instanceof UserReportsFragment2) {
                return f.getView();
            }
        }
        return null;
    }

    private static String dm(Calendar c) {
        // Uses the default locale and time zone, so for 5 March the result is "05/03".
        return new SimpleDateFormat("dd/MM").format(c.getTime());
    }

    @Test
    public void drawerShowsTheUserAndEachRowOpensItsScreen() {
        Activity main = Host.launchSignedIn("dana@example.com", "secret1");
        assertEquals("Dana Levi", text(main.findViewById(R.id.drawer), R.id.titleTextView));
        assertEquals("Harbor Logistics Ltd.", text(main.findViewById(R.id.drawer), R.id.comapnyTextView));

        // Each drawer row must start the activity of the matching type; drawerRow returns the
        // activity that was started.
        assertTrue(drawerRow(main, R.string.settings) instanceof ActivitySettings);
        assertTrue(drawerRow(main, R.string.my_profile) instanceof ActivityProfile);
        assertTrue(drawerRow(main, R.string.reports) instanceof ActivityReports);
        assertTrue(drawerRow(main, R.string.need_help) instanceof ActivityNeedHelp);
        assertTrue(drawerRow(main, R.string.tell_friend) instanceof ActivityTellFriend);
        assertTrue(drawerRow(main, R.string.who_we_are) instanceof ActivityWhoWeAre);
        // The guide video is handed to whatever plays YouTube links.
        tapDrawer(main, R.string.guide_video);
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertTrue(video.getDataString().startsWith("http://www.youtube.com/watch?v="));
    }

    @Test
    public void drawerShowsTheGooglePhotoAndRefreshesWhenMainResumes() throws Exception {
        // Clears the static id so the sign-in is not taken as an earlier test's Facebook user.
        ActivitySignIn.userId = null; // a new process: no Facebook sign-in of an earlier test
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // A 64 by 64 picture whose file URI is passed as the Google photo; the later check for a
        // bitmap 200 wide shows the drawer scales it up from 64.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", photo);
        Activity splash = Host.launch();
        splash.findViewById(R.id.loginTextView).performClick();
        Activity login = Host.next(5000);
        login.findViewById(R.id.login_button_google_custom).performClick();
        // The sign-in screen is Google's; its answer comes back as the activity result.
        Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Stands in for Google's sign-in screen by returning its result, with the account fields
        // as extras, straight to the login activity.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("email", "dana@example.com").putExtra("idToken", "google-token")
                        .putExtra("givenName", "Dana").putExtra("familyName", "Levi")
                        .putExtra("photoUrl", photo.toURI().toString()));
        Activity main = Host.next(15000);
        ImageView picture = main.findViewById(R.id.profileImageView);
        // Polls for up to 10 seconds, because the photo is loaded and scaled off the main thread.
        assertTrue(Host.idleUntil(() -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 200, 10000));

        // A name changed on the profile screen reaches the drawer when the main screen resumes.
        Activity profile = drawerRow(main, R.string.my_profile);
        // Main is paused first so that the resume below runs its refresh path, the one that
        // reloads the user's name.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        ((EditText) profile.findViewById(R.id.firstName)).setText("Danielle");
        profile.findViewById(R.id.headerButton).performClick();
        // The profile screen finishes only once its save has completed, so the drawer check below
        // reads the stored user.
        assertTrue(Host.idleUntil(profile::isFinishing, 10000));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals("Danielle Levi", text(main.findViewById(R.id.drawer), R.id.titleTextView));
    }

    /** The home screen with one placed widget, which Robolectric lacks: it shows what the provider last pushed. */
    @Implements(AppWidgetManager.class)
    public static class PlacedWidget extends ShadowAppWidgetManager {
        /**
         * The last RemoteViews the provider pushed; it stays null until an update is sent.
         */
        static RemoteViews shown;

        @Implementation
        protected int[] getAppWidgetIds(ComponentName provider) {
            // Reports a single placed widget with id 1, so the provider finds a widget to update.
            return new int[] {1};
        }

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            shown = views;
        }
    }

    private static String widgetText(Context app) {
        // Idles for about 200 ms with a condition that is never true, giving pending widget
        // updates time to run before the views are read.
        Host.idleUntil(() -> false, 200);
        // Inflates the last pushed views and reads the login label; if nothing has been pushed
        // yet, shown is null and this throws.
        return text(PlacedWidget.shown.apply(app, null), R.id.logIv_Widget_login);
    }

    @Test
    @Config(shadows = PlacedWidget.class)
    public void logoutEndsTheSessionAndTheNextStartShowsTheIntro() {
        Context app = RuntimeEnvironment.getApplication();
        Activity main = Host.launchSignedIn("dana@example.com", "secret1");
        // Checking in puts the widget in its punch-out state, so the change after logout can be
        // observed.
        new MeckanoApi.CheckinTask().execute(main);
        assertEquals(app.getString(R.string.punchOut), widgetText(app));
        // Saved so that, after logout, the old key can be sent again to show the server dropped
        // the session.
        String oldKey = new AppPreferences(app).getSessionKey();

        Activity login = drawerRow(main, R.string.logout);
        assertTrue(login instanceof ActivityLogin);
        // The session key and then the "MECKANO" file are cleared on the logout's background thread.
        assertTrue(Host.idleUntil(() -> !new AppPreferences(app).hasSessionKey()
                && app.getSharedPreferences("MECKANO", Context.MODE_PRIVATE).getAll().isEmpty(), 10000));
        assertEquals(app.getString(R.string.notLogedIn), widgetText(app));
        // The next start shows the intro with its login link, not the main screen.
        Activity again = Host.launch();
        // No further activity opens within 2.5 seconds, so the start stays on the intro and does
        // not move on to the main screen.
        assertNull(Host.next(2500));
        assertEquals(View.VISIBLE, again.findViewById(R.id.silderFrameLayout).getVisibility());
        // The server ended the session: the old key is refused.
        new AppPreferences(app).saveSessionKey(oldKey);
        // GetUserDetailsTask returns its status directly; LOGIN_FAILED means the server refused
        // the old key.
        assertEquals(RequestStatus.LOGIN_FAILED, new MeckanoApi.GetUserDetailsTask().execute(app));
    }

    @Test
    public void reportsOpenOnTheMonthArrowsMoveItAndButtonsActOnTheShownPage() {
        Activity reports = openReports(Host.launchSignedIn("dana@example.com", "secret1"));
        String[] months = reports.getResources().getStringArray(R.array.MONTHS);
        // Both calendars are moved to the 1st so that they name the first row of a month; on 10
        // March, now is 1 March and prev is 1 February.
        Calendar now = Calendar.getInstance(), prev = Calendar.getInstance();
        now.set(Calendar.DAY_OF_MONTH, 1);
        prev.set(Calendar.DAY_OF_MONTH, 1);
        prev.add(Calendar.MONTH, -1);
        View time = timeTab(reports), tasks = tasksTab(reports);
        assertEquals(months[now.get(Calendar.MONTH)], text(reports.getWindow().getDecorView(), R.id.monthsTextView));
        assertEquals(String.valueOf(now.get(Calendar.YEAR)), text(reports.getWindow().getDecorView(), R.id.yearsTextView));
        // The time tab opens on the current month, starting on its first day.
        assertEquals(dm(now), day(time, 0));

        // Back a month: the label and the time tab follow; the task tab loads that month when shown.
        reports.findViewById(R.id.monthsDecImageView).performClick();
        assertEquals(months[prev.get(Calendar.MONTH)], text(reports.getWindow().getDecorView(), R.id.monthsTextView));
        assertTrue(Host.idleUntil(() -> count(time) > 0 && dm(prev).equals(day(time, 0)), 10000));
        // The time tab has one row per day of the month, for example 29 rows for February 2024.
        assertEquals(prev.getActualMaximum(Calendar.DAY_OF_MONTH), count(time));
        reports.findViewById(R.id.taskReportTextView).performClick();
        assertTrue(Host.idleUntil(() -> count(tasks) > 0 && dm(prev).equals(day(tasks, 0)), 10000));

        // Reorder and refresh act on the task page that shows, and refresh keeps its month.
        reports.findViewById(R.id.orderImageView).performClick();
        // The reversed task list starts on the last day of the month; for February 2024 this is
        // "29" plus "/02", giving "29/02".
        String lastDay = String.format("%02d", prev.getActualMaximum(Calendar.DAY_OF_MONTH)) + dm(prev).substring(2);
        assertEquals(lastDay, day(tasks, 0));
        // Reordering affected only the task tab; the time tab still starts on the 1st.
        assertEquals(dm(prev), day(time, 0));
        reports.findViewById(R.id.refreshImageView).performClick();
        // Waits until the order button is enabled again and the first row is no longer the last
        // day, which shows the refresh has reloaded the list in ascending order.
        assertTrue(Host.idleUntil(() -> reports.findViewById(R.id.orderImageView).isEnabled() && count(tasks) > 0
                && !lastDay.equals(day(tasks, 0)), 10000));
        assertEquals(dm(prev), day(tasks, 0));

        // Forward again, back on the time page: both tabs load the current month.
        reports.findViewById(R.id.monthsIncImageView).performClick();
        // Moving forward while the task tab shows reloads that tab for the current month.
        assertTrue(Host.idleUntil(() -> count(tasks) > 0 && dm(now).equals(day(tasks, 0)), 10000));
        reports.findViewById(R.id.timeClockReportTextView).performClick();
        assertTrue(Host.idleUntil(() -> count(time) > 0 && dm(now).equals(day(time, 0)), 10000));
        reports.findViewById(R.id.orderImageView).performClick();
        // Reversed, the current month's time list starts on today, so it runs only up to today.
        assertEquals(dm(Calendar.getInstance()), day(time, 0));
        assertEquals(dm(now), day(tasks, 0));
    }

    @Test
    public void aFirstDaySetInSettingsStartsTheReportPeriod() {
        Activity main = Host.launchSignedIn("dana@example.com", "secret1");
        Activity settings = drawerRow(main, R.string.settings);
        settings.findViewById(R.id.calLayout).performClick();
        GridView grid = settings.findViewById(R.id.dateGrid);
        // Position 14 is the 15th day, matching the 15 used below.
        grid.performItemClick(grid.getAdapter().getView(14, null, grid), 14, 0);
        settings.findViewById(R.id.popupSaveTv).performClick();

        Activity reports = openReports(main);
        Calendar start = Calendar.getInstance();
        // Before the 15th the current period began on the previous month's 15th: on 10 March it
        // starts 15 February, on 20 March it starts 15 March.
        if (start.get(Calendar.DAY_OF_MONTH) < 15) {
            start.add(Calendar.MONTH, -1);
        }
        start.set(Calendar.DAY_OF_MONTH, 15);
        // The period from the 15th is named after the month it ends in.
        String[] months = reports.getResources().getStringArray(R.array.MONTHS);
        // The label is the next month's name, with wrap-around: a period from 15 December gives
        // (11 + 1) % 12 = 0, January.
        assertEquals(months[(start.get(Calendar.MONTH) + 1) % 12], text(reports.getWindow().getDecorView(), R.id.monthsTextView));
        assertEquals(dm(start), day(timeTab(reports), 0));
    }

    /** The reports screen's own code reads Robolectric's clock, which starts on 1 January 1970. */
    @Test
    @Config(instrumentedPackages = "com.elvivik.Meckano.ActivityReports")
    public void inJanuaryBeforeTheFirstDayTheReportsShowThatJanuary() {
        Activity main = Host.launchSignedIn("dana@example.com", "secret1");
        // Writes the first day directly, with the override flag set, in place of picking it in
        // settings.
        main.getSharedPreferences("MECKANO", Context.MODE_PRIVATE).edit()
                .putInt("FirstDay", 15).putBoolean("didOverrideFirstDayInApp", true).commit();
        // Twelve hours on, the date is still the 1st, before the 15th, so the period began on the
        // previous 15 December.
        ShadowSystemClock.advanceBy(Duration.ofHours(12));
        Activity reports = openReports(main);
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        View screen = reports.getWindow().getDecorView();
        assertEquals(reports.getResources().getStringArray(R.array.MONTHS)[0], text(screen, R.id.monthsTextView));
        assertEquals(year, text(screen, R.id.yearsTextView));
        // Its period began in December: a year back shows the January before.
        reports.findViewById(R.id.yearsDecImageView).performClick();
        assertEquals(String.valueOf(Integer.parseInt(year) - 1), text(screen, R.id.yearsTextView));
    }

    @Test
    public void aReportSentAsTheScreenGoesNeitherCrashesNorLeavesItsWaitShowing() {
        Activity main = Host.launchSignedIn("dana@example.com", "secret1");
        Activity reports = openReports(main);
        reports.findViewById(R.id.reportImageView).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("dana@example.com");
        // The server's answer is held back until this block ends, so the destroy below happens
        // while the send is still pending.
        synchronized (server) { // the server answers once the screen is gone
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the main looper's queued work so that the progress dialog is actually showing
            // before the screen is destroyed.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog wait = ShadowDialog.getLatestDialog();
            assertTrue(wait instanceof ProgressDialog && wait.isShowing());
            // Destroyed while sending: the wait goes with the screen, and the refusal shows no dialog on it.
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(reports);
            assertFalse(wait.isShowing());
        }

        // Finishing as the send starts: no wait is shown, and the answer comes without a crash.
        Activity again = openReports(main);
        again.findViewById(R.id.reportImageView).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("dana@example.com");
        // Finishing before the confirm means the send starts on a screen that is already
        // finishing.
        again.finish();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the AsyncTask pool has no running or queued task, so the send's background
        // work is done.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        assertTrue(Host.idleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), 10000));
        // Runs any result handling posted back to the main thread before the check below.
        shadowOf(Looper.getMainLooper()).idle();
        // The email dialog is still the latest alert, so the answer did not open a new dialog on
        // the finished screen.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theReportIconEmailsTheMonthsReport() {
        Activity main = Host.launchSignedIn("dana@example.com", "secret1");
        // A check-in followed by a check-out records a shift this month, so the server has entries
        // to report.
        new MeckanoApi.CheckinTask().execute(main);
        new MeckanoApi.CheckoutTask().execute(main);
        Activity reports = openReports(main);
        reports.findViewById(R.id.reportImageView).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("dana@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Host.idleUntil(() -> !server.outbox().isEmpty(), 10000));
        Calendar c = Calendar.getInstance();
        String month = new SimpleDateFormat("MM-yyyy").format(c.getTime());
        // The recorded mail holds the recipient, the subject and the body, in that order.
        String[] mail = server.outbox().get(0);
        assertEquals("dana@example.com", mail[0]);
        // For March 2024 the expected subject is "Attendance report 01-03-2024 - 31-03-2024".
        assertEquals("Attendance report 01-" + month + " - " + c.getActualMaximum(Calendar.DAY_OF_MONTH) + "-" + month, mail[1]);
        // The body must mention today, the day of the shift, as dd/MM/yyyy.
        assertTrue(mail[2].contains(new SimpleDateFormat("dd/MM/yyyy").format(c.getTime())));
        // The wait ends without an error.
        assertTrue(Host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
        // ProgressDialog is an AlertDialog, so the latest alert still being the wait shows no
        // error alert followed it.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    public void aReportIsNotSentToABadAddressAndTheServersRefusalIsShown() {
        Activity reports = openReports(Host.launchSignedIn("dana@example.com", "secret1"));
        reports.findViewById(R.id.reportImageView).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("dana-at-example");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An address that fails the screen's check is stopped with a toast before any request is
        // made.
        assertTrue(Host.idleUntil(() -> reports.getString(R.string.error_invalid_email).equals(ShadowToast.getTextOfLatestToast()), 2000));

        // A month without shifts: the server refuses and its answer is shown; the address used is kept.
        reports.findViewById(R.id.reportImageView).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText email = (EditText) shadowOf(dialog).getView();
        email.setText("dana@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With no shifts this month, the shown message is the server's own refusal text.
        assertTrue(Host.idleUntil(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .equals("There are no entries in the selected period"), 10000));
        assertTrue(server.outbox().isEmpty());
        // The address is stored even though the server refused to send the report.
        assertEquals("dana@example.com", new AppPreferences(reports).getEmail());
    }
}
