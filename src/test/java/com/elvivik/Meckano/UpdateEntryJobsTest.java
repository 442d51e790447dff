/*
 * Drives the shift editor and the task editor end to end under Robolectric, against a server that
 * Host starts before each test and stops after it. Each test signs in, opens an editor from a
 * main-screen page's "add manually" or from a report row, and then acts only through clicks, the
 * time picker and list items. The helpers share one rhythm: click performs a click and then settle
 * runs the main looper until no ProgressDialog shows, so each request has answered before the next
 * assertion. answer reads the latest alert's message and dismisses it, and todayRow polls a report
 * tab until today's row shows the expected text.
 */
package com.elvivik.Meckano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elvivik.Meckano.custom.CustomViewSwitcher;
import com.elvivik.Meckano.fragments.ClockFragment;
import com.elvivik.Meckano.fragments.TaskFragment;
import com.elvivik.Meckano.fragments.UserReportsFragment;
import com.elvivik.Meckano.fragments.UserReportsFragment2;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;

/**
 * Issue 7: the shift editor (ActivityUpdateEntry) and the task editor (ActivityUpdateTaskEntry),
 * opened from their callers with the server replacement's data; each edit reaches the server and
 * its answer is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateEntryJobsTest {

    @Before
    public void setUp() throws Exception {
        // The server comes up before each test and goes down after it, so every test signs in and
        // builds its own day from the start.
        Host.startServer();
    }

    @After
    public void tearDown() {
        Host.stopServer();
    }

    // ---- shift editor ----

    @Test
    public void shiftTimeEdit_sendsUpdateEntry_andShowsTheUpdatedDay() {
        Activity main = Host.launchSignedIn("dana@example.com", "secret1");
        // A tap on the clock page's card first gives today a check-in, which the editor then shows
        // as its in time with an empty out time.
        click(view(main, ClockFragment.class, R.id.clockActivationArea));
        Activity editor = open(main, ClockFragment.class);
        assertTrue(text(editor, R.id.inTextView).matches("\\d\\d:\\d\\d"));
        assertEquals("", text(editor, R.id.outTextView));

        // Each side: tap it, pick a time, save; the day shows as the server answers.
        save(editor, R.id.inViewSwitcher, 8, 0);
        assertEquals("08:00", text(editor, R.id.inTextView));
        save(editor, R.id.outViewSwitcher, 17, 30);
        assertEquals("17:30", text(editor, R.id.outTextView));
        // The out switcher reports isNext once it holds a saved time;
        // deleteSide_clearsThatSideOnTheServer checks isPrevious after that time is removed.
        assertTrue(((CustomViewSwitcher) editor.findViewById(R.id.outViewSwitcher)).isNext());

        // A check-in after the check-out is refused by the server; its message shows, the day stays.
        save(editor, R.id.inViewSwitcher, 18, 0);
        // Here 18:00 comes after the saved 17:30 check-out, so the server refuses it; answer
        // returns the message and presses OK, and the in time keeps 08:00.
        assertEquals("The check-in time must be before the check-out time", answer());
        assertEquals("08:00", text(editor, R.id.inTextView));
    }

    @Test
    public void shiftComment_sendsUpdateComment_andTheTimeReportShowsIt() {
        Activity main = Host.launchSignedIn("dana@example.com", "secret1");
        click(view(main, ClockFragment.class, R.id.clockActivationArea));
        Activity editor = open(main, ClockFragment.class);

        ((EditText) editor.findViewById(R.id.commentEditText)).setText("Left for the dentist");
        click(editor.findViewById(R.id.sendCommentTextView));
        // answer returns the sent-comment message and dismisses its dialog, so the later clicks
        // are not blocked by it.
        assertEquals(editor.getString(R.string.comment_was_sent), answer());

        // Closing goes to the reports screen; its time tab lists the day as the server now has it.
        View row = todayRow(close(editor), UserReportsFragment.class, R.id.commentTextView, "Left for the dentist");

        // The time tab opens the editor for that day with the saved comment.
        click(row.findViewById(R.id.container));
        // The row's container tap starts the editor again, and Host.next hands over that new
        // activity.
        editor = Host.next(5000);
        assertEquals("Left for the dentist", text(editor, R.id.commentEditText));
    }

    @Test
    public void shiftAbsence_sendsUpdateAbsence_andShowsTheServersAnswer() {
        Activity main = Host.launchSignedIn("dana@example.com", "secret1");
        // With no clock tap first, the editor opens on a day that has no check-in.
        Activity editor = open(main, ClockFragment.class);
        View absenseView = editor.findViewById(R.id.absenseView);

        click(editor.findViewById(R.id.actionLayout));
        assertEquals(View.VISIBLE, absenseView.getVisibility());
        ListView list = absenseView.findViewById(R.id.absenseListView);
        // The absence list is filled from a server reply, so its adapter can still be null right
        // after the view shows.
        Host.idleUntil(() -> list.getAdapter() != null, 10000);
        // The row view comes fresh from the adapter, and position 2 with id 2 picks the third
        // absence; the assertions below expect it to be Vacation.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        settle();

        // The server's message ends with TODAY in dd/MM/yyyy, the same format as the TODAY helper
        // field.
        assertEquals("Vacation was reported for " + TODAY, answer());
        assertEquals(editor.getString(R.string.absence) + " - Vacation", text(editor, R.id.actionTextView));
    }

    // ---- task editor ----

    @Test
    public void taskEntryTime_sendsUpdateTaskEntry_andTheTaskReportShowsIt() {
        Activity main = Host.launchSignedIn("dana@example.com", "secret1");
        taskCheckin(main, 0);
        Activity editor = open(main, TaskFragment.class);
        assertTrue(text(editor, R.id.inTextView).matches("\\d\\d:\\d\\d"));
        assertEquals(editor.getString(R.string.choose_task) + " - Receiving goods", text(editor, R.id.actionTextView));

        save(editor, R.id.inViewSwitcher, 8, 0);
        assertEquals("08:00", text(editor, R.id.inTextView));
        // A check-out before the check-in is refused on the phone, naming the check-in.
        save(editor, R.id.outViewSwitcher, 7, 0);
        // A 07:00 check-out before the 08:00 check-in is refused by the app itself, with the
        // check-in hour written without a leading zero.
        assertEquals(editor.getString(R.string.task_checkin_bigger) + " 8:00", answer());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.datePickerLayout).getVisibility());
        // The picker is still open after the refusal, so the test sets 17:30 and saves without
        // tapping the out side again.
        pick(editor, 17, 30);
        click(editor.findViewById(R.id.saveBtn));
        assertTrue(editor.findViewById(R.id.commentEditText).isEnabled());
        // A task change after the times keeps them.
        click(editor.findViewById(R.id.actionLayout));
        ListView tasks = editor.findViewById(R.id.chooseTaskView).findViewById(R.id.tasksListView);
        tasks.performItemClick(tasks.getAdapter().getView(2, null, tasks), 2, 2);
        settle();

        Activity reports = close(editor);
        // The poll waits on the 17:30 check-out cell and then reads the check-in of that same row.
        assertEquals("08:00", text(todayRow(reports, UserReportsFragment2.class, R.id.checkoutTimeTextView, "17:30"), R.id.checkinTimeTextView));
    }

    @Test
    public void taskEditor_withoutATask_opensNoPicker() {
        Activity main = Host.launchSignedIn("dana@example.com", "secret1");
        Activity editor = open(main, TaskFragment.class);
        assertEquals(editor.getString(R.string.choose_task), text(editor, R.id.actionTextView));

        click(editor.findViewById(R.id.inViewSwitcher));
        // This gives the picker the same one second to slide in that save allows, so its INVISIBLE
        // state is not just an animation that has not finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(editor.getString(R.string.must_choose_task), answer());
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.datePickerLayout).getVisibility());
    }

    @Test
    public void taskChange_sendsUpdateTaskName_andTheTaskReportShowsIt() {
        Activity main = Host.launchSignedIn("dana@example.com", "secret1");
        taskCheckin(main, 0);
        // The task report tab opens the editor for today's entry.
        Activity reports = close(open(main, TaskFragment.class));
        click(todayRow(reports, UserReportsFragment2.class, R.id.taskName, "Receiving goods").findViewById(R.id.container));
        Activity editor = Host.next(5000);
        settle();

        click(editor.findViewById(R.id.actionLayout));
        View chooser = editor.findViewById(R.id.chooseTaskView);
        assertEquals(View.VISIBLE, chooser.getVisibility());
        ListView list = chooser.findViewById(R.id.tasksListView);
        // The wait is for all five tasks from the server, since clicking before the list fills
        // would pick the wrong row.
        Host.idleUntil(() -> list.getAdapter().getCount() == 5, 10000);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        settle();
        assertEquals(editor.getString(R.string.choose_task) + " - Inventory count", text(editor, R.id.actionTextView));

        // The task report tab must show the new name in today's row, which proves the server
        // stored the change.
        todayRow(close(editor), UserReportsFragment2.class, R.id.taskName, "Inventory count");
    }

    @Test
    public void deleteSide_clearsThatSideOnTheServer() {
        Activity main = Host.launchSignedIn("dana@example.com", "secret1");
        taskCheckin(main, 0);
        click(view(main, TaskFragment.class, R.id.clockActivationArea));
        Activity editor = open(main, TaskFragment.class);
        CustomViewSwitcher out = editor.findViewById(R.id.outViewSwitcher);
        assertTrue(out.isNext());

        click(out);
        click(editor.findViewById(R.id.deleteTextView));
        // Deleting the out side turns its switcher back to the previous view.
        assertTrue(out.isPrevious());

        Activity reports = close(editor);
        // The report shows X for the cleared check-out while the check-in cell still holds a time.
        View row = todayRow(reports, UserReportsFragment2.class, R.id.checkoutTimeTextView, "X");
        assertTrue(text(row, R.id.checkinTimeTextView).matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void removeEntry_deletesBothSides_andReturnsToTheTaskReport() {
        Activity main = Host.launchSignedIn("dana@example.com", "secret1");
        taskCheckin(main, 0);
        click(view(main, TaskFragment.class, R.id.clockActivationArea));
        Activity editor = open(main, TaskFragment.class);

        click(editor.findViewById(R.id.removeShiftTextView));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button of the confirmation dialog starts the removal.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(settle()); // both passes' progress dialogs are closed

        assertTrue(editor.isFinishing());
        Activity reports = Host.next(5000);
        // After the removal, today's row on the task tab shows the tap-to-add prompt instead of an
        // entry.
        todayRow(reports, UserReportsFragment2.class, R.id.tapTextView, reports.getString(R.string.tap_to_add_task));
    }

    @Test
    public void taskComment_sendsUpdateTaskComment_andTheTaskReportShowsIt() {
        Activity main = Host.launchSignedIn("dana@example.com", "secret1");
        taskCheckin(main, 0);
        Activity editor = open(main, TaskFragment.class);

        ((EditText) editor.findViewById(R.id.commentEditText)).setText("Pallets from dock 3");
        click(editor.findViewById(R.id.sendCommentTextView));
        assertEquals(editor.getString(R.string.comment_was_sent), answer());

        Activity reports = close(editor);
        // The row's comment icon shows the saved comment in a dialog, which answer reads.
        click(todayRow(reports, UserReportsFragment2.class, R.id.taskName, "Receiving goods").findViewById(R.id.commentImageView));
        assertEquals("Pallets from dock 3", answer());
    }

    // ---- helpers ----

    private static final String TODAY = new SimpleDateFormat("dd/MM/yyyy").format(new Date());

    /** Task check-in as the task page does it: its card, then a task of the chooser, then OK. */
    private static void taskCheckin(Activity main, int position) {
        click(view(main, TaskFragment.class, R.id.clockActivationArea));
        ListView list = main.findViewById(R.id.chooseTaskView).findViewById(R.id.tasksListView);
        // The chooser's tasks arrive from the server, so the click waits until at least one row
        // exists.
        Host.idleUntil(() -> list.getAdapter().getCount() > 0, 10000);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The chooser asks for a confirmation, and its positive button sends the check-in that
        // settle then waits for.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The editor's close: the reports screen (on its task tab for the task editor). */
    private static Activity close(Activity editor) {
        click(editor.findViewById(R.id.exitTextView));
        assertTrue(editor.isFinishing());
        // The exit is expected to finish the editor and start the reports screen, which is fetched
        // here.
        Activity reports = Host.next(5000);
        assertNotNull(reports);
        return reports;
    }

    /** Today's row of a report tab, once the tab shows the expected text in it. */
    private static View todayRow(Activity reports, Class<? extends Fragment> tab, int id, String expected) {
        ListView list = (ListView) view(reports, tab, R.id.reportsListView);
        // The lambda can only capture effectively final locals, so the found row is passed out
        // through a one-slot array.
        View[] row = new View[1];
        Host.idleUntil(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Rows are built fresh from the adapter, so the search does not depend on which
                // rows the ListView has laid out.
                View v = list.getAdapter().getView(i, null, list);
                // A row's day text matches when it is a leading part of TODAY, so a day cell that
                // shows fewer fields than the full date still matches.
                if (TODAY.startsWith(text(v, R.id.dayTextView)) && expected.equals(text(v, id))) {
                    row[0] = v;
                    return true;
                }
            }
            return false;
        }, 10000);
        // This fails when the poll runs out after 10000 ms without any row of today showing the
        // expected text.
        assertNotNull("today's row shows " + expected, row[0]);
        return row[0];
    }

    /** A view of the main screen's clock or task page. */
    private static View view(Activity main, Class<? extends Fragment> page, int id) {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            // The class check is exact, so an instance of a subclass of page is not matched.
            if (f.getClass() == page) {
                return f.getView().findViewById(id);
            }
        }
        throw new AssertionError("no " + page.getSimpleName());
    }

    /** The page's "add manually" opens the editor for today. */
    private static Activity open(Activity main, Class<? extends Fragment> page) {
        view(main, page, R.id.addManualyTextView).performClick();
        // Opening the editor waits longer than the other screen changes before it gives up.
        Activity editor = Host.next(15000);
        assertNotNull(editor);
        settle();
        return editor;
    }

    private static void click(View v) {
        v.performClick();
        // Every click settles, so a request it starts has answered before the caller goes on.
        settle();
    }

    /** Taps a side, waits for the picker to slide in, picks the time and saves. */
    private static void save(Activity editor, int side, int hour, int minute) {
        click(editor.findViewById(side));
        // The looper's clock moves on one second so that the picker's slide-in can finish before
        // its visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.datePickerLayout).getVisibility());
        pick(editor, hour, minute);
        click(editor.findViewById(R.id.saveBtn));
    }

    private static void pick(Activity editor, int hour, int minute) {
        // Only the hour and minute are set here; saving is left to the caller.
        TimePicker picker = editor.findViewById(R.id.timePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until no progress dialog shows (the request behind it has answered). */
    private static boolean settle() {
        // The result is true when the condition held within 15000 ms;
        // removeEntry_deletesBothSides_andReturnsToTheTaskReport asserts on it.
        return Host.idleUntil(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof ProgressDialog && d.isShowing()), 15000);
    }

    /** The message of the dialog showing now, after its OK is pressed; null when none shows. */
    private static String answer() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is an AlertDialog too, so it is excluded explicitly to keep a loading
        // dialog from being read as an answer.
        if (d == null || !d.isShowing() || d instanceof ProgressDialog) {
            return null;
        }
        // The message is read before OK is pressed, because pressing OK dismisses the dialog.
        String message = String.valueOf(shadowOf(d).getMessage());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing OK can start another request, so the looper settles before the message is
        // returned.
        settle();
        return message;
    }
}
