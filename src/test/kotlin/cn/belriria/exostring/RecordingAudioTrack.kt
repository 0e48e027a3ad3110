/*
 * Robolectric shadow for AudioTrack that records a copy of every short write and flags release. It
 * publishes the last played track in current, so tests can read what the engine wrote.
 */
package cn.belriria.exostring

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import java.util.Collections

/** Sound output for the tests: keeps each short write of a track, which Robolectric drops. */
@Implements(AudioTrack::class)
class RecordingAudioTrack : ShadowAudioTrack() {
    val writes: MutableList<ShortArray> = Collections.synchronizedList(mutableListOf())

    @Implementation
    override fun play() {
        current = this
        super.play()
    }

    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        // Copied so that later changes to the caller's buffer leave the record as written.
        writes.add(data.copyOfRange(offset, offset + size))
        return 0
    }

    @Volatile var released = false

    @Implementation
    protected fun native_release() {
        released = true
    }

    companion object {
        /** The track last played: the one that the engine writes to. */
        @Volatile var current: RecordingAudioTrack? = null
    }
}
