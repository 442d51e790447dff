package app.events.source;

import o3.f_2;

public enum EventSource {
  MOBILE_APP_INSTALL,
  CUSTOM,
  OTHER;

  public static final Companion Companion = new Companion(null);

  public static final class Companion {
    private Companion() {
    }

    public Companion(f_2 marker) {
      this();
    }

    /**
     * "CUSTOM_APP_EVENTS" maps to CUSTOM. Any other string, including "CUSTOM" itself, falls
     * through to OTHER.
     */
    public final EventSource fromRawValue(String rawValue) {
      o3.i_2.d(rawValue, "rawValue");
      if (o3.i_2.a(rawValue, "MOBILE_APP_INSTALL")) {
        return EventSource.MOBILE_APP_INSTALL;
      } else if (o3.i_2.a(rawValue, "CUSTOM_APP_EVENTS")) {
        return EventSource.CUSTOM;
      } else {
        return EventSource.OTHER;
      }
    }
  }
}
