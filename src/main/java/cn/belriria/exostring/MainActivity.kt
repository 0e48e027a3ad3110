/*
 * Connects the Flutter side to a native MetronomeEngine through two channels. Dart sends start,
 * setTimbre, setTempo, setPattern and stop calls over a method channel, and the handler decodes
 * their map arguments before calling the engine. Beats the engine reports are sent back over an
 * event channel, but only while Dart is listening. The activity holds one engine for its lifetime
 * and stops it in onDestroy.
 */
package cn.belriria.exostring

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    /**
     * Stays null until Dart subscribes to the beat stream; any beat reported while it is null is
     * dropped.
     */
    private var beatSink: EventChannel.EventSink? = null
    private var metronome: MetronomeEngine? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // The engine may report beats from a thread other than the main one, and an EventSink must
        // be used on the platform main thread, so each beat is posted there.
        val engine = MetronomeEngine { beat ->
            runOnUiThread { beatSink?.success(beat) }
        }
        metronome = engine

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "cn.belriria.exostring/metronome")
            .setMethodCallHandler { call, result ->
                val args = call.arguments as? Map<String, Any?>
                when (call.method) {
                    "start" -> {
                        // A missing or non-numeric bpm becomes 60; a fractional value is
                        // truncated, so 120.7 becomes 120.
                        val bpm = (args?.get("bpm") as? Number)?.toInt() ?: 60
                        val ticks = MetronomeEngine.parseTicks(args?.get("ticks"))
                        val ticksPerBeat = (args?.get("ticksPerBeat") as? Number)?.toInt() ?: 1
                        val timbre = MetronomeEngine.Timbre.from(
                            args?.get("timbre") as? Map<String, Any?>
                        )
                        engine.start(bpm, ticks, ticksPerBeat, timbre)
                        result.success(null)
                    }
                    "setTimbre" -> {
                        val timbre = MetronomeEngine.Timbre.from(
                            args?.get("timbre") as? Map<String, Any?>
                        )
                        engine.setTimbre(timbre)
                        result.success(null)
                    }
                    "setTempo" -> {
                        val bpm = (args?.get("bpm") as? Number)?.toInt() ?: 60
                        engine.setTempo(bpm)
                        result.success(null)
                    }
                    "setPattern" -> {
                        val ticks = MetronomeEngine.parseTicks(args?.get("ticks"))
                        val ticksPerBeat = (args?.get("ticksPerBeat") as? Number)?.toInt() ?: 1
                        engine.setPattern(ticks, ticksPerBeat)
                        result.success(null)
                    }
                    "stop" -> {
                        engine.stop()
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, "cn.belriria.exostring/metronome_beats")
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    beatSink = events
                }

                override fun onCancel(arguments: Any?) {
                    beatSink = null
                }
            })
    }

    override fun onDestroy() {
        // Stops the engine so it reports no more beats once the activity is gone.
        metronome?.stop()
        metronome = null
        beatSink = null
        super.onDestroy()
    }
}
