/*
 * Holds one fixed integer resource identifier, set in the static initializer.
 */
package app.res;

public final class ResourceIds {
  public static final int resourceId;

  static {
    resourceId = 2131296745;
  }
}
