/*
 * Robolectric tests of the reports screen's time tab against the stub server, which is started and
 * stopped around each test. Static helpers open the screen from the main screen's drawer, find the
 * time tab's fragment view, test whether its switcher shows child 1, and lay out the list so a row
 * view can be read for a given position. The tests cover the month's rows, today's shift, the
 * editor opened from a row, filling an empty day from its row, and what follows when the server is
 * gone.
 */
package com.elvivik.Meckano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.elvivik.Meckano.fragments.UserReportsFragment;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import stubs.host.Host;

/** Issue 8: the time-report tab (UserReportsFragment) of the reports screen. */
@RunWith(RobolectricTestRunner.class)
public class TimeReportTabTest {

    /**
     * Starts the stub server before each test.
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

    /** Taps the drawer row with the given title. */
    static void tapDrawer(Activity main, int title) {
        ListView drawer = main.findViewById(R.id.drawerListView);
        // Binds a fresh view for each drawer row and clicks the first one whose action text equals
        // the title, failing when none does.
        for (int row = 0; row < drawer.getAdapter().getCount(); row++) {
            View view = drawer.getAdapter().getView(row, null, drawer);
            if (main.getString(title).equals(text(view, R.id.actionTextView))) {
                drawer.performItemClick(view, row, row);
                return;
            }
        }
        throw new AssertionError("no drawer row " + main.getString(title));
    }

    /** Taps the drawer row with the given title; returns the screen it opens. */
    static Activity drawerRow(Activity main, int title) {
        tapDrawer(main, title);
        // Waits up to 5 seconds for the screen that the tap starts.
        return Host.next(5000);
    }

    /** From the main screen's drawer to the reports screen, once the time tab has loaded. */
    static Activity openReports(Activity main) {
        Activity reports = drawerRow(main, R.string.reports);
        // Returns only when the time tab exists and its switcher shows child 1.
        assertTrue(Host.idleUntil(() -> loaded(timeTab(reports)), 10000));
        return reports;
    }

    /**
     * Returns null while the time tab's fragment is not yet added, and loaded accepts that null.
     */
    static View timeTab(Activity reports) {
        for (Fragment f : ((FragmentActivity) reports).getSupportFragmentManager().getFragments()) {
            if (f instanceof UserReportsFragment) {
                return f.getView();
            }
        }
        return null;
    }

    static boolean loaded(View tab) {
        // Child 1 counts as loaded, and a null tab counts as not loaded, so a wait can start
        // before the fragment exists.
        return tab != null && ((ViewSwitcher) tab.findViewById(R.id.viewSwitcher)).getDisplayedChild() == 1;
    }

    /** The list row that shows the given position, scrolled into view. */
    static View row(View tab, int position) {
        ListView list = tab.findViewById(R.id.reportsListView);
        // Selecting scrolls the position into view, and measuring and laying the list out at its
        // own size binds the visible children.
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // The child index is the position minus the first visible position: position 20 with
        // position 14 first visible is child 6.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int count(View tab) {
        return ((ListView) tab.findViewById(R.id.reportsListView)).getAdapter().getCount();
    }

