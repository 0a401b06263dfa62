/* Stand-in for Flutter's FlutterApplication, the base of the app's Application. */
package io.flutter.app;

public class FlutterApplication extends android.app.Application {
}
