/*
 * Wraps a view's touch handling so that a completed touch logs a codeless event for an
 * EventBinding, while still delegating to the touch listener the host view already had. create
 * builds a MappedTouchListener under CrashShieldHandler guards. The listener holds the root and
 * host views only weakly and captures the earlier listener once, at construction. On each touch it
 * logs on release, then returns the earlier listener's result.
 */
package app.events.touch;

import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

import com.facebook.appevents.codeless.CodelessLoggingEventListener;
import com.facebook.appevents.codeless.internal.EventBinding;
import com.facebook.appevents.codeless.internal.ViewHierarchy;
import com.facebook.internal.instrument.crashshield.CrashShieldHandler;

public final class TouchListeners {
  public static final TouchListeners instance = new TouchListeners();

  private TouchListeners() {
  }

  /**
   * Returns null when CrashShieldHandler.isObjectCrashing is true for this class, or when
   * construction throws after CrashShieldHandler.handleThrowable receives the throwable.
   * Callers must handle null.
   */
  public static final MappedTouchListener create(EventBinding mapping, View rootView, View hostView) {
    // Once CrashShieldHandler flags this class, every later call returns null without building a
    // listener.
    if (CrashShieldHandler.isObjectCrashing(TouchListeners.class)) {
      return null;
    }
    try {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mapping, "mapping");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(rootView, "rootView");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(hostView, "hostView");
      return new MappedTouchListener(mapping, rootView, hostView);
    } catch (Throwable th) {
      CrashShieldHandler.handleThrowable(th, TouchListeners.class);
      return null;
    }
  }

  public static final class MappedTouchListener implements View.OnTouchListener {
    private final EventBinding mapping;
    private final View.OnTouchListener originalListener;
    /**
     * Weak references let the views be collected while this listener lives on; a collected view
     * only disables logging for that touch.
     */
    private final WeakReference<View> rootRef;
    private final WeakReference<View> hostRef;
    private boolean supportCodelessLogging;

    public MappedTouchListener(EventBinding mapping, View rootView, View hostView) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mapping, "mapping");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(rootView, "rootView");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(hostView, "hostView");
      this.mapping = mapping;
      this.hostRef = new WeakReference<>(hostView);
      this.rootRef = new WeakReference<>(rootView);
      // Read once at construction, so a listener set on hostView afterwards is never seen by this
      // wrapper.
      this.originalListener = ViewHierarchy.getExistingOnTouchListener(hostView);
      // Stays true, since nothing in this class changes it after construction.
      this.supportCodelessLogging = true;
    }

    public final boolean getSupportCodelessLogging() {
      return this.supportCodelessLogging;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
      boolean handled;
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "view");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(motionEvent, "motionEvent");
      // Logging happens once per completed touch, on ACTION_UP.
      if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
        View rootView = this.rootRef.get();
        View hostView = this.hostRef.get();
        // Both views must still be alive; if either was collected, logging is skipped, but the
        // delegation below still runs.
        if (!(rootView == null || hostView == null)) {
          CodelessLoggingEventListener.logEvent(this.mapping, rootView, hostView);
        }
      }
      View.OnTouchListener onTouchListener = this.originalListener;
      // The result is the earlier listener's verdict; with no earlier listener the touch is
      // reported unhandled, so the view's own touch handling proceeds.
      if (onTouchListener == null || !onTouchListener.onTouch(view, motionEvent)) {
        handled = false;
      } else {
        handled = true;
      }
      return handled;
    }
  }
}