    @Test
    public void listsTheMonthsShiftsAndATappedDayOpensTheEditor() {
        Activity main = Host.launchSignedIn("dana@example.com", "secret1");
        // Checks in and out straight through the API, so today holds one finished shift.
        assertEquals(RequestStatus.SUCCESS, new MeckanoApi.CheckinTask().execute(main));
        assertEquals(RequestStatus.SUCCESS, new MeckanoApi.CheckoutTask().execute(main));

        Activity reports = openReports(main);
        View tab = timeTab(reports);
        // The period runs from the 1st to today; today's row, the last, holds the shift.
        String today = new SimpleDateFormat("dd/MM").format(new Date());
        int last = count(tab) - 1;
        // There is one row for each day from the 1st to today, so on the 17th the list has 17
        // rows.
        assertEquals(Integer.parseInt(today.substring(0, 2)), count(tab));
        View todayRow = row(tab, last);
        assertEquals(today, text(todayRow, R.id.dayTextView));
        // Both of the row's times use two-digit hours and minutes.
        assertTrue(text(todayRow, R.id.checkinTimeTextView).matches("\\d\\d:\\d\\d"));
        assertTrue(text(todayRow, R.id.checkoutTimeTextView).matches("\\d\\d:\\d\\d"));
        // A filled day hides the tap prompt.
        assertEquals(View.GONE, todayRow.findViewById(R.id.tapTextView).getVisibility());

        // Tapping the day opens the editor for a result (999); an edit there refreshes the list.
        todayRow.findViewById(R.id.container).performClick();
        // peek reads the editor's intent without taking it, and get then takes the same start to
        // check request code 999.
        Intent started = shadowOf(reports).peekNextStartedActivityForResult().intent;
        assertEquals(999, shadowOf(reports).getNextStartedActivityForResult().requestCode);
        // The editor receives the full date of the tapped day in day/month/year form.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), started.getStringExtra("day"));
        Activity editor = Host.next(3000);
        assertTrue(editor instanceof ActivityUpdateEntry);
        // Sets the shift's start to 00:00 through the editor's picker and then saves.
        editor.findViewById(R.id.inViewSwitcher).performClick();
        TimePicker picker = editor.findViewById(R.id.timePicker);
        picker.setHour(0);
        picker.setMinute(0);
        editor.findViewById(R.id.saveBtn).performClick();
        // Waits until the editor has set RESULT_OK after the save.
        assertTrue(Host.idleUntil(() -> shadowOf(editor).getResultCode() == Activity.RESULT_OK, 10000));
        editor.findViewById(R.id.exitTextView).performClick();
        // The test hands the editor's result to the reports screen itself, and the reports screen
        // then loads the list again.
        shadowOf(reports).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // Waits for the reload to show today's new start time of 00:00.
        assertTrue(Host.idleUntil(() -> loaded(tab) && "00:00".equals(text(row(tab, last), R.id.checkinTimeTextView)), 10000));
        // The month's total is the one shift's total.
        assertEquals(text(row(tab, last), R.id.totalTimeTextView).replaceFirst("^0", ""),
                ((TextView) tab.findViewById(R.id.totalTimeHoursTextView)).getText().toString());
    }

    @Test
    public void anEmptyDayIsFilledFromItsRow() {
        Activity reports = openReports(Host.launchSignedIn("dana@example.com", "secret1"));
        View tab = timeTab(reports);
        // Row 0 is the first day of the month, with no shift on it.
        View first = row(tab, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.tapTextView).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.secondContainer).getVisibility());

        // The add icon opens the row's second container with its pickers.
        first.findViewById(R.id.addImageView).performClick();
        // Rebinds the row because the click changed its layout.
        first = row(tab, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.secondContainer).getVisibility());
        TimePicker entry = first.findViewById(R.id.entryEt), exit = first.findViewById(R.id.exitEt);
        entry.setHour(9);
        entry.setMinute(0);
        exit.setHour(17);
        exit.setMinute(30);
        // Sends a shift from 09:00 to 17:30.
        first.findViewById(R.id.saveBtn).performClick();

        assertTrue(Host.idleUntil(() -> loaded(tab) && "09:00".equals(text(row(tab, 0), R.id.checkinTimeTextView)), 10000));
        first = row(tab, 0);
        assertEquals("17:30", text(first, R.id.checkoutTimeTextView));
        // 17:30 minus 09:00 is 8 hours 30 minutes, which the row shows as 08:30.
        assertEquals("08:30", text(first, R.id.totalTimeTextView));
        assertEquals(View.GONE, first.findViewById(R.id.tapTextView).getVisibility());
        // The month total drops the leading zero and shows 8:30.
        assertEquals("8:30", ((TextView) tab.findViewById(R.id.totalTimeHoursTextView)).getText().toString());
    }

    @Test
    public void failuresShowAnErrorAndLeaveNoStaleDays() {
        Activity reports = openReports(Host.launchSignedIn("dana@example.com", "secret1"));
        View tab = timeTab(reports);
        // Opens the first day's add panel while the server is still up.
        row(tab, 0).findViewById(R.id.addImageView).performClick();
        // Stops the server so that the save fails.
        Host.stopServer();
        row(tab, 0).findViewById(R.id.saveBtn).performClick();
        // The failed save shows the error toast.
        assertTrue(Host.idleUntil(() -> reports.getString(R.string.errorAddingShift).equals(ShadowToast.getTextOfLatestToast()), 10000));

        // A month that fails to load shows no days, and the screen is enabled again.
        reports.findViewById(R.id.monthsDecImageView).performClick();
        // Stepping back a month disables the month-forward control while the fetch runs.
        assertFalse(reports.findViewById(R.id.monthsIncImageView).isEnabled());
        assertTrue(Host.idleUntil(() -> loaded(tab), 10000));
        // The failed month shows no rows rather than the days of the month before.
        assertEquals(0, count(tab));
        // The control is enabled again once the failed fetch is over.
        assertTrue(reports.findViewById(R.id.monthsIncImageView).isEnabled());
    }
}
