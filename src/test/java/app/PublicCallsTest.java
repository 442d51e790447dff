package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.events.source.EventSource;
import app.util.throwable.ThrowableSuppressor;
import org.junit.Test;

public class PublicCallsTest {
  @Test
  public void fromRawValueMapsOnlyTheTwoKnownNames() {
    assertEquals(EventSource.MOBILE_APP_INSTALL, EventSource.Companion.fromRawValue("MOBILE_APP_INSTALL"));
    assertEquals(EventSource.CUSTOM, EventSource.Companion.fromRawValue("CUSTOM_APP_EVENTS"));
    assertEquals(EventSource.OTHER, EventSource.Companion.fromRawValue("CUSTOM"));
    assertEquals(EventSource.OTHER, EventSource.Companion.fromRawValue("anything"));
  }

  @Test
  public void suppressAddsTheExceptionToTheCause() throws Exception {
    Throwable cause = new IllegalStateException("cause");
    Throwable exception = new RuntimeException("exception");
    ThrowableSuppressor suppressor = new ThrowableSuppressor();
    suppressor.suppress(cause, exception);
    assertArrayEquals(new Throwable[] {exception}, cause.getSuppressed());
    int drawn = suppressor.createStrategy().nextInt(5);
    assertTrue(drawn >= 0 && drawn < 5);
  }
}
