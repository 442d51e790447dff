/*
 * End-to-end tests of the main screen's clock page. Each test signs in through Host against the
 * StubServer started in setUp, taps views inside ClockFragment, and checks what the page shows,
 * what the server stored, and what the app kept in preferences and alarms. Server state is changed
 * or read back outside the UI by running MeckanoApi tasks on a plain thread through call. Replies
 * arrive off the main thread, so the tests drive the main looper with idle, later and waitFor
 * instead of sleeping, and waitFor fails after a 15000 limit. AppState's static fields are cleared
 * before each test so values from one test do not carry into the next.
 */
package com.elvivik.Meckano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.viewpager.widget.ViewPager;

import com.elvivik.Meckano.entity.Absence;
import com.elvivik.Meckano.entity.AttendanceSummary;
import com.elvivik.Meckano.entity.DailyAttendance;
import com.elvivik.Meckano.entity.Employee;
import com.elvivik.Meckano.fragments.ClockFragment;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;
import com.elvivik.Meckano.util.App;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.host.Host;
import stubs.server.StubServer;

/** Issue 12: the main screen's clock page, each job from the app's start against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ClockJobsTest {
    /**
     * Day and month as two digits, separated by slashes. The absence message and the entry
     * editor's "day" extra use this form; todayRow queries with dashes instead.
     */
    private static final String TODAY = DateTimeFormatter.ofPattern("dd/MM/yyyy").format(LocalDate.now());
    private StubServer server;
    private ActivityMain main;

    @Before
    public void setUp() throws Exception {
        // The returned stub is kept so tests can read what it stored, such as question answers.
        server = Host.startServer();
        AppState.questions = null;
        AppState.curTimeEntry = null;
    }

    @After
    public void tearDown() {
        // Stopped after each test so the next one starts from a fresh server.
        Host.stopServer();
    }

    // ---- J10 open main & sync state ----

    @Test
    public void openMainShowsServerStateOfBothCardsAndRefreshReloads() {
        signIn("dana@example.com", "secret1");
        // Two pages in the pager. The team entry is hidden for this account, while the moderator
        // account in the team test sees it.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(View.INVISIBLE, clock(R.id.employeeLayout).getVisibility());
        assertTrue(texts().contains(main.getString(R.string.choose_task_to_start)));
        // An empty start time means the server holds no open shift yet.
        assertEquals("", text(R.id.startedAtTextView));

        // Another device punches in the shift and a task; the refresh button reloads both cards.
        call(new MeckanoApi.CheckinTask());
        call(new MeckanoApi.TaskCheckinTask(), "12");
        // The refresh button sits in the action bar's custom view, not in the fragment, so it is
        // looked up there.
        main.getSupportActionBar().getCustomView().findViewById(R.id.refresh).performClick();
        waitFor(() -> texts().contains("Receiving goods") && text(R.id.startedAtTextView).startsWith("Started at "));
        // The running timer is matched as 00:0d:dd, meaning under ten minutes since the shift just
        // opened.
        waitFor(() -> text(R.id.elapsedTimeTextView).matches("00:0\\d:\\d\\d"));
        assertFalse("no forgotten check-in prompt for a fresh shift", alertShowing());
    }

    @Test
    public void shiftOpenPastCheckInHoursPromptsAndNewShiftFlipsTheCard() throws Exception {
        signIn("dana@example.com", "secret1");
        // This account's check-in limit is 23 hours; the entry below starts roughly two days back,
        // well past it.
        assertEquals(23, App.getInstance().getSettings(main).getCheckInHours());
        AttendanceSummary old = new AttendanceSummary();
        // Midnight two days ago as UTC epoch seconds; combined with time "8:00", the shift reads
        // as started at 08:00 that day, as checked below.
        old.setBaseTimestamp(LocalDate.now().minusDays(2).atStartOfDay().toEpochSecond(ZoneOffset.UTC));
        old.setTime("8:00");
        MeckanoApi.UpdateEntryTask update = new MeckanoApi.UpdateEntryTask();
        update.setEntry(old);
        call(update);
        main.getSupportActionBar().getCustomView().findViewById(R.id.refresh).performClick();
        waitFor(this::alertShowing);
        assertEquals(main.getString(R.string.alert_dialog_message), shadowOf(alert()).getMessage().toString());
        assertTrue(text(R.id.startedAtTextView).startsWith("Started at 08:00"));
        // Declining the prompt clears the card: the start time is hidden and the elapsed time
        // emptied.
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(View.INVISIBLE, clock(R.id.startedAtTextView).getVisibility());
        assertEquals("", text(R.id.elapsedTimeTextView));
    }

    /** A check-in, then a check-out, answered after the clock page has gone, still complete. */
    @Test
    public void punchesAnsweredAfterThePageIsGone() throws Exception {
        signIn("dana@example.com", "secret1");
        // The preferences file in which the app keeps the isCheckedIn flag.
        SharedPreferences prefs = main.getSharedPreferences("MECKANO", Context.MODE_PRIVATE);
        // While the user is not checked in, this punch is a check-in.
        punchAnsweredAfterThePageIsGone();
        assertTrue(prefs.getBoolean("isCheckedIn", false));
        // The clock page was removed, so a fresh main screen is launched to reach the card again.
        Host.launch();
        main = (ActivityMain) Host.next(10000);
        waitFor(() -> text(R.id.startedAtTextView).startsWith("Started at "));
        // Now checked in, the same tap is a check-out.
        punchAnsweredAfterThePageIsGone();
        assertFalse(prefs.getBoolean("isCheckedIn", true));
    }

    /** Taps the card, lets the request finish, removes the clock page, then lets the reply reach it. */
    private void punchAnsweredAfterThePageIsGone() throws InterruptedException {
        CountDownLatch answered = new CountDownLatch(1);
        // Every AsyncTask started while this executor is set runs on the real thread pool, and the
        // latch counts down once its background part has finished.
        ShadowPausedAsyncTask.overrideExecutor(r -> AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            r.run();
            answered.countDown();
        }));
        clock(R.id.clockActivationArea).performClick();
        // Restored right after the click, so only the punch's task uses the latch executor.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Only the background part is done here; its result is still queued on the main looper,
        // which has not run.
        assertTrue(answered.await(15, TimeUnit.SECONDS));
        // commitNow removes the fragment at once, before the looper runs, so the queued reply
        // lands with no page to update.
        main.getSupportFragmentManager().beginTransaction().remove(ClockFragment.getInstance()).commitNow();
        // Running the looper delivers the punch's reply now that the page is gone.
        idle();
    }

    // ---- J11 GPS fix before a punch ----

    @Test
    public void gpsRequiredAsksPermissionThenPunchesWithTheFix() throws Exception {
        signIn("lior@example.com", "secret3");
        // This account has to report with a GPS fix.
        assertTrue(App.getInstance().getIsReportMustGps());
        clock(R.id.clockActivationArea).performClick();
        idle();
        // The tap asks for location permission; the request code checked here is the one passed
        // back below.
        assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // The test grants the permissions itself, then passes the result to the activity with the
        // same code and permission list.
        main.onRequestPermissionsResult(100, shadowOf(main).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertFalse(alertShowing()); // no "allow location in Settings" once granted
        // With permission granted, a progress dialog waits for a fix.
        assertTrue(dialogShowing(ProgressDialog.class));
        fix(32.7940, 34.9896);
        // Two fixes arrive; the stored location below matches the second one, shown to five
        // decimals.
        fix(32.7941, 34.9897);
        waitFor(() -> text(R.id.startedAtTextView).startsWith("Started at "));
        assertEquals("32.79410, 34.98970", todayRow().getCheckinLocationText());
    }

    @Test
    public void gpsRequiredWithoutFixOrWithGpsOffShowsTheNoGpsAlert() {
        // Granted before sign-in, so the tap goes straight to waiting for a fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        signIn("lior@example.com", "secret3");
        // The expected text is the two strings joined by a newline.
        String noGps = main.getString(R.string.no_gps) + "\n" + main.getString(R.string.turn_on_gps_question);
        clock(R.id.clockActivationArea).performClick();
        idle();
        assertTrue(dialogShowing(ProgressDialog.class));
        // The clock runs 16 seconds with no fix delivered; after that the no-GPS alert is showing.
        later(16000);
        assertEquals(noGps, shadowOf(alert()).getMessage().toString());
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // With the GPS provider off, the next tap shows the same alert after one idle, with no
        // clock advance, and makes no punch.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        clock(R.id.clockActivationArea).performClick();
        idle();
        assertTrue(alertShowing());
        assertEquals(noGps, shadowOf(alert()).getMessage().toString());
        assertEquals("", text(R.id.startedAtTextView));
    }

    // A main screen opened after the first one closed shows its own GPS wait dialog.
    @Test
    public void gpsWaitDialogBelongsToTheScreenShowingIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        signIn("lior@example.com", "secret3");
        clock(R.id.clockActivationArea).performClick();
        idle();
        assertTrue(dialogShowing(ProgressDialog.class));
        // The first screen closes while its wait dialog is still up.
        main.finish();

        Host.launch();
        main = (ActivityMain) Host.next(10000);
        // A condition that never holds makes idleUntil run the looper until its 1500 limit.
        Host.idleUntil(() -> false, 1500);
        clock(R.id.clockActivationArea).performClick();
        idle();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        // The dialog's context wraps the new main screen, so it was built for the current screen,
        // not the finished one.
        assertEquals(main, ((android.content.ContextWrapper) wait.getContext()).getBaseContext());
    }

    // ---- J12 check in ----

    @Test
    public void checkInFlipsTheCardRunsTheTimerAndSetsTheAlarm() {
        signIn("dana@example.com", "secret1");
        // With notify-alert hours set, a check-in is expected to schedule an alarm, as checked
        // below.
        App.getInstance().getSettings(main).setNotifyAlertHours(2);
        clock(R.id.clockActivationArea).performClick();
        waitFor(() -> text(R.id.startedAtTextView).startsWith("Started at "));
        assertEquals(View.VISIBLE, clock(R.id.main_activity_card_back).getVisibility());
        // The timer starts near zero: 00:00 followed by a single digit of seconds.
        waitFor(() -> text(R.id.elapsedTimeTextView).matches("00:00:0\\d"));
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        // The check-in is also kept as a flag in the MECKANO preferences.
        assertTrue(main.getSharedPreferences("MECKANO", Context.MODE_PRIVATE).getBoolean("isCheckedIn", false));
    }

    // ---- J13 check out + auto note ----

    @Test
    public void checkOutWithAutoNoteSendsTheNoteThenChecksOut() throws Exception {
        signIn("dana@example.com", "secret1");
        App.getInstance().getSettings(main).setIsAutoNote(true);
        App.getInstance().getSettings(main).setNotifyAlertHours(2);
        clock(R.id.clockActivationArea).performClick();
        waitFor(() -> text(R.id.startedAtTextView).startsWith("Started at "));
        // Tapping again while checked in starts the check-out; with auto note on, the note panel
        // opens first.
        clock(R.id.clockActivationArea).performClick();
        idle();
        View note = main.findViewById(R.id.noteView);
        assertEquals(View.VISIBLE, note.getVisibility());
        ((EditText) note.findViewById(R.id.editText)).setText("Left early for the dentist");
        note.findViewById(R.id.saveTextView).performClick();
        // Saving sends the note, and the server's reply shows in an alert.
        waitFor(this::alertShowing);
        assertEquals("Your comment was saved", shadowOf(alert()).getMessage().toString());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the closing panel's slide time to finish.
        later(1100);
        assertEquals(View.INVISIBLE, note.getVisibility());
        // The check-out runs after the note: the start time clears and no progress dialog is left.
        waitFor(() -> text(R.id.startedAtTextView).isEmpty() && !dialogShowing(ProgressDialog.class));
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The alarm set at check-in is gone.
        assertEquals(null, shadowOf(alarms).peekNextScheduledAlarm());
        DailyAttendance day = todayRow();
        assertFalse(day.getCheckoutTime().isEmpty());
        // Read back from the server: the row has a check-out time and the note as its comment.
        assertEquals("Left early for the dentist", day.getComment());
    }

    // ---- J14 questions ----

    @Test
    public void checkInQuestionsRefuseAnEmptyRequiredAnswerThenSendTheAnswers() {
        // This account's check-in comes with questions.
        signIn("omer@example.com", "secret2");
        clock(R.id.clockActivationArea).performClick();
        // clock returns null until the question view exists in the fragment.
        waitFor(() -> clock(R.id.questTxtTv) != null);
        assertEquals("Did you complete the vehicle safety check?", text(R.id.questTxtTv));
        // Next without an answer opens the cannot-skip popup, and nothing is sent.
        clock(R.id.nexLayout).performClick();
        assertEquals(View.VISIBLE, clock(R.id.popup).getVisibility());
        assertEquals(main.getString(R.string.cannotSkip), text(R.id.popupTextTv));
        assertTrue(server.answers().isEmpty());

        // The popup is closed, the first radio option chosen, then Next sends the answer.
        clock(R.id.popupSaveTv).performClick();
        clock(R.id.RB1).performClick();
        clock(R.id.nexLayout).performClick();
        waitFor(() -> main.getString(R.string.sentSuccessfully).equals(text(R.id.answerspopupTitle)));
        List<JsonObject> answers = server.answers();
        assertEquals(1, answers.size());
        assertEquals("yes", answers.get(0).get("answer").getAsString());
        // The answer is tied to the entry the check-in created, which AppState.curTimeEntry holds.
        assertEquals(String.valueOf(AppState.curTimeEntry.getId()), answers.get(0).get("timeEntryId").getAsString());
        clock(R.id.answersPopupSaveTv).performClick();
        assertEquals(View.GONE, clock(R.id.finishAnsersPopup).getVisibility());
    }

    @Test
    public void checkInQuestionsAnsweredOfflineShowTheFailure() {
        signIn("omer@example.com", "secret2");
        clock(R.id.clockActivationArea).performClick();
        waitFor(() -> clock(R.id.questTxtTv) != null);
        clock(R.id.RB1).performClick();
        // The network drops after the answer is picked, so sending fails on the device and the
        // server gets nothing.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        clock(R.id.nexLayout).performClick();
        waitFor(() -> main.getString(R.string.error).equals(text(R.id.answerspopupTitle)));
        assertTrue(server.answers().isEmpty());
        clock(R.id.answersPopupSaveTv).performClick();
        assertEquals(View.GONE, clock(R.id.finishAnsersPopup).getVisibility());
    }

    /** The free-text question at check-out takes text input. */
    @Test
    public void checkOutFreeTextQuestionTakesText() {
        signIn("dana@example.com", "secret1");
        clock(R.id.clockActivationArea).performClick();
        waitFor(() -> text(R.id.startedAtTextView).startsWith("Started at "));
        clock(R.id.clockActivationArea).performClick();
        waitFor(() -> clock(R.id.questTxtTv) != null && "How was your workload today?".equals(text(R.id.questTxtTv)));
        // Next moves past the first check-out question with no answer given, unlike the check-in
        // question that refused to skip.
        clock(R.id.nexLayout).performClick();
        assertEquals("Anything to report about equipment or safety?", text(R.id.questTxtTv));
        // TYPE_MASK_CLASS strips the variation flags, so only the input class is compared.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) clock(R.id.answerEt)).getInputType() & InputType.TYPE_MASK_CLASS);
    }

    // ---- J15 shift note (and the panel shown again after it was hidden) ----

    @Test
    public void shiftNoteIsSentAndThePanelOpensAgainAfterClosing() {
        signIn("dana@example.com", "secret1");
        // Before any check-in, the note is refused with an alert.
        clock(R.id.addNoteTextView).performClick();
        idle();
        assertEquals(main.getString(R.string.send_comment_only_when_logged_in), shadowOf(alert()).getMessage().toString());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        clock(R.id.clockActivationArea).performClick();
        waitFor(() -> text(R.id.startedAtTextView).startsWith("Started at "));
        View note = main.findViewById(R.id.noteView);
        clock(R.id.addNoteTextView).performClick();
        assertEquals(View.VISIBLE, note.getVisibility());
        ((EditText) note.findViewById(R.id.editText)).setText("Truck 4 unloaded");
        note.findViewById(R.id.saveTextView).performClick();
        waitFor(this::alertShowing);
        assertEquals("Your comment was saved", shadowOf(alert()).getMessage().toString());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        later(1100);
        assertEquals(View.INVISIBLE, note.getVisibility());
        // The image is a second way to open the same panel.
        clock(R.id.addNoteImageView).performClick();
        assertEquals(View.VISIBLE, note.getVisibility());
        // The reopened panel closes on back just as it does after a save.
        main.onBackPressed(); // back closes the reopened panel
        later(1100);
        assertEquals(View.INVISIBLE, note.getVisibility());
        DailyAttendance day = todayRow();
        assertEquals("Truck 4 unloaded", day.getComment());
    }

    // ---- J16 absence for today ----

    @Test
    public void absenceListedFromServerAndChosenOneReportedForToday() {
        signIn("dana@example.com", "secret1");
        View panel = main.findViewById(R.id.absenseView);
        clock(R.id.absenceTextView).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        ListView list = panel.findViewById(R.id.absenseListView);
        waitFor(() -> list.getAdapter() != null);
        // Six absence kinds come from the server; the one at position 2 is Vacation.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Vacation", ((Absence) list.getAdapter().getItem(2)).getDescription());
        // Clicks position 2 with id 2; no row view is needed for the click.
        list.performItemClick(null, 2, 2);
        waitFor(this::alertShowing);
        // The message names today's date in the slash form.
        assertEquals("Vacation was reported for " + TODAY, shadowOf(alert()).getMessage().toString());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        later(1100);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        DailyAttendance day = todayRow();
        assertEquals("Vacation", day.getAbsenceText());
    }

    // ---- J17 add manually ----

    @Test
    public void addManuallyWithOneRowOpensTheEntryEditorForIt() throws Exception {
        signIn("dana@example.com", "secret1");
        // Adds one row for today from 7:00 to 7:30 directly on the server.
        call(new MeckanoApi.AddEntryTask(), TODAY, "7:00", "7:30");
        clock(R.id.addManualyTextView).performClick();
        Activity editor = Host.next(10000);
        assertTrue(editor instanceof ActivityUpdateEntry);
        // With a single row, the editor opens for it and the main screen finishes.
        assertTrue(main.isFinishing());
        JSONObject data = new JSONObject(editor.getIntent().getStringExtra("data"));
        // The editor gets the check-in time padded to two-digit hours.
        assertEquals("07:00", data.getString("checkinTime"));
        assertEquals(TODAY, editor.getIntent().getStringExtra("day"));
    }

    @Test
    public void addManuallyWithSeveralRowsOpensTheReports() {
        signIn("dana@example.com", "secret1");
        call(new MeckanoApi.AddEntryTask(), TODAY, "7:00", "7:30");
        call(new MeckanoApi.AddEntryTask(), TODAY, "7:45", "8:00");
        // With two rows, the reports screen opens instead, and the main screen stays.
        clock(R.id.addManualyImageView).performClick();
        assertTrue(Host.next(10000) instanceof ActivityReports);
        assertFalse(main.isFinishing());
    }

    // ---- J18 team ----

    @Test
    public void moderatorChecksTeamMemberInAndSeesTheNewState() {
        // The moderator account; the team entry is visible on its card.
        signIn("noa@example.com", "manager1");
        View team = main.findViewById(R.id.teamView);
        assertEquals(View.VISIBLE, clock(R.id.employeeLayout).getVisibility());
        clock(R.id.employeeLayout).performClick();
        assertEquals(View.VISIBLE, team.getVisibility());
        ListView list = team.findViewById(R.id.employeeListView);
        // Waits for both the adapter count and the laid-out rows, since getChildAt reads only rows
        // already laid out.
        waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        View dana = list.getChildAt(0);
        assertEquals("Dana Levi", ((TextView) dana.findViewById(R.id.textView)).getText().toString());
        // Tapping the first member asks to report them in.
        list.performItemClick(dana, 0, 0);
        idle();
        assertEquals("Report in for Dana Levi?", shadowOf(alert()).getMessage().toString());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row's status turns to at-work once the server accepts.
        waitFor(() -> main.getString(R.string.at_work).equals(((TextView) list.getChildAt(0).findViewById(R.id.textView2)).getText().toString()));

        // Closed and opened again, the panel reloads the team: Dana is in shift on the server.
        team.findViewById(R.id.closeTextView).performClick();
        later(1100);
        assertEquals(View.INVISIBLE, team.getVisibility());
        clock(R.id.employeeLayout).performClick();
        assertEquals(View.VISIBLE, team.getVisibility());
        // A reopened panel reloads from the server; a filled in-time shows the fresh state.
        waitFor(() -> list.getChildCount() == 2 && !((TextView) list.getChildAt(0).findViewById(R.id.inTime)).getText().toString().isEmpty());
        assertEquals(main.getString(R.string.at_work), ((TextView) list.getChildAt(0).findViewById(R.id.textView2)).getText().toString());

        // With a name typed, a reload shows that name's fresh state: Omer was checked in elsewhere.
        ((EditText) team.findViewById(R.id.inputEt)).setText("Omer");
        // Typing a name filters the list down to one row.
        waitFor(() -> list.getChildCount() == 1);
        // Changes that member's state on the server while the filtered list is shown.
        call(new MeckanoApi.AddCheckByModeratorTask(), "124", "false");
        team.findViewById(R.id.closeTextView).performClick();
        later(1100);
        clock(R.id.employeeLayout).performClick();
        // After reopening, the filtered row shows the state just set.
        waitFor(() -> list.getChildCount() == 1 && !((TextView) list.getChildAt(0).findViewById(R.id.inTime)).getText().toString().isEmpty());
        assertEquals("Omer Katz", ((TextView) list.getChildAt(0).findViewById(R.id.textView)).getText().toString());

        // A reload that failed offline leaves the next reload's list shown.
        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored after the offline attempt.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Reopening offline shows an error alert, which is dismissed.
        clock(R.id.employeeLayout).performClick();
        waitFor(this::alertShowing);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The adapter shown before the online reload; a different instance proves a new list was
        // set.
        Object adapter = list.getAdapter();
        clock(R.id.employeeLayout).performClick();
        waitFor(() -> list.getAdapter() != adapter);
        // After the failed reload, the switcher shows the list, not its other view.
        assertEquals(list, ((ViewSwitcher) team.findViewById(R.id.viewSwitcher)).getCurrentView());
    }

    @Test
    public void teamListSentAsJsonNullReadsAsNoTeam() throws Exception {
        // A JSON null for employeesList reads as a null list.
        assertNull(new Employee(new JSONObject("{\"fullName\":\"Noa Bar\",\"employeesList\":null}")).getEmployeesList());
    }

    // ---- helpers ----

    private void signIn(String email, String password) {
        // launchSignedIn returns the main screen; the test then waits for the sign-in progress
        // dialog to close.
        main = (ActivityMain) Host.launchSignedIn(email, password);
        waitFor(() -> !dialogShowing(ProgressDialog.class));
    }

    private View clock(int id) {
        // Looks up inside the clock fragment's view, so it returns null for views not yet added
        // there.
        return ClockFragment.getInstance().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) clock(id)).getText().toString();
    }

    private List<String> texts() {
        return Host.visibleTexts(main);
    }

    /** Today's first row of the user's report, read back through the app's own /userReport call. */
    @SuppressWarnings("unchecked")
    private static DailyAttendance todayRow() {
        // Dashes here, unlike TODAY; today is passed as both ends of the range and the first row
        // is taken.
        String today = DateTimeFormatter.ofPattern("dd-MM-yyyy").format(LocalDate.now());
        return ((List<DailyAttendance>) call(new MeckanoApi.UserReportTask(), today, today).getData()).get(0);
    }

    private static void idle() {
        // Runs only the tasks already due, without moving the looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on (slides, the GPS countdown). */
    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void waitFor(BooleanSupplier condition) {
        // Fails the test unless the condition holds within the 15000 limit.
        assertTrue(Host.idleUntil(condition, 15000));
    }

    /** The latest shown dialog that is an alert, not a progress dialog. */
    private static AlertDialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from the newest dialog. ProgressDialog extends AlertDialog, so it has to be
        // excluded explicitly.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    private boolean alertShowing() {
        // False when no alert has been shown yet.
        return alert() != null && alert().isShowing();
    }

    private static boolean dialogShowing(Class<? extends Dialog> type) {
        // True if any shown dialog of the type is still showing, from this screen or an earlier
        // one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void fix(double latitude, double longitude) {
        // The clock moves 4.1 seconds before each fix.
        later(4100);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        // Wall time and elapsed realtime are both set to now, with an accuracy of 5.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // Hands the fix to the registered listeners; idle then runs the callbacks it posts.
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    /** Runs one of the app's own server calls off the main thread, as its tasks do, and expects success. */
    private static <T extends MeckanoApi.ApiTask> T call(T task, String... params) {
        // A one-slot array lets the lambda pass the status back out of the thread.
        RequestStatus[] status = new RequestStatus[1];
        Thread thread = new Thread(() -> status[0] = task.execute(RuntimeEnvironment.getApplication(), params));
        thread.start();
        try {
            // If the thread is still running after 15000, status stays null and the assert below
            // fails.
            thread.join(15000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertEquals(RequestStatus.SUCCESS, status[0]);
        return task;
    }
}
