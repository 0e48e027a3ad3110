/*
 * Generates metronome clicks as 16-bit mono PCM and streams them into an Android AudioTrack from a
 * dedicated high-priority thread, calling onBeat for each non-subdivision tick near the time it
 * should be heard. start builds the track and launches writeLoop; setTempo, setPattern and
 * setTimbre either store the new value when idle or go through reschedule, which stops the writer,
 * flushes queued audio, applies the change and starts a fresh writer on the same track. Settings
 * live in volatile fields read by the writer, while the public entry points are synchronized so
 * they don't interleave. A generation counter lets a superseded writer notice it should exit. stop
 * releases the track, so start must run again before more sound.
 */
package cn.belriria.exostring

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import io.flutter.Log
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.exp
import kotlin.math.sin

/**
 * 节拍器引擎。
 */
class MetronomeEngine(private val onBeat: (Int) -> Unit) {

    /**
     * Level 0 plays the accent click, 2 the subdivision click that never triggers onBeat, and any
     * other value the normal click; beatIndex is only passed through to onBeat.
     */
    data class Tick(val level: Int, val beatIndex: Int)

    data class Timbre(
        var normalFreq: Double = 1700.0,
        var accentFreq: Double = 2400.0,
        var decay: Double = 90.0,
        var duration: Double = 0.050,
        var gain: Double = 0.80,
        var subGain: Double = 0.35,
        var subDuration: Double = 0.030,
    ) {
        companion object {
            /**
             * Starts from defaults and overwrites only keys whose value is a Number, so a null
             * map, a missing key or a non-numeric value keeps the default; e.g. a map with gain 1
             * yields gain 1.0 and everything else unchanged.
             */
            fun from(args: Map<*, *>?): Timbre {
                val t = Timbre()
                if (args == null) return t
                fun num(k: String, set: (Double) -> Unit) {
                    (args[k] as? Number)?.let { set(it.toDouble()) }
                }
                num("normalFreq") { t.normalFreq = it }
                num("accentFreq") { t.accentFreq = it }
                num("decay") { t.decay = it }
                num("duration") { t.duration = it }
                num("gain") { t.gain = it }
                num("subGain") { t.subGain = it }
                num("subDuration") { t.subDuration = it }
                return t
            }
        }
    }

    /**
     * Volatile because the writer thread reads these while synchronized callers change them; start
     * and setPattern keep ticks non-empty and ticksPerBeat at least 1.
     */
    @Volatile private var running = false
    @Volatile private var bpm: Int = 60
    @Volatile private var ticks: List<Tick> = listOf(Tick(1, 0))
    @Volatile private var ticksPerBeat: Int = 1
    @Volatile private var timbre: Timbre = Timbre()

    /**
     * track and writeThread are touched only under the object's lock; the click arrays are written
     * and read by the writer thread itself.
     */
    private var track: AudioTrack? = null
    private var writeThread: Thread? = null
    private var clickNormal: ShortArray? = null
    private var clickAccent: ShortArray? = null
    private var clickSub: ShortArray? = null

    /**
     * Bumped on every stop and every new writer; a writer keeps looping only while the value
     * equals the one it was started with.
     */
    private val generation = AtomicInteger(0)

    @Synchronized
    fun start(bpm: Int, ticks: List<Tick>, ticksPerBeat: Int, timbre: Timbre) {
        // Joins any previous writer and releases its track before a new one is built.
        stop()
        this.bpm = bpm
        this.ticks = ticks.ifEmpty { listOf(Tick(1, 0)) }
        this.ticksPerBeat = maxOf(1, ticksPerBeat)
        this.timbre = timbre

        // The size passed below is in bytes, so minBuf / 2 * 8 is four times the minimum, e.g.
        // 3528 bytes becomes 14112.
        val minBuf = AudioTrack.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        val at = AudioTrack(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
            AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build(),
            minBuf / 2 * 8,
            AudioTrack.MODE_STREAM,
            AudioManager.AUDIO_SESSION_ID_GENERATE,
        )
        track = at
        at.play()
        running = true
        val gen = generation.incrementAndGet()
        writeThread = Thread({ writeLoop(at, gen) }, "metronome-write").apply {
            priority = Thread.MAX_PRIORITY
            start()
        }
    }

