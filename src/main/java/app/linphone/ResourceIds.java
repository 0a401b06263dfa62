/*
 * Exposes the main activity layout's resource id as a static field.
 */
package app.linphone;

public abstract class ResourceIds {
    public static int layoutRes = R.layout.activity_main;
}
