package com.evlarix.android.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build

import java.io.File

/**
 * Thin wrapper over MediaRecorder that captures mono AAC audio into an
 * MPEG-4 (.m4a) file.
 *
 * Hard cap: MediaRecorder fires `onInfoListener MAX_DURATION_REACHED` at the
 * `setMaxDuration` time; the caller is notified through the optional
 * callback passed to [start].
 */
class AudioRecorder(private val context: Context) {

    private var recorder: MediaRecorder? = null
    private var outFile: File? = null

    /** Maximum recording duration in ms. */
    val maxDurationMs: Int = 30_000

    /**
     * Start recording into the app's private cache dir. The caller should
     * read `start()`'s return value to find the resulting file once
     * [stop] has been called. [onMaxDurationReached] is invoked when the
     * duration cap is hit.
     */
    fun start(onMaxDurationReached: (() -> Unit)? = null): File {
        val dir = File(context.cacheDir, "blurts").apply { mkdirs() }
        val file = File.createTempFile("out_", ".m4a", dir)

        // MediaRecorder(Context) exists from API 31 (S); older releases need the deprecated no-arg
        // constructor.
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else {
            @Suppress("DEPRECATION") MediaRecorder()
        }
        // MediaRecorder needs this order (source, format, encoder settings, output file, then
        // prepare and start); calling them out of order throws IllegalStateException.
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        // 16 kHz mono at 16 kbit/s is about 2,000 bytes per second, so the 30 s cap gives roughly
        // 60 KB of audio.
        r.setAudioSamplingRate(16000)
        r.setAudioEncodingBitRate(16000)
        r.setAudioChannels(1)
        r.setOutputFile(file.absolutePath)
        r.setMaxDuration(maxDurationMs)
        if (onMaxDurationReached != null) {
            r.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    onMaxDurationReached()
                }
            }
        }
        try {
            r.prepare()
            r.start()
        } catch (t: Throwable) {
            // A recorder that failed to start is released and its empty file removed.
            r.release()
            file.delete()
            throw t
        }

        // Set only after start() succeeds, so isActive stays false if prepare() or start() throws.
        this.recorder = r
        this.outFile = file
        return file
    }

    fun stop(): File? {
        val r = recorder ?: return null
        // stop() throws when no valid audio was captured, e.g. right after start; that is ignored
        // and the file is still returned.
        try { r.stop() } catch (_: Throwable) {}
        r.reset()
        r.release()
        recorder = null
        val f = outFile
        outFile = null
        return f
    }

    val isActive: Boolean get() = recorder != null

    /**
     * Peak amplitude since the previous call; 0 when not recording or if the query throws.
     */
    fun maxAmplitude(): Int = try { recorder?.maxAmplitude ?: 0 } catch (_: Throwable) { 0 }
}
