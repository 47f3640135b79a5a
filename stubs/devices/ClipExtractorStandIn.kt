// Stand-in for the MPEG-4 demuxer under Robolectric, whose own MediaExtractor shadow knows only the
// tracks a test registered beforehand for a given path, while a received clip's path is made when it
// arrives. Tests register it with @Config(shadows = [ClipExtractorStandIn::class]). A file opened by
// path is listed as one AAC audio track (16 kHz mono) whose only sample is the file's bytes; nothing
// is parsed. Robolectric's MediaCodec shadow then passes those bytes through as the "decoded" audio.
package com.evlarix.stubs.devices

import android.media.MediaExtractor
import android.media.MediaFormat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File

@Implements(MediaExtractor::class)
class ClipExtractorStandIn : ShadowMediaExtractor() {
    @Implementation
    override fun setDataSource(path: String) {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16_000, 1)
        addTrack(DataSource.toDataSource(path), format, File(path).readBytes())
        super.setDataSource(path)
    }
}
