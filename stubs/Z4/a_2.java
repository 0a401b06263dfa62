/* Stand-in for Flutter's FlutterApplication, the base of the app's Application. */
package Z4;

public class a_2 extends android.app.Application {
}
