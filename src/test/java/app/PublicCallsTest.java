/*
 * Robolectric tests of three small public calls. The first checks how raw event-source names map
 * to EventSource values. The second checks that ThrowableSuppressor records an exception as
 * suppressed on a cause and hands out a random strategy. The third checks that a listener built by
 * TouchListeners.create passes a touch to the view's own earlier listener and returns that
 * listener's result.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import app.events.source.EventSource;
import app.events.touch.TouchListeners;
import app.util.throwable.ThrowableSuppressor;
import com.facebook.appevents.codeless.internal.EventBinding;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
  @Test
  public void fromRawValueMapsOnlyTheTwoKnownNames() {
    assertEquals(EventSource.MOBILE_APP_INSTALL, EventSource.Companion.fromRawValue("MOBILE_APP_INSTALL"));
    assertEquals(EventSource.CUSTOM, EventSource.Companion.fromRawValue("CUSTOM_APP_EVENTS"));
    // Plain "CUSTOM" gives OTHER: only the exact raw value CUSTOM_APP_EVENTS maps to CUSTOM, so
    // the enum name is not what is matched.
    assertEquals(EventSource.OTHER, EventSource.Companion.fromRawValue("CUSTOM"));
    assertEquals(EventSource.OTHER, EventSource.Companion.fromRawValue("anything"));
  }

  @Test
  public void suppressAddsTheExceptionToTheCause() throws Exception {
    Throwable cause = new IllegalStateException("cause");
    Throwable exception = new RuntimeException("exception");
    ThrowableSuppressor suppressor = new ThrowableSuppressor();
    suppressor.suppress(cause, exception);
    // The exception ends up as the cause's one suppressed throwable; assertArrayEquals compares
    // the arrays element by element.
    assertArrayEquals(new Throwable[] {exception}, cause.getSuppressed());
    // The drawn value is random, so only its range 0 to 4 is checked.
    int drawn = suppressor.createStrategy().nextInt(5);
    assertTrue(drawn >= 0 && drawn < 5);
  }

  @Test
  public void touchListenerHandsTheTouchToTheViewsEarlierListener() {
    List<MotionEvent> seen = new ArrayList<>();
    View root = new View(RuntimeEnvironment.getApplication());
    View consuming = new View(RuntimeEnvironment.getApplication());
    consuming.setOnTouchListener((v, e) -> {
      seen.add(e);
      return true;
    });
    View passing = new View(RuntimeEnvironment.getApplication());
    passing.setOnTouchListener((v, e) -> {
      seen.add(e);
      return false;
    });
    // An up event with down and event time 0 at point (1, 1) and no meta state.
    MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0);

    // The consuming listener returned true and the passing one false, and each wrapper returns
    // exactly that.
    assertTrue(TouchListeners.create(new EventBinding("tap"), root, consuming).onTouch(consuming, up));
    assertFalse(TouchListeners.create(new EventBinding("tap"), root, passing).onTouch(passing, up));
    assertEquals(2, seen.size());
    // Both earlier listeners got the very same event object, checked by identity, not an equal
    // copy.
    assertTrue(seen.get(0) == up && seen.get(1) == up);
  }
}
