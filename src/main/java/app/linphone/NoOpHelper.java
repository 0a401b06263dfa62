/*
 * Static helper with one method that has an empty body.
 */
package app.linphone;

public abstract class NoOpHelper {
  public static void doNothing() {
    // Do nothing
  }
}
