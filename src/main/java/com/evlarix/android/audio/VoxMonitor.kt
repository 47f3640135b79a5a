package com.evlarix.android.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * Microphone level monitor for VOX. Uses [MediaRecorder]'s
 * `maxAmplitude` (a peak magnitude 0..32767 since the last call)
 * rather than raw PCM capture; the recorder writes a scratch file
 * in the cache directory that is deleted on stop.
 */
class VoxMonitor(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var scratch: File? = null

    /**
     * Start sampling the microphone. Returns false when it cannot
     * start; safe to call when already active. On failure the
     * recorder and scratch file are released.
     */
    fun start(): Boolean {
        // Repeated calls reuse the running recorder rather than opening a second one on the
        // microphone.
        if (recorder != null) return true
        return try {
            val dir = File(context.cacheDir, "vox").apply { mkdirs() }
            val file = File(dir, "vox_monitor.tmp")
            // The Context constructor exists from API 31 (S). Older releases only have the
            // deprecated no-argument one.
            val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION") MediaRecorder()
            }
            // Held before any setup call, so the catch's stop() releases the recorder and
            // deletes the scratch file when one throws.
            recorder = r
            scratch = file
            // MediaRecorder requires the source, then the output format, then the encoder
            // settings, all before prepare(). Out-of-order calls throw, which the catch below
            // turns into false.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(16000)
            r.setAudioEncodingBitRate(16000)
            r.setAudioChannels(1)
            r.setOutputFile(file.absolutePath)
            r.prepare()
            r.start()
            true
        } catch (_: Throwable) {
            stop()
            false
        }
    }

    /** Peak amplitude (0..32767) since the previous call. 0 when stopped. */
    fun maxAmplitude(): Int = try {
        // A failed read is reported as 0, which VoxController maps to -96 dBFS, i.e. silence.
        recorder?.maxAmplitude ?: 0
    } catch (_: Throwable) {
        0
    }

    val isActive: Boolean get() = recorder != null

    fun stop() {
        val r = recorder
        // The field is cleared first, so isActive reads false and a repeated stop() is a no-op
        // even if teardown throws.
        recorder = null
        if (r != null) {
            // Each step is guarded separately, so a throwing stop() still reaches reset() and
            // release().
            runCatching { r.stop() }
            runCatching { r.reset() }
            runCatching { r.release() }
        }
        scratch?.let { runCatching { it.delete() } }
        scratch = null
    }
}
