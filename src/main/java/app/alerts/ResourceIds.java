/*
 * Holds one static, non-final integer resource id for the default splash image.
 */
package app.alerts;

public abstract class ResourceIds {
    public static int defaultSplashImage = 2131492864;
}
