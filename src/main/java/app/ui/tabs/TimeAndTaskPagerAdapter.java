/*
 * Pager adapter holding a clock fragment at position 0 and a task fragment at position 1, both
 * built in the constructor with the same Employee passed under the "userKey" argument. The typed
 * getters fetch them through getItem and cast them. Positions outside 0 and 1 get a fresh empty
 * Fragment.
 */
package app.ui.tabs;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;

import com.elvivik.Meckano.entity.Employee;
import com.elvivik.Meckano.fragments.ClockCardFragment;
import com.elvivik.Meckano.fragments.ClockFragment;
import com.elvivik.Meckano.fragments.TaskFragment;
import com.elvivik.Meckano.fragments.FragmentsListener;

import java.util.List;

public class TimeAndTaskPagerAdapter extends FragmentPagerAdapter {
  private static final int FRAGMENT_CLOCK_POSITION = 0;
  private static final int FRAGMENT_TASK_POSITION = 1;
  private static final int FRAGMENTS_COUNT = 2;

  private ClockCardFragment[] fragments;
  private FragmentsListener listener;
  private Employee user;

  public TimeAndTaskPagerAdapter(FragmentManager fm, Employee user, FragmentsListener listener) {
    super(fm);

    // Each ClockCardFragment that fm already holds goes through ft.remove in one transaction, committed
    // before the new instances below exist. A null list skips the transaction.
    List<Fragment> fragments = fm.getFragments();
    if (fragments != null) {
      FragmentTransaction ft = fm.beginTransaction();
      for (Fragment f : fragments) {
        if (f instanceof ClockCardFragment) {
          ft.remove(f);
        }
      }
      ft.commitAllowingStateLoss();
    }

    this.user = user;
    this.listener = listener;

    Bundle args = new Bundle();
    // Both fragments receive this Bundle, so each reads the same user under "userKey".
    args.putSerializable("userKey", user);

    ClockFragment fragmentClock = ClockFragment.newInstance();
    fragmentClock.setArguments(args);

    TaskFragment fragmentTask = TaskFragment.newInstance();
    fragmentTask.setArguments(args);

    this.fragments = new ClockCardFragment[FRAGMENTS_COUNT];
    this.fragments[FRAGMENT_CLOCK_POSITION] = fragmentClock;
    this.fragments[FRAGMENT_TASK_POSITION] = fragmentTask;
  }

  @Override
  public int getCount() {
    // Always 2, since the array is sized by FRAGMENTS_COUNT and never replaced in this class.
    return fragments.length;
  }

  /**
   * The cast holds because position 0 always holds the ClockFragment set in the constructor.
   */
  public ClockFragment getFragmentClock() {
    return (ClockFragment) getItem(FRAGMENT_CLOCK_POSITION);
  }

  public TaskFragment getFragmentTask() {
    return (TaskFragment) getItem(FRAGMENT_TASK_POSITION);
  }

  @Override
  public Fragment getItem(int position) {
    switch (position) {
      case FRAGMENT_CLOCK_POSITION:
        return fragments[FRAGMENT_CLOCK_POSITION];
      case FRAGMENT_TASK_POSITION:
          return fragments[FRAGMENT_TASK_POSITION];
      default:
        // A new, unattached Fragment is returned on each call for out-of-range positions, for
        // example 2 or -1.
        return new Fragment();
    }
  }

}
