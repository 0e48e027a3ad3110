// Stand-in for the Flutter engine's Dart executor, written from this project's callers: it only
// holds the messenger between the channels and the Dart side.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    /**
     * A separate object here, whereas the real DartExecutor itself implements BinaryMessenger.
     */
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
