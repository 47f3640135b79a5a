// Stand-in for the phone's microphone under Robolectric, whose own MediaRecorder shadow writes no
// file and reports no level. Tests register it with @Config(shadows = [MicrophoneStandIn::class]).
// When a recording stops it writes the bytes a test put in [clip] to the recorder's output file, as
// if they had been recorded; getMaxAmplitude() reports the [level] a test sets (what VOX listens to).
// It is not a microphone: nothing is captured.
package com.evlarix.stubs.devices

import android.media.MediaRecorder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File

@Implements(MediaRecorder::class)
class MicrophoneStandIn : ShadowMediaRecorder() {

    @Implementation
    override fun start() {
        super.start()
        recording = true
    }

    @Implementation
    override fun stop() {
        super.stop()
        recording = false
        outputPath?.let { File(it).writeBytes(clip) }
    }

    @Implementation
    protected fun getMaxAmplitude(): Int = level

    companion object {
        /** What the next stopped recording holds. */
        @Volatile
        var clip: ByteArray = ByteArray(0)

        /** The peak level (0..32767) the mic reports. */
        @Volatile
        var level: Int = 0

        /** True while a recorder is running. */
        @Volatile
        var recording: Boolean = false
            private set
    }
}
