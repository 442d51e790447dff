/*
 * Attaches one throwable to another as suppressed by calling Throwable.addSuppressed through
 * reflection, using Method handles looked up once when SuppressMethods is first loaded. If that
 * lookup found nothing, suppress does nothing. createStrategy separately returns a new
 * FallbackThreadLocalRandom on each call.
 */
package app.util.throwable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ThrowableSuppressor {
  public void suppress(Throwable cause, Throwable exception) throws IllegalAccessException, InvocationTargetException {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(cause, "cause");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(exception, "exception");
    Method method = ThrowableSuppressor.SuppressMethods.addSuppressedMethod;
    if (method != null) {
      // Invokes cause.addSuppressed(exception). Reflection failures surface as the declared
      // IllegalAccessException or InvocationTargetException, and the latter wraps any error
      // addSuppressed throws, for example when exception is cause itself.
      method.invoke(cause, new Object[]{exception});
    }
  }

  public kotlin.random.Random createStrategy() {
    return new kotlin.random.FallbackThreadLocalRandom();
  }

  // Reflective handles to Throwable.addSuppressed(Throwable) and Throwable.getSuppressed()
  private static final class SuppressMethods {
    public static final SuppressMethods instance = new SuppressMethods();
    public static final Method addSuppressedMethod;
    public static final Method getSuppressedMethod;

    static {
      // getMethods lists only public methods, inherited ones included, in no guaranteed order.
      Method[] methods = Throwable.class.getMethods();
      kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(methods, "throwableMethods");
      int length = methods.length;
      int found = 0;
      Method method = null;
      int i = 0;
      while (true) {
        if (i >= length) {
          method = null;
          break;
        }
        method = methods[i];
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(method, "it");
        // A match needs the name and a Throwable returned by ArraysKt.singleOrNull for the parameter types. If
        // the loop runs out, method is reset to null.
        if (kotlin.jvm.internal.Intrinsics.areEqual(method.getName(), "addSuppressed")) {
          Class[] parameterTypes = method.getParameterTypes();
          kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
          if (kotlin.jvm.internal.Intrinsics.areEqual(kotlin.collections.ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {
            break;
          }
        }
        i++;
      }
      // Null when no match was found, in which case suppress skips the call.
      addSuppressedMethod = method;
      int length2 = methods.length;
      Method suppressedGetter = null;
      int j = 0;
      while (true) {
        if (j >= length2) {
          break;
        }
        Method candidate = methods[j];
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(candidate, "it");
        // The first method named getSuppressed is taken without checking its parameters; found
        // stays 0 and suppressedGetter stays null when there is none.
        if (kotlin.jvm.internal.Intrinsics.areEqual(candidate.getName(), "getSuppressed")) {
          found = 1;
        }
        if (found != 0) {
          suppressedGetter = candidate;
          break;
        }
        j++;
      }
      getSuppressedMethod = suppressedGetter;
    }
  }
}
