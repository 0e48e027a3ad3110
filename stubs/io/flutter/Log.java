// Stand-in for the Flutter engine's log helper, written from this project's callers: hands on to
// android.util.Log.
package io.flutter;

public final class Log {
    private Log() {}

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }
}
