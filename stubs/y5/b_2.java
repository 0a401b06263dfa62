/* Stand-in: Flutter's BinaryMessenger under its obfuscated name. */
package y5;

public interface b_2 extends io.flutter.plugin.common.BinaryMessenger {
}
