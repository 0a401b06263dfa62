/* Stand-in: FlutterEngine under its obfuscated name; k() is getDartExecutor(). */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class a_2 extends FlutterEngine {
    public DartExecutor k() {
        return getDartExecutor();
    }
}
