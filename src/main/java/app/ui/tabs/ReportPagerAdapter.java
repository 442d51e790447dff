/*
 * Pager adapter that serves two report fragments, a time report at position 0 and a task report at
 * every other position, and routes refresh and reorder requests to one of them. Before each
 * request it copies the time-clock flag and the current month and year from the listener when that
 * listener is an ActivityReports. Otherwise the previous values remain, which start as false and
 * zero. Some requests also set the global AppState.TAB to match the chosen fragment.
 */
package app.ui.tabs;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;

import com.elvivik.Meckano.ActivityReports;
import com.elvivik.Meckano.AppState;
import com.elvivik.Meckano.custom.Enableable;
import com.elvivik.Meckano.fragments.UserReportsFragment;
import com.elvivik.Meckano.fragments.UserReportsFragment2;

import java.util.List;

public class ReportPagerAdapter extends FragmentPagerAdapter {
  private static final int FRAGMENTS_COUNT = 2;
  private final UserReportsFragment fragmentReport;
  private final UserReportsFragment2 fragmentTaskReport;
  private boolean isTimeClock;
  private int currentMonth, currentYear;

  private Enableable listener;

  public ReportPagerAdapter(FragmentManager fm, Enableable listener) {
    super(fm);

    // Existing fragments of either report type in fm go through ft.remove in one committed transaction
    // before the new instances are created.
    List<Fragment> fragments = fm.getFragments();
    if (fragments != null) {
      FragmentTransaction ft = fm.beginTransaction();
      for (Fragment f : fragments) {
        if (f instanceof UserReportsFragment || f instanceof UserReportsFragment2) {
          ft.remove(f);
        }
      }
      ft.commitAllowingStateLoss();
    }

    this.listener = listener;

    fragmentReport = UserReportsFragment.newInstance();
    fragmentTaskReport = UserReportsFragment2.newInstance();
  }

  /**
   * Leaves the fields untouched if listener is not an ActivityReports, including when it is null.
   */
  private void setVariables() {
    if (listener instanceof ActivityReports) {
      ActivityReports ar = (ActivityReports) listener;
      isTimeClock = ar.isTimeClock();
      currentMonth = ar.getCurrentMonth();
      currentYear = ar.getCurrentYear();
    }
  }

  @Override
  public int getCount() {
    return FRAGMENTS_COUNT;
  }

  public UserReportsFragment2 getFragmentTaskReport() {
    return fragmentTaskReport;
  }

  @Override
  public Fragment getItem(int position) {
    // Any position other than 0, including negative ones, yields the task report.
    return position == 0 ? fragmentReport : fragmentTaskReport;
  }

  /**
   * Refreshes only one fragment: the time report when isTimeClock is true, the task report
   * otherwise.
   */
  public void refresh() {
    setVariables();

    if (isTimeClock) {
      fragmentReport.refresh();
    } else {
      fragmentTaskReport.refresh();
    }
  }

  /**
   * Chooses by tab position rather than by the time-clock flag; for example, position 1 sets TAB
   * to TASKS, reloads tasks, then refreshes for the copied month and year.
   */
  public void refresh(int position) {
    setVariables();

    if (position == 0) {
      AppState.TAB = AppState.Tab.TIME;
      fragmentReport.refresh(currentMonth, currentYear);
    } else {
      AppState.TAB = AppState.Tab.TASKS;
      fragmentTaskReport.getTasks();
      fragmentTaskReport.refresh(currentMonth, currentYear);
    }
  }

  public void refresh(int month, int year) {
    setVariables();

    if (isTimeClock) {
      fragmentReport.refresh(month, year);
    } else {
      fragmentTaskReport.refresh(month, year);
    }
  }

  public void reorder() {
    setVariables();
    if (isTimeClock) {
      AppState.TAB = AppState.Tab.TIME;
      fragmentReport.reorder();
    } else {
      AppState.TAB = AppState.Tab.TASKS;
      fragmentTaskReport.reorder();
    }
  }
}
