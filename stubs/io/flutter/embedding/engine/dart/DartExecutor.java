// Stand-in for the Flutter embedding's DartExecutor (the Flutter engine is not served here).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

/** Runs no Dart; holds the messenger that the app's channels use. */
public final class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
