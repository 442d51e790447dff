/*
 * Maps raw source strings to EventSource values through Companion.fromRawValue, so unknown text
 * never fails but falls back to OTHER.
 */
package app.events.source;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum EventSource {
  MOBILE_APP_INSTALL,
  CUSTOM,
  OTHER;

  public static final Companion Companion = new Companion(null);

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    public final EventSource fromRawValue(String rawValue) {
      // A null rawValue throws here before any comparison, and matching is exact and
      // case-sensitive: "CUSTOM_APP_EVENTS" gives CUSTOM, while "CUSTOM" itself or
      // "custom_app_events" gives OTHER.
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(rawValue, "rawValue");
      if (kotlin.jvm.internal.Intrinsics.areEqual(rawValue, "MOBILE_APP_INSTALL")) {
        return EventSource.MOBILE_APP_INSTALL;
      } else if (kotlin.jvm.internal.Intrinsics.areEqual(rawValue, "CUSTOM_APP_EVENTS")) {
        return EventSource.CUSTOM;
      } else {
        return EventSource.OTHER;
      }
    }
  }
}
