package app.events.touch;

import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

import m1.f_2;

public final class TouchListeners {
  public static final TouchListeners instance = new TouchListeners();

  private TouchListeners() {
  }

  /**
   * Returns null when c2.a_2.d is true for this class, or when construction throws after c2.a_2.b
   * receives the throwable. Callers must handle null.
   */
  public static final MappedTouchListener create(m1.a_2 mapping, View rootView, View hostView) {
    if (c2.a_2.d(TouchListeners.class)) {
      return null;
    }
    try {
      o3.i_2.d(mapping, "mapping");
      o3.i_2.d(rootView, "rootView");
      o3.i_2.d(hostView, "hostView");
      return new MappedTouchListener(mapping, rootView, hostView);
    } catch (Throwable th) {
      c2.a_2.b(th, TouchListeners.class);
      return null;
    }
  }

  public static final class MappedTouchListener implements View.OnTouchListener {
    private final m1.a_2 mapping;
    private final View.OnTouchListener originalListener;
    /**
     * Weak references keep the listener from holding the views alive. Logging is skipped once
     * either view has been collected.
     */
    private final WeakReference<View> rootRef;
    private final WeakReference<View> startRef;
    private boolean supportCodelessLogging;

    public MappedTouchListener(m1.a_2 mapping, View rootView, View hostView) {
      o3.i_2.d(mapping, "mapping");
      o3.i_2.d(rootView, "rootView");
      o3.i_2.d(hostView, "hostView");
      this.mapping = mapping;
      this.startRef = new WeakReference<>(hostView);
      this.rootRef = new WeakReference<>(rootView);
      f_2 hierarchy = f_2.a;
      this.originalListener = f_2.h(hostView);
      this.supportCodelessLogging = true;
    }

    public final boolean getSupportCodelessLogging() {
      return this.supportCodelessLogging;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
      boolean handled;
      o3.i_2.d(view, "view");
      o3.i_2.d(motionEvent, "motionEvent");
      // Action 1 is MotionEvent.ACTION_UP, so logging happens once per completed touch.
      if (motionEvent.getAction() == 1) {
        View rootView = this.rootRef.get();
        View hostView = this.startRef.get();
        if (!(rootView == null || hostView == null)) {
          l1.b_2 logger = l1.b_2.a;
          l1.b_2.d(this.mapping, rootView, hostView);
        }
      }
      // Only the listener captured at construction decides the result, so logging never consumes
      // the event. With no such listener, false is returned.
      View.OnTouchListener onTouchListener = this.originalListener;
      if (onTouchListener == null || !onTouchListener.onTouch(view, motionEvent)) {
        handled = false;
      } else {
        handled = true;
      }
      return handled;
    }
  }
}