    /** 仅变速：节拍层级 / 音色保持不变 */
    @Synchronized
    fun setTempo(bpm: Int) {
        // When no writer runs only the field changes; no track or thread is touched.
        if (!running) { this.bpm = bpm; return }
        reschedule { this.bpm = bpm }
    }

    @Synchronized
    fun setPattern(ticks: List<Tick>, ticksPerBeat: Int) {
        val newTicks = ticks.ifEmpty { listOf(Tick(1, 0)) }
        val newTpb = maxOf(1, ticksPerBeat)
        if (!running) { this.ticks = newTicks; this.ticksPerBeat = newTpb; return }
        reschedule { this.ticks = newTicks; this.ticksPerBeat = newTpb }
    }

    /** 更新点击音色（频率/衰减/时长/增益）。running 时停写线程 → 重建样本 → 重启，避免旧 writeLoop 与新线程并发写入。 */
    @Synchronized
    fun setTimbre(timbre: Timbre) {
        if (!running) { this.timbre = timbre; return }
        reschedule { this.timbre = timbre }
    }

    @Synchronized
    fun stop() {
        stopInternal()
        // Only reschedule reuses the track and start makes a new one, so a stopped track is released.
        track?.release()
        track = null
    }

    private fun reschedule(action: () -> Unit) {
        stopInternal()
        action()
        // With no track the new value is only stored and running stays false.
        val at = track ?: return
        running = true
        val gen = generation.incrementAndGet()
        writeThread = Thread({ writeLoop(at, gen) }, "metronome-write").apply {
            priority = Thread.MAX_PRIORITY
            start()
        }
    }

    private fun stopInternal() {
        running = false
        // Bumping the generation makes the old loop exit at its next check even though reschedule
        // sets running back to true.
        generation.incrementAndGet()
        writeThread?.interrupt()
        // Waiting for the old thread keeps it from writing to the track beside the new one.
        writeThread?.join()
        writeThread = null
        val at = track
        if (at != null) {
            // pause and flush drop audio queued with the old settings so the change is heard at
            // once; play returns the track to playing state for the next writer.
            try { at.pause(); at.flush(); at.play() } catch (e: IllegalStateException) {
                Log.w(TAG, "track 状态异常: ${e.message}")
            }
        }
    }

