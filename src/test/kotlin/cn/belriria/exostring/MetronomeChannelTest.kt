/*
 * Launches MainActivity under Robolectric, with AudioTrack shadowed by RecordingAudioTrack, and
 * checks the metronome from the Dart side through DartSide. Each test makes calls, then polls
 * until two things match what the calls should produce: the lengths of the recorded track writes
 * and the beats received on the main thread.
 */
package cn.belriria.exostring

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.util.Collections

/** Each job of the app, as the Dart screens call it on a MainActivity that Android launched. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAudioTrack::class])
class MetronomeChannelTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var dart: DartSide
    private val beats: MutableList<Any?> = Collections.synchronizedList(mutableListOf())

    @Before
    fun launch() {
        RecordingAudioTrack.current = null
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        dart = DartSide(controller.get())
        // A beat delivered on another thread is stored as a marker string, which makes any
        // comparison with expected beat indices fail.
        dart.onBeat = { beats.add(if (Looper.myLooper() == Looper.getMainLooper()) it else "off the main thread") }
    }

    @After
    fun stop() {
        dart.call("stop")
    }

    private fun tick(level: Any?, beatIndex: Any?) = mapOf("level" to level, "beatIndex" to beatIndex)

    /** Lengths of the writes to the track that the engine plays. */
    private fun sizes(): List<Int> =
        RecordingAudioTrack.current?.writes?.let { synchronized(it) { it.map(ShortArray::size) } } ?: emptyList()

    private fun writerThreads() = Thread.getAllStackTraces().keys.count { it.name == "metronome-write" && it.isAlive }

    /**
     * Polls every 10 ms for up to 10 seconds, idling the main looper each round so that posted
     * beat deliveries run; a time-out fails with the writes and beats so far.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: writes ${sizes()}, beats $beats" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun launchUsesTheManifestAndRegistersTheChannels() {
        val activity = controller.get()
        val background = activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowBackground))
        assertEquals(R.drawable.launch_background, background.getResourceId(0, 0))
        assertEquals(R.mipmap.ic_launcher, activity.applicationInfo.icon)
        assertEquals("success null", dart.call("stop"))
        assertEquals("not implemented", dart.call("nope"))
    }

    @Test
    fun startPlaysThePatternAndReportsBeatsOnTheMainThread() {
        dart.listen()
        val pattern = listOf(tick(0, 0), tick(2, 0), tick(1, 1), tick(2, 1))
        assertEquals("success null", dart.call("start", mapOf("bpm" to 240, "ticksPerBeat" to 2, "ticks" to pattern)))
        waitUntil { sizes().size >= 8 && beats.size >= 4 }
        // A tick is 44100 * 60 / 480 = 5512 frames: a click, then silence for the rest.
        assertEquals(listOf(2205, 3307, 1323, 4189, 2205, 3307, 1323, 4189), sizes().take(8))
        // The test expects level 2 ticks to send no beat, so each pass of the four ticks gives
        // beats 0 and 1 once each.
        assertEquals(listOf(0, 1, 0, 1), beats.take(4))
    }

    @Test
    fun cancelledListenerGetsNoMoreBeats() {
        dart.listen()
        dart.call("start", mapOf("bpm" to 240, "ticksPerBeat" to 4))
        waitUntil { beats.isNotEmpty() }
        dart.cancel()
        val seen = beats.size
        val written = sizes().size
        // Twenty further writes give the app about ten more ticks in which no beat may reach the
        // cancelled listener.
        waitUntil { sizes().size >= written + 20 }
        assertEquals(seen, beats.size)
    }

    @Test
    fun setTempoChangesTheTickWhileRunning() {
        dart.call("start", mapOf("bpm" to 240))
        // With one tick per beat at 240 bpm a tick is 11025 frames, so its silence write is 8820.
        waitUntil { 11025 - 2205 in sizes() }
        assertEquals("success null", dart.call("setTempo", mapOf("bpm" to 480)))
        waitUntil { 5512 - 2205 in sizes() }
        // From the first 3307-frame silence on, every write that is not a click is 3307, so the
        // old tempo never returns.
        assertEquals(listOf(3307), sizes().dropWhile { it != 3307 }.filter { it != 2205 }.distinct())
    }

    @Test
    fun setPatternPlaysTheNewPatternWhileRunning() {
        dart.listen()
        dart.call("start", mapOf("bpm" to 240))
        waitUntil { beats.isNotEmpty() }
        assertEquals("success null", dart.call("setPattern", mapOf("ticks" to listOf(tick(2, 0), tick(0, 3)), "ticksPerBeat" to 2)))
        waitUntil { beats.count { it == 3 } >= 2 }
        // tick(2, 0) gives a 1323-frame click and tick(0, 3) a 2205-frame one, each filling a
        // 5512-frame tick.
        assertEquals(listOf(1323, 4189, 2205, 3307), sizes().dropWhile { it != 1323 }.take(4))
        assertEquals(listOf(3), beats.dropWhile { it != 3 }.distinct())
    }

    @Test
    fun setTimbreRebuildsTheClicksWhileRunning() {
        dart.call("start", mapOf("bpm" to 240, "ticksPerBeat" to 2, "ticks" to listOf(tick(1, 0), tick(2, 0))))
        waitUntil { 1323 in sizes() }
        assertEquals("success null", dart.call("setTimbre", mapOf("timbre" to mapOf("duration" to 0.02, "subDuration" to 0.01))))
        // Durations of 0.02 s and 0.01 s at 44100 frames a second give 882- and 441-frame clicks,
        // for the level 1 and level 2 ticks.
        waitUntil { 882 in sizes() && 441 in sizes() }
    }

    @Test
    fun stopAndDestroyEndTheWritingAndReleaseTheTrack() {
        dart.call("start", emptyMap())
        waitUntil { sizes().isNotEmpty() }
        val first = RecordingAudioTrack.current!!
        dart.call("start", emptyMap())
        assertTrue(first.released)
        assertEquals("success null", dart.call("stop"))
        waitUntil { writerThreads() == 0 }
        assertTrue(RecordingAudioTrack.current!!.released)
        dart.call("start", emptyMap())
        waitUntil { writerThreads() > 0 }
        controller.pause().stop().destroy()
        waitUntil { writerThreads() == 0 }
        assertTrue(RecordingAudioTrack.current!!.released)
    }

    @Test
    fun argumentsFollowTheRules() {
        dart.listen()
        // 92.7 bpm plays as 92 and ticksPerBeat 0 as 1: a tick of 44100 * 60 / 92 = 28760 frames.
        dart.call("start", mapOf("bpm" to 92.7, "ticksPerBeat" to 0))
        waitUntil { sizes().size >= 2 }
        assertEquals(listOf(2205, 28760 - 2205), sizes().take(2))
        // A missing bpm plays at 60; a timbre value that is not a number keeps its default.
        val timbre = mapOf("duration" to "0.01", "subDuration" to 0.01)
        dart.call("start", mapOf("ticks" to listOf(tick(1, 0), tick(2, 0)), "timbre" to timbre))
        waitUntil { sizes().size >= 4 }
        // 60 bpm gives a 44100-frame tick; the string duration is ignored, so the level 1 click
        // stays 2205, while subDuration 0.01 makes the level 2 click 441.
        assertEquals(listOf(2205, 44100 - 2205, 441, 44100 - 441), sizes().take(4))
        // Ticks that parseTicks drops are not played; with none left, one normal tick of beat 0 is.
        val dropped = listOf(tick(3, 0), tick(-1, 1), tick(0, -1), tick("0", 2), mapOf("level" to 1), "x")
        // Each dropped entry is dropped: level 3 or -1, beatIndex -1, a string level, a missing
        // beatIndex, a non-map. With tick(0, 4) added only beat 4 arrives; alone, only beat 0
        // does.
        for ((ticks, beat) in listOf(dropped + listOf(tick(0, 4)) to 4, dropped to 0)) {
            dart.call("start", mapOf("bpm" to 300, "ticks" to ticks))
            // Idling first delivers beats still queued from the previous start, so clearing leaves
            // only the new pattern's beats.
            shadowOf(Looper.getMainLooper()).idle()
            beats.clear()
            waitUntil { beats.size >= 3 }
            assertEquals(listOf(beat), beats.distinct())
            assertEquals(listOf(2205, 8820 - 2205), sizes().take(2))
        }
    }

    @Test
    fun accentClickPeaksAreClippedNotWrapped() {
        val timbre = mapOf("accentFreq" to 11025, "decay" to 0, "gain" to 1.0)
        dart.call("start", mapOf("ticks" to listOf(tick(0, 0)), "timbre" to timbre))
        waitUntil { sizes().isNotEmpty() }
        // The click is sin(pi * i / 2) + noise: from 10 ms on, every fourth sample is within 0.02 of 1.0.
        val click = RecordingAudioTrack.current!!.writes[0]
        // 441 is one more than a multiple of 4, so these indices are the peaks of sin(pi * i / 2).
        // A peak wrapped past the 16-bit range would turn negative and be counted.
        assertEquals(0, (441 until click.size step 4).count { click[it] <= 32000 })
    }
}
