/*
 * Drives the app's two channels from the Dart side through the stub messenger. call sends a method
 * on the metronome channel and turns the reply into a string. listen subscribes to the beat
 * channel and hands each event to onBeat, and cancel ends that subscription.
 */
package cn.belriria.exostring

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/** Plays the app's Dart screens through the stand-in messenger of a launched MainActivity. */
class DartSide(activity: MainActivity) {
    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger

    /** Called with each beat event, on the thread that delivers it. */
    var onBeat: (Any?) -> Unit = {}

    fun call(method: String, arguments: Map<String, Any?>? = null): String {
        // The stub messenger runs the handler at once, so reply holds the answer when call
        // returns, unless the handler replies later.
        var reply = "no reply"
        messenger.invokeMethod(METHODS, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "success $result" }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                reply = "error $errorCode $errorMessage"
            }
            override fun notImplemented() { reply = "not implemented" }
        })
        return reply
    }

    fun listen() = messenger.listen(BEATS, null, object : EventChannel.EventSink {
        override fun success(event: Any?) = onBeat(event)
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
        override fun endOfStream() {}
    })

    fun cancel() = messenger.cancel(BEATS, null)

    companion object {
        const val METHODS = "cn.belriria.exostring/metronome"
        const val BEATS = "cn.belriria.exostring/metronome_beats"
    }
}
