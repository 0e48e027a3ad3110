/*
 * Runs a scripted session from the file named by the calls system property, treating each nonblank
 * line as one DartSide action. Method replies and beats are printed with the milliseconds since
 * start, and the activity is destroyed after the last line.
 */
package cn.belriria.exostring

import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The README's start: launches MainActivity as Android does and plays the Dart side from the calls
 * file named by -Dcalls, one line at a time (listen, cancel, wait MS, METHOD or METHOD {JSON}).
 */
@RunWith(RobolectricTestRunner::class)
class PlayCalls {
    /**
     * Turns parsed JSON into plain maps, lists and nulls for the handlers, since the stub
     * messenger passes values without a codec; JSONObject.NULL becomes null.
     */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    @Test
    fun play() {
        val calls = File(System.getProperty("calls") ?: error("name a calls file: -Dcalls=PATH"))
        val begun = System.nanoTime()
        fun ms() = (System.nanoTime() - begun) / 1_000_000
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = DartSide(controller.get())
        dart.onBeat = { println("beat $it at ${ms()} ms") }
        for (line in calls.readLines().map(String::trim).filter(String::isNotEmpty)) {
            val name = line.substringBefore(' ')
            // Empty when the line has no space, so a bare method name sends no arguments.
            val rest = line.substringAfter(' ', "").trim()
            when (name) {
                "listen" -> dart.listen()
                "cancel" -> dart.cancel()
                "wait" -> {
                    val end = ms() + rest.toLong()
                    // The main looper is idled while waiting so beats posted to it are delivered
                    // and printed during the wait.
                    while (ms() < end) {
                        shadowOf(Looper.getMainLooper()).idle()
                        Thread.sleep(5)
                    }
                }
                else -> {
                    @Suppress("UNCHECKED_CAST")
                    val arguments = if (rest.isEmpty()) null else plain(JSONObject(rest)) as Map<String, Any?>
                    println("$name -> ${dart.call(name, arguments)}")
                }
            }
        }
        controller.pause().stop().destroy()
        println("destroyed")
    }
}
