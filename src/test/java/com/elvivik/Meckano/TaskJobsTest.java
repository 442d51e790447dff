/*
 * Robolectric tests that drive the task page and the task report tab against a stub server, which
 * is started before and stopped after every test. Most tests call signIn, which stores the main
 * screen in the main field; the view helpers such as task, clockView and taskFragment search that
 * screen, and the refusal tests set main themselves. A check-in goes through openTasksAndTapCard,
 * which opens the task page and its chooser, and then pickAndConfirm, which taps a row and
 * confirms the dialog that follows. Results are read from visible texts, adapter counts, the
 * latest alert dialog and the task-out flag in AppPreferences.
 */
package com.elvivik.Meckano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elvivik.Meckano.entity.AttendanceRecord;
import com.elvivik.Meckano.entity.AttendanceSnapshot;
import com.elvivik.Meckano.entity.Task;
import com.elvivik.Meckano.fragments.ClockFragment;
import com.elvivik.Meckano.fragments.TaskFragment;
import com.elvivik.Meckano.fragments.UserReportsFragment2;
import com.elvivik.Meckano.util.AppPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import stubs.host.Host;

/** The task page and the task report: check-in, check-out, note, manual entry, report tab. */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {
    /**
     * The current test's main screen, set by signIn or launchSignedIn; every view helper reads it,
     * so it must be set before any of them is called.
     */
    private Activity main;

    /**
     * Starts the stub server before each test, since every sign-in and request here goes to it.
     */
    @Before
    public void setUp() throws Exception {
        Host.startServer();
    }

    /**
     * Stops the stub server after each test, pairing with setUp.
     */
    @After
    public void tearDown() {
        Host.stopServer();
    }

    /** J19: the task card opens the task list; the filter narrows it; the chosen task runs on the card. */
    @Test
    public void taskCheckIn() {
        signIn();
        openTasksAndTapCard();
        // The chooser's list is looked up once, and the adapter counts below follow its filtering.
        ListView list = main.findViewById(R.id.chooseTaskView).findViewById(R.id.tasksListView);
        // The wait ends once the adapter holds all five tasks of the server's list.
        assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 5, 10000));
        EditText search = main.findViewById(R.id.chooseTaskView).findViewById(R.id.searchEditText);
        // Filtering by "pack" leaves one task, and the wait covers a filter that is applied after
        // the text change.
        search.setText("pack");
        assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 1, 5000));
        // A text matching no task brings back the full list of five, not an empty one.
        search.setText("zzz");
        assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 5, 5000));
        // Digits match too: "10" leaves three of the five tasks.
        search.setText("10");
        assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 3, 5000));
        search.setText("pack");
        assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 1, 5000));
        // Picks the single filtered row at position 0 and confirms the check-in dialog.
        pickAndConfirm(list, 0);
        // The card shows the chosen task's description once the check-in has gone through.
        assertTrue(Host.idleUntil(() -> "Picking and packing".equals(text(task(R.id.descriptionTextView))), 10000));
        // The task is now in, so isTaskOut reads false.
        assertFalse(new AppPreferences(main).isTaskOut());
    }

    /** J20: with automatic task notes on, tapping the running card asks for a note, sends it, then checks out. */
    @Test
    public void taskCheckOutWithAutoNote() {
        signIn();
        checkInTask("Inventory count");
        // Builds the settings screen on its own; the click on its switch turns automatic task
        // notes on, which the next tap on the card relies on.
        Activity settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        settings.findViewById(R.id.take_auto_note_tasks).performClick();
        task(R.id.clockActivationArea).performClick();
        // The condition is never true, so this only pauses for the timeout and lets the note panel
        // open.
        Host.idleUntil(() -> false, 200);
        // The tap opens the note panel instead of checking out at once.
        assertEquals(View.VISIBLE, main.findViewById(R.id.noteTaskView).getVisibility());
        sendNote("Counted aisle 4");
        // Sending the note also checks the task out.
        assertTrue(Host.idleUntil(() -> new AppPreferences(main).isTaskOut(), 10000));
        // After the check-out the card prompts for a new task and clears the description.
        assertEquals(main.getString(R.string.choose_task_to_start), text(task(R.id.elapsedTimeTextView)));
        assertEquals("", text(task(R.id.descriptionTextView)));
        // The server's answer to the note shows in a dialog, which must be dismissed before the
        // next check-in.
        assertTrue(Host.idleUntil(() -> "Your comment was saved".equals(dialogMessage()), 10000));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        checkInTask("Receiving goods"); // a later plain note leaves the task running
        task(R.id.addNoteTextView).performClick();
        sendNote("Dock 2");
        assertTrue(Host.idleUntil(() -> "Your comment was saved".equals(dialogMessage()), 10000));
        // This wait is expected to time out: the flag stays in for the whole 3 seconds, so
        // idleUntil returns false.
        assertFalse(Host.idleUntil(() -> new AppPreferences(main).isTaskOut(), 3000));
    }

    /** J21: the note of the running task reaches the server, and its answer is shown. */
    @Test
    public void taskNote() {
        signIn();
        checkInTask("Receiving goods");
        // Opens the note panel for the running task.
        task(R.id.addNoteTextView).performClick();
        Host.idleUntil(() -> false, 200);
        assertEquals(View.VISIBLE, main.findViewById(R.id.noteTaskView).getVisibility());
        sendNote("Pallet 7 damaged");
        assertTrue(Host.idleUntil(() -> "Your comment was saved".equals(dialogMessage()), 10000));
        // Sending a plain note leaves the task running, so the card still names it.
        assertEquals("Receiving goods", text(task(R.id.descriptionTextView)));
    }

    /** J22: "add manually" on the task page with no task entry today opens the task entry editor for today. */
    @Test
    public void addTaskEntryManuallyToday() {
        signIn();
        AppState.TAB = AppState.Tab.TIME; // as a new process has it
        // Opens the task page from the main screen's report area while no task entry exists today.
        main.findViewById(R.id.reportLayout).performClick();
        task(R.id.addManualyTextView).performClick();
        // Waits up to 10 seconds for the next screen that is started.
        Activity editor = Host.next(10000);
        assertTrue(editor instanceof ActivityUpdateTaskEntry);
        // The date label ends with today's date in day/month/year form.
        assertTrue(text(editor.findViewById(R.id.dateTextView)).endsWith(new SimpleDateFormat("dd/MM/yyyy").format(new Date())));
        // With no task chosen yet, the editor shows the bare choose-task title.
        assertTrue(Host.visibleTexts(editor).contains(editor.getString(R.string.choose_task)));
        ListView tasks = editor.findViewById(R.id.chooseTaskView).findViewById(R.id.tasksListView);
        assertTrue(Host.idleUntil(() -> tasks.getAdapter().getCount() == 5, 10000)); // the editor's chooser has the tasks
    }

    /** J27: the task tab lists the month with its total; a day's add icon, times and a task send a new entry; the entry opens the editor. */
    @Test
    public void taskReportAddAndOpenEntry() {
        signIn();
        // The reports control on the clock page opens the reports screen.
        clockView(R.id.reportsLayout).performClick();
        Activity reports = Host.next(5000);
        // Switches the reports screen to its task tab.
        reports.findViewById(R.id.taskReportTextView).performClick();
        View page = fragmentView(reports, UserReportsFragment2.class);
        ListView list = page.findViewById(R.id.reportsListView);
        TextView total = page.findViewById(R.id.totalTimeHoursTextView);
        // The user has no task entries yet, so the test waits for the month's rows and a 0:00
        // total before it touches a row.
        assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() > 0 && "0:00".equals(text(total)), 10000));
        // The period ends today, so today is the last row.
        int today = list.getAdapter().getCount() - 1;
        // Binds the row straight from the adapter instead of reading the laid-out list.
        View row = list.getAdapter().getView(today, null, list);
        assertEquals(reports.getString(R.string.tap_to_add_task), text(row.findViewById(R.id.tapTextView)));
        row.findViewById(R.id.addImageView).performClick();
        // Rebinds the same row view so that it shows the state after the add tap.
        row = list.getAdapter().getView(today, row, list);
        // The add tap opens the row's second container with its time pickers.
        assertEquals(View.VISIBLE, row.findViewById(R.id.secondContainer).getVisibility());
        ((TimePicker) row.findViewById(R.id.entryEt)).setHour(8);
        ((TimePicker) row.findViewById(R.id.entryEt)).setMinute(5);
        ((TimePicker) row.findViewById(R.id.exitEt)).setHour(9);
        ((TimePicker) row.findViewById(R.id.exitEt)).setMinute(30);
        // Saving opens the task chooser, and the entry is sent only after a task is picked.
        row.findViewById(R.id.saveBtn).performClick();
        View chooser = page.findViewById(R.id.chooseTaskView);
        ListView tasks = chooser.findViewById(R.id.tasksListView);
        assertTrue(Host.idleUntil(() -> chooser.getVisibility() == View.VISIBLE && tasks.getAdapter().getCount() == 5, 10000));
        // Picks the fifth task, with 4 passed as both position and id.
        tasks.performItemClick(tasks.getAdapter().getView(4, null, tasks), 4, 4);
        // 08:05 to 09:30 is 1 hour 25 minutes, so the month's total becomes 1:25.
        assertTrue(Host.idleUntil(() -> "1:25".equals(text(total)), 10000));
        View entry = list.getAdapter().getView(today, null, list);
        assertEquals("Forklift maintenance", text(entry.findViewById(R.id.taskName)));
        assertEquals("08:05", text(entry.findViewById(R.id.checkinTimeTextView)));
        // Tapping the entry opens the task entry editor and finishes the reports screen.
        entry.findViewById(R.id.container).performClick();
        Activity editor = Host.next(5000);
        assertTrue(editor instanceof ActivityUpdateTaskEntry);
        assertTrue(reports.isFinishing());
        // The editor's title adds the entry's task name after the choose-task text.
        assertTrue(Host.visibleTexts(editor).contains(editor.getString(R.string.choose_task) + " - Forklift maintenance"));
        // The row recycled for an entry whose task the server does not name shows no stale name.
        ((AttendanceRecord) list.getAdapter().getItem(today)).setTaskName("");
        // Rebinding with the recycled entry view must show the new empty name, not the earlier
        // one.
        assertEquals("", text(list.getAdapter().getView(today, entry, list).findViewById(R.id.taskName)));
    }

    /** A task entry sent back to the server carries its comment. */
    @Test
    public void taskEntrySentKeepsItsComment() throws Exception {
        // A snapshot is built from JSON holding only an id and a comment, and toJSON must carry
        // the comment back.
        AttendanceSnapshot entry = new AttendanceSnapshot(new JSONObject("{\"cinId\":7,\"comment\":\"Pallets counted\"}"));
        assertEquals("Pallets counted", entry.toJSON().getString("comment"));
    }

    // ---- rules and error paths ----

    /** With automatic task notes off the card checks out at once; with two task entries today "add manually" opens the task report. */
    @Test
    public void severalTaskEntriesTodayOpenTheTaskReport() {
        signIn();
        checkInTask("Receiving goods");
        // This test does not turn automatic notes on, so the tap checks the task out at once.
        task(R.id.clockActivationArea).performClick();
        assertTrue(Host.idleUntil(() -> new AppPreferences(main).isTaskOut(), 10000));
        // The note panel stays INVISIBLE, the state this screen uses for a hidden panel.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.noteTaskView).getVisibility());
        // A second check-in today makes two task entries for the day.
        checkInTask("Inventory count");
        // With more than one entry today, "add manually" opens the reports screen instead of the
        // editor.
        task(R.id.addManualyTextView).performClick();
        Activity reports = Host.next(10000);
        assertTrue(reports instanceof ActivityReports);
        // The shared tab is set to TASKS, so the reports screen opens on its task tab.
        assertEquals(AppState.Tab.TASKS, AppState.TAB);
        ListView list = fragmentView(reports, UserReportsFragment2.class).findViewById(R.id.reportsListView);
        // Waits until there is more than one row and the newest row, the last, names the second
        // task.
        assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() > 1
                && "Inventory count".equals(((AttendanceRecord) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getTaskName()), 10000));
    }

    /** The sync's check-out of a stopped task marks the task out and leaves the running shift's flag alone. */
    @Test
    public void syncedTaskCheckOutKeepsTheShiftIn() {
        signIn();
        // Taps the clock card to start a shift; isOut reads 0 once the shift is running.
        clockView(R.id.clockActivationArea).performClick();
        assertTrue(Host.idleUntil(() -> new AppPreferences(main).isOut() == 0, 10000));
        checkInTask("Receiving goods");
        // Calls the fragment's checkOut directly, without tapping the card.
        taskFragment().checkOut();
        assertTrue(new AppPreferences(main).isTaskOut());
        // The shift flag is still 0 after the task check-out.
        assertEquals(0, new AppPreferences(main).isOut());
    }

    /** A task check-out tapped while the screen finishes (so no progress dialog) still completes. */
    @Test
    public void taskCheckOutWhileTheScreenFinishes() {
        signIn();
        checkInTask("Receiving goods");
        // finish only marks the screen as finishing, and its views stay reachable, so the tap
        // below runs while the screen is finishing.
        main.finish();
        task(R.id.clockActivationArea).performClick();
        assertTrue(Host.idleUntil(() -> new AppPreferences(main).isTaskOut(), 10000));
    }

    /** A refused task report stops the loading wheel and shows the list again, refresh after refresh. */
    @Test
    public void refusedTaskReportStopsLoading() {
        // This account is refused task operations by the stub server.
        main = Host.launchSignedIn("noa@example.com", "manager1");
        clockView(R.id.reportsLayout).performClick();
        Activity reports = Host.next(5000);
        reports.findViewById(R.id.taskReportTextView).performClick();
        ViewSwitcher switcher = fragmentView(reports, UserReportsFragment2.class).findViewById(R.id.viewSwitcher);
        // Two rounds: both the first load and one refresh must end with the refusal dialog and the
        // switcher back on child 1.
        for (int fetch = 0; fetch < 2; fetch++) {
            assertTrue(Host.idleUntil(() -> "You have no permission for the selected operation".equals(dialogMessage())
                    && switcher.getDisplayedChild() == 1, 10000));
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            // Starts the next fetch; the last refresh is not awaited.
            reports.findViewById(R.id.refreshImageView).performClick();
        }
    }

    /** A note needs a running task and some text; Close hides the panel and sends nothing. */
    @Test
    public void taskNoteRules() {
        signIn();
        // Opens the task page while no task is running.
        main.findViewById(R.id.reportLayout).performClick();
        task(R.id.addNoteTextView).performClick();
        // A note is refused before any check-in, and the panel stays hidden.
        assertEquals(main.getString(R.string.send_comment_only_when_task_on), dialogMessage());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.noteTaskView).getVisibility());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        checkInTask("Receiving goods");
        task(R.id.addNoteTextView).performClick();
        // An empty note is rejected at once, which is why the dialog is read with no wait.
        sendNote("");
        assertEquals("Comment must be provided in order to save it", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        View panel = main.findViewById(R.id.noteTaskView);
        // Close hides the panel.
        panel.findViewById(R.id.closeTextView).performClick();
        assertTrue(Host.idleUntil(() -> panel.getVisibility() == View.INVISIBLE, 5000));
        // Closing the panel leaves the task running.
        assertFalse(new AppPreferences(main).isTaskOut());
    }

    /** A user the company keeps from tasks is refused the task list and the day's task report, with the server's reason. */
    @Test
    public void userWithoutTasksIsRefused() {
        main = Host.launchSignedIn("noa@example.com", "manager1");
        // Tapping the card asks the server for the task list, which it refuses.
        openTasksAndTapCard();
        assertTrue(Host.idleUntil(() -> "You have no permission for the selected operation".equals(dialogMessage()), 10000));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // "Add manually" asks for the day's task report, which is refused too.
        task(R.id.addManualyTextView).performClick();
        assertTrue(Host.idleUntil(() -> "You have no permission for the selected operation".equals(dialogMessage()), 10000));
        // No check-in happened, so the task flag is still out.
        assertTrue(new AppPreferences(main).isTaskOut());
    }

    /** Closing the task picker of the report sends nothing. */
    @Test
    public void taskReportPickerClosedSendsNothing() {
        signIn();
        clockView(R.id.reportsLayout).performClick();
        Activity reports = Host.next(5000);
        reports.findViewById(R.id.taskReportTextView).performClick();
        View page = fragmentView(reports, UserReportsFragment2.class);
        ListView list = page.findViewById(R.id.reportsListView);
        TextView total = page.findViewById(R.id.totalTimeHoursTextView);
        assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() > 0 && "0:00".equals(text(total)), 10000));
        // Row 0 is the month's first day, which has no entry.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.addImageView).performClick();
        row = list.getAdapter().getView(0, row, list);
        // Saves with the pickers left at their initial times, and the chooser still opens before
        // anything is sent.
        row.findViewById(R.id.saveBtn).performClick();
        View chooser = page.findViewById(R.id.chooseTaskView);
        assertTrue(Host.idleUntil(() -> chooser.getVisibility() == View.VISIBLE, 5000));
        // Close hides the chooser without picking a task.
        chooser.findViewById(R.id.closeTextView).performClick();
        assertTrue(Host.idleUntil(() -> chooser.getVisibility() == View.INVISIBLE, 5000));
        View refresh = reports.findViewById(R.id.refreshImageView);
        // Fetches the month again and waits until the refresh control is enabled, before the
        // refetched rows are checked.
        refresh.performClick();
        assertTrue(Host.idleUntil(refresh::isEnabled, 10000));
        // Nothing was added: the total stays 0:00 and the first day still prompts for a task.
        assertEquals("0:00", text(total));
        assertEquals(reports.getString(R.string.tap_to_add_task), text(list.getAdapter().getView(0, null, list).findViewById(R.id.tapTextView)));
    }

    /** A task list whose load failed offline shows once a later load succeeds: the task page's and the task report's. */
    @Test
    public void taskListShowsAfterAFailedLoad() {
        signIn();
        // Robolectric's shadow lets the test replace the active network.
        ShadowConnectivityManager network = shadowOf(main.getSystemService(ConnectivityManager.class));
        // Keeps the current network so it can be restored later.
        NetworkInfo online = main.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // With no active network, the chooser's load fails and shows a dialog.
        network.setActiveNetworkInfo(null);
        openTasksAndTapCard();
        assertTrue(Host.idleUntil(() -> dialogMessage() != null, 10000));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Restores the network and opens the chooser again, whose list must now show.
        network.setActiveNetworkInfo(online);
        openTasksAndTapCard();
        assertListShown(main.findViewById(R.id.chooseTaskView));

        // The second half repeats this on the reports screen's task tab.
        clockView(R.id.reportsLayout).performClick();
        Activity reports = Host.next(5000);
        // Opens the task tab while offline, and the pause lets that load fail.
        network.setActiveNetworkInfo(null);
        reports.findViewById(R.id.taskReportTextView).performClick();
        Host.idleUntil(() -> false, 500);
        network.setActiveNetworkInfo(online);
        // Switches to the time tab and back, so the task tab loads again while online.
        reports.findViewById(R.id.timeClockReportTextView).performClick();
        reports.findViewById(R.id.taskReportTextView).performClick();
        assertListShown(fragmentView(reports, UserReportsFragment2.class).findViewById(R.id.chooseTaskView));
    }

    // ---- helpers ----

    private static void assertListShown(View chooser) {
        // Waits for all five tasks and then checks that the switcher shows the list itself, so a
        // failed earlier load left no other child on display.
        ListView list = chooser.findViewById(R.id.tasksListView);
        assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 5, 10000));
        assertEquals(list, ((ViewSwitcher) chooser.findViewById(R.id.viewSwitcher)).getCurrentView());
    }

    /** From the task page: the card, the list, the named task, OK; waits until the card shows it running. */
    private void checkInTask(String description) {
        openTasksAndTapCard();
        ListView list = main.findViewById(R.id.chooseTaskView).findViewById(R.id.tasksListView);
        assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 5, 10000));
        // A linear search with no bound check, so the description must name one of the five tasks.
        int position = 0;
        while (!description.equals(((Task) list.getAdapter().getItem(position)).getDescription())) position++;
        pickAndConfirm(list, position);
        // Waits until the card names the chosen task.
        assertTrue(Host.idleUntil(() -> description.equals(text(task(R.id.descriptionTextView))), 10000));
    }

    /**
     * Fills in the open note panel and taps save; waiting for the answer is left to the caller.
     */
    private void sendNote(String note) {
        View panel = main.findViewById(R.id.noteTaskView);
        ((EditText) panel.findViewById(R.id.editText)).setText(note);
        panel.findViewById(R.id.saveTextView).performClick();
    }

    /**
     * Returns the newest alert dialog's message, or null when no dialog was shown or it is no
     * longer showing; String.valueOf turns the CharSequence into a String for equals.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Looks the id up inside the clock fragment's view on the main screen and fails with an
     * AssertionError when there is no clock page.
     */
    private View clockView(int id) {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof ClockFragment) return f.getView().findViewById(id);
        }
        throw new AssertionError("no clock page");
    }

    /**
     * Returns the view of the first fragment of the given type on any screen and fails when there
     * is none.
     */
    private static View fragmentView(Activity activity, Class<? extends Fragment> type) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Signs in the user who has tasks and keeps the main screen in main.
     */
    private void signIn() {
        main = Host.launchSignedIn("dana@example.com", "secret1");
        assertTrue(main instanceof ActivityMain);
    }

    /**
     * Finds the task fragment among the main screen's fragments and fails when it is absent.
     */
    private TaskFragment taskFragment() {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof TaskFragment) return (TaskFragment) f;
        }
        throw new AssertionError("no task page");
    }

    /**
     * Searches only within the task fragment's view, so an id that other pages also use resolves
     * to the task page's view.
     */
    private View task(int id) {
        return taskFragment().getView().findViewById(id);
    }

    /**
     * Switches to the task page and taps its card; the pauses let each click's work run before the
     * chooser is checked to be visible.
     */
    private void openTasksAndTapCard() {
        main.findViewById(R.id.reportLayout).performClick();
        Host.idleUntil(() -> false, 200);
        task(R.id.clockActivationArea).performClick();
        Host.idleUntil(() -> false, 200);
        assertEquals(View.VISIBLE, main.findViewById(R.id.chooseTaskView).getVisibility());
    }

    /** Taps a row of a task list and confirms the dialog that follows. */
    private void pickAndConfirm(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // The position is also passed as the row id.
        list.performItemClick(row, position, position);
        // Pauses so that the confirmation dialog exists before it is clicked.
        Host.idleUntil(() -> false, 100);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Clicks a button of the newest alert dialog and pauses so its handler can run.
     */
    private static void clickDialog(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        Host.idleUntil(() -> false, 100);
    }

    /**
     * The view must be a TextView, or the cast fails.
     */
    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }
}
