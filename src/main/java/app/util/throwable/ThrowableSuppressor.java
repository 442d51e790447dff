package app.util.throwable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ThrowableSuppressor {
  /**
   * This does nothing when addSuppressed was not found on Throwable at class load.
   */
  public void suppress(Throwable cause, Throwable exception) throws IllegalAccessException, InvocationTargetException {
    o3.i_2.d(cause, "cause");
    o3.i_2.d(exception, "exception");
    Method method = ThrowableSuppressor.SuppressMethods.addSuppressedMethod;
    if (method != null) {
      method.invoke(cause, new Object[]{exception});
    }
  }

  public q3.c_2 createStrategy() {
    return new q3.b_2();
  }

  // Reflective handles to Throwable.addSuppressed(Throwable) and Throwable.getSuppressed()
  private static final class SuppressMethods {
    public static final SuppressMethods instance = new SuppressMethods();
    public static final Method addSuppressedMethod;
    public static final Method getSuppressedMethod;

    static {
      // Both lookups run once, when SuppressMethods loads. A method that isn't found leaves its
      // field null instead of failing.
      Method[] methods = Throwable.class.getMethods();
      o3.i_2.c(methods, "throwableMethods");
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
        o3.i_2.c(method, "it");
        // A match needs the name and a Throwable returned by j3.b_2.j for the parameter types. If
        // the loop runs out, method is reset to null.
        if ((o3.i_2.a(method.getName(), "addSuppressed") ? 1 : 0) != 0) {
          Class[] parameterTypes = method.getParameterTypes();
          o3.i_2.c(parameterTypes, "it.parameterTypes");
          if ((o3.i_2.a((Class) j3.b_2.j(parameterTypes), Throwable.class) ? 1 : 0) != 0) {
            break;
          }
        }
        i++;
      }
      addSuppressedMethod = method;
      int length2 = methods.length;
      Method suppressedGetter = null;
      int j = 0;
      while (true) {
        if (j >= length2) {
          break;
        }
        Method candidate = methods[j];
        o3.i_2.c(candidate, "it");
        // The first method named getSuppressed is taken, since found never resets and the break
        // follows at once.
        if (o3.i_2.a(candidate.getName(), "getSuppressed")) {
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
