package com.evlarix.android.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer
import android.net.Uri
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/**
 * Voices the alert sounds and boundary beeps of a [NotificationSoundChoice]. The app ships no sound
 * files: the squelch and the Morse are generated as 16-bit PCM and played through an [AudioTrack];
 * a picked file plays through a [MediaPlayer]. [play] blocks until the sound is over, so callers
 * run it off the main thread.
 */
class AlertSounds(private val context: Context) {

    fun play(choice: NotificationSoundChoice, morseText: String, pickedFileUri: String?) {
        when (choice) {
            NotificationSoundChoice.WALKIE_SQUELCH -> playPcm(squelch())
            NotificationSoundChoice.CUSTOM_MORSE -> playPcm(morse(morseText))
            // Until a file is picked, or when it can't be played, the squelch stands in for it.
            NotificationSoundChoice.PICKED_FILE ->
                if (pickedFileUri == null || !playFile(Uri.parse(pickedFileUri))) playPcm(squelch())
        }
    }

    private fun playPcm(samples: ShortArray) {
        if (samples.isEmpty()) return
        val bytes = ByteArray(samples.size * 2)
        samples.forEachIndexed { i, s ->
            bytes[2 * i] = s.toInt().toByte()
            bytes[2 * i + 1] = (s.toInt() shr 8).toByte()
        }
        val track = AudioTrack.Builder()
            .setAudioAttributes(ATTRIBUTES)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(bytes.size)
            .build()
        try {
            track.write(bytes, 0, bytes.size)
            track.play()
            Thread.sleep(samples.size * 1000L / SAMPLE_RATE)
        } finally {
            track.release()
        }
    }

    /** False when [uri] can't be played. */
    private fun playFile(uri: Uri): Boolean = try {
        val done = CountDownLatch(1)
        val p = MediaPlayer()
        try {
            p.setAudioAttributes(ATTRIBUTES)
            p.setDataSource(context, uri)
            p.setOnCompletionListener { done.countDown() }
            p.setOnErrorListener { _, _, _ -> done.countDown(); true }
            p.prepare()
            p.start()
            done.await(MAX_FILE_SOUND_MS, TimeUnit.MILLISECONDS)
        } finally {
            p.release()
        }
        true
    } catch (_: Exception) {
        false
    }

    companion object {
        private const val SAMPLE_RATE = 16_000
        private const val MAX_FILE_SOUND_MS = 10_000L
        private const val TONE_HZ = 800.0
        /** One Morse unit (a dot), about 20 words a minute. */
        private const val DOT_MS = 60
        private val ATTRIBUTES = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        private val MORSE = mapOf(
            'A' to ".-", 'B' to "-...", 'C' to "-.-.", 'D' to "-..", 'E' to ".", 'F' to "..-.",
            'G' to "--.", 'H' to "....", 'I' to "..", 'J' to ".---", 'K' to "-.-", 'L' to ".-..",
            'M' to "--", 'N' to "-.", 'O' to "---", 'P' to ".--.", 'Q' to "--.-", 'R' to ".-.",
            'S' to "...", 'T' to "-", 'U' to "..-", 'V' to "...-", 'W' to ".--", 'X' to "-..-",
            'Y' to "-.--", 'Z' to "--..", '0' to "-----", '1' to ".----", '2' to "..---",
            '3' to "...--", '4' to "....-", '5' to ".....", '6' to "-....", '7' to "--...",
            '8' to "---..", '9' to "----.",
        )

        private fun samplesFor(ms: Int) = SAMPLE_RATE * ms / 1000

        /** The walkie-talkie squelch tail: a short burst of noise fading out. */
        private fun squelch(): ShortArray {
            val n = samplesFor(150)
            val random = Random(7)
            return ShortArray(n) { i -> (random.nextInt(-12_000, 12_000) * (n - i) / n).toShort() }
        }

        /**
         * [text] in Morse as an 800 Hz tone: a dash is three dots, with one dot between marks,
         * three between letters and seven between words. Characters without a code are skipped.
         */
        private fun morse(text: String): ShortArray {
            val units = ArrayList<Boolean>()
            text.uppercase().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.forEachIndexed { w, word ->
                if (w > 0) repeat(4) { units += false } // with the letter gap before it, seven
                word.mapNotNull { MORSE[it] }.forEachIndexed { l, code ->
                    if (l > 0) repeat(2) { units += false } // with the mark gap before it, three
                    code.forEach { mark ->
                        repeat(if (mark == '-') 3 else 1) { units += true }
                        units += false
                    }
                }
            }
            val perUnit = samplesFor(DOT_MS)
            return ShortArray(units.size * perUnit) { i ->
                if (units[i / perUnit]) (sin(2 * PI * TONE_HZ * i / SAMPLE_RATE) * 10_000).toInt().toShort() else 0
            }
        }
    }
}
