package com.evlarix.android.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer

import java.io.File

/**
 * Plays back an audio blurt via MediaPlayer.
 *
 * We just hand the platform the file. `stop()` is idempotent and safe to
 * call from any state.
 *
 * Routing: incoming blurts must come out the phone speaker. We save the
 * current `AudioManager.mode` + `isSpeakerphoneOn` and force the
 * speakerphone + MODE_NORMAL before playback; `stop()` restores them.
 */
class AudioPlayer(private val context: Context) {

    private var player: MediaPlayer? = null
    /**
     * Both are null while no routing is held; a non-null pair is the state that restoreAudioMode()
     * puts back.
     */
    private var savedMode: Int? = null
    private var savedSpeakerphone: Boolean? = null

    fun playOnSpeaker(
        file: File,
        onComplete: () -> Unit = {},
        onError: (Throwable) -> Unit = {},
    ) {
        try {
            // stop() restores the saved routing, so it runs before the speaker is forced.
            stop()
            // Override any existing routing so playback comes out the phone
            // speaker.
            forceSpeakerphone()
            val p = MediaPlayer()
            // Held from the start, so the catch's stop() releases it when setup fails.
            this.player = p
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            p.setDataSource(file.absolutePath)
            p.setOnCompletionListener {
                onComplete()
                p.stop()
            }
            // prepare() is synchronous, so an unreadable or unsupported file throws here or in
            // setDataSource and is handled by the catch.
            p.prepare()
            p.start()
        } catch (t: Throwable) {
            stop()
            onError(t)
        }
    }

    /**
     * Callable in any state: failures from isPlaying/stop() are swallowed so release() still runs,
     * and the saved routing is restored even when no player exists.
     */
    fun stop() {
        player?.let { p ->
            try {
                if (p.isPlaying) p.stop()
            } catch (_: Throwable) {}
            p.release()
        }
        this.player = null
        restoreAudioMode()
    }

    /**
     * Save the current `AudioManager.mode` + `isSpeakerphoneOn` and switch
     * to MODE_NORMAL + speakerphone so MediaPlayer's output reaches the
     * phone's loudspeaker. Safe to call before every playback — the save
     * is a no-op if `savedMode` is already set (we don't spam-save when
     * the user taps Play on several blurts back-to-back).
     */
    private fun forceSpeakerphone() {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Only the first save counts, so back-to-back plays keep the routing from before the first
        // play rather than saving the forced values.
        if (savedMode == null) {
            savedMode = am.mode
            savedSpeakerphone = am.isSpeakerphoneOn
        }
        am.mode = AudioManager.MODE_NORMAL
        am.isSpeakerphoneOn = true
    }

    private fun restoreAudioMode() {
        // Both values are saved together; if either is missing, nothing is restored.
        val mode = savedMode ?: return
        val spk = savedSpeakerphone ?: return
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        try {
            am.mode = mode
            am.isSpeakerphoneOn = spk
        } catch (_: Throwable) {}
        // Cleared even if applying the mode threw, so the next forceSpeakerphone() saves fresh
        // values.
        savedMode = null
        savedSpeakerphone = null
    }
}
