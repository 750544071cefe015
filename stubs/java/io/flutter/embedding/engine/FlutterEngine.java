// Stand-in for Flutter's engine: no Dart VM and no renderer, only the messenger through which
// plugins and the Dart side (the start example, the tests) talk.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