    /**
     * 写线程：逐 tick 写一个点击样本及其后的静音间隙。
     * 只有已写入的缓冲超前播放头超过 lookaheadMs 时才 sleep（每次 1–50ms）。
     */
    private fun writeLoop(track: AudioTrack, myGen: Int) {
        // Clicks are rebuilt here on the writer thread from the current timbre, which is how
        // setTimbre takes effect after the restart.
        rebuildClicks(sampleRate)
        // 已写入的帧位置（以播放头为基准，初始留 60ms 余量）
        var writtenFrames = track.playbackHeadPosition + sampleRate * 60 / 1000
        val pending = ArrayDeque<Pair<Long, Int>>()
        var tickIdx = 0

        while (running && generation.get() == myGen) {
            val tick = ticks[tickIdx % ticks.size]
            // E.g. 120 bpm with 2 ticks per beat gives 44100 * 60 / 240 = 11025 frames, 250 ms per
            // tick.
            val framesPerTick = (sampleRate * 60.0 / (bpm * ticksPerBeat)).toInt()

            val tickSamples = when (tick.level) {
                0     -> clickAccent!!
                2     -> clickSub!!
                else  -> clickNormal!!
            }
            val written = track.write(tickSamples, 0, tickSamples.size)
            // A negative result is an AudioTrack error code and ends the loop.
            if (written < 0) break

            if (tick.level != 2) {
                // Uses writtenFrames before it is advanced, i.e. where this click starts, turning
                // frames ahead of the play head into nanoseconds ahead of now.
                val dueAt = System.nanoTime() +
                    ((writtenFrames - track.playbackHeadPosition) / sampleRate.toDouble() * 1_000_000_000.0).toLong()
                pending.addLast(Pair(dueAt, tick.beatIndex))
            }
            writtenFrames += tickSamples.size

            // With the default 50 ms click (2205 frames) and an 11025-frame tick, 8820 frames of
            // silence follow; a tick shorter than its click gets no silence, so the click length
            // sets the spacing.
            val remaining = framesPerTick - tickSamples.size
            if (remaining > 0) {
                val sil = silence(remaining)
                track.write(sil, 0, sil.size)
                writtenFrames += remaining
            }

            tickIdx++

            val nowWall = System.nanoTime()
            // Delivers every beat whose estimated time has passed, in order, on this writer
            // thread; beats still pending when the loop ends are dropped.
            while (pending.isNotEmpty() && pending.first().first <= nowWall) {
                onBeat(pending.removeFirst().second)
            }

            // 缓冲尾部超前于当前播放头太远时才休眠
            val aheadMs = (writtenFrames - track.playbackHeadPosition) * 1000.0 / sampleRate
            if (aheadMs > lookaheadMs) {
                // E.g. 200 ms ahead clamps 80 to a 50 ms sleep, while 125 ms ahead sleeps 5 ms.
                val sleepMs = (aheadMs - lookaheadMs).toLong().coerceIn(1L, 50L)
                // Interruption from stopInternal restores the flag and leaves the loop.
                try { Thread.sleep(sleepMs) } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt(); break
                }
            }
        }
    }

    private fun rebuildClicks(rate: Int) {
        clickNormal = makeClick(rate, 1, timbre)
        clickAccent = makeClick(rate, 0, timbre)
        clickSub    = makeClick(rate, 2, timbre)
    }

    private fun silence(frames: Int) = ShortArray(frames)

    private fun makeClick(rate: Int, level: Int, t: Timbre): ShortArray {
        var freq = t.normalFreq
        // Normal clicks default to 0.64 gain; accents raise it by 15% capped at 1.0 (0.92 by
        // default); subdivisions use subGain and subDuration instead.
        var gain = t.gain * 0.8
        var duration = t.duration
        when (level) {
            0 -> { // 强拍
                freq = t.accentFreq
                gain = minOf(1.0, t.gain * 1.15)
            }
            2 -> { // 细分
                freq = t.normalFreq
                gain = t.subGain
                duration = t.subDuration
            }
        }
        // At least one frame; e.g. 0.050 s at 44100 Hz gives 2205 frames.
        val frames = (duration * rate).toInt().coerceAtLeast(1)
        val out = ShortArray(frames)
        // The fixed seed gives the same noise on every rebuild; the xorshift state can turn
        // negative, so s % 2001 spans -2000..2000 and the noise starts within ±1 before decaying
        // at rate 400 per second.
        var s = 42L
        for (i in 0 until frames) {
            val u = i.toDouble() / rate
            s = s xor (s shl 13); s = s xor (s ushr 7); s = s xor (s shl 17)
            val noise = ((s % 2001L).toDouble() / 1000.0) * exp(-u * 400.0) * 0.5
            // A sine at freq with exponential decay plus the noise, all scaled by gain.
            val v = (sin(2 * Math.PI * freq * u) * exp(-u * t.decay) + noise) * gain
            // Peaks past 1.0 are clipped to the short range instead of wrapping around.
            out[i] = (v * Short.MAX_VALUE).toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        return out
    }

    companion object {
        private const val TAG = "ExoMetronome"
        private const val sampleRate = 44100
        private const val lookaheadMs = 120.0

        /**
         * Entries that are not maps, lack a numeric level or beatIndex, have level outside 0..2 or
         * a negative beatIndex are skipped; e.g. entries (level 0, beatIndex 0) and (level 3,
         * beatIndex 1) give only Tick(0, 0), and a non-list or all-invalid input falls back to one
         * normal tick.
         */
        fun parseTicks(raw: Any?): List<Tick> {
            val rawList = raw as? List<*> ?: return listOf(Tick(1, 0))
            val parsed = rawList.mapNotNull { item ->
                val m = item as? Map<*, *> ?: return@mapNotNull null
                val level = (m["level"] as? Number)?.toInt() ?: return@mapNotNull null
                val beatIndex = (m["beatIndex"] as? Number)?.toInt() ?: return@mapNotNull null
                if (level !in 0..2 || beatIndex < 0) return@mapNotNull null
                Tick(level, beatIndex)
            }
            return parsed.ifEmpty { listOf(Tick(1, 0)) }
        }
    }
}
