package com.evlarix.android.audio

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.coroutines.resume

/**
 * Transcribes a voice clip with Android's [SpeechRecognizer]. The clip (AAC in MPEG-4) is decoded to
 * 16-bit PCM and handed to the recognizer as its audio source in place of the microphone, which
 * needs Android 13 (API 33); the on-device recognizer is preferred when there is one.
 */
class ClipTranscriber(private val context: Context) {

    suspend fun transcribe(clip: File): TranscriptionResult {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return TranscriptionResult.Failure("transcription needs Android 13 or later")
        }
        val pcm = File.createTempFile("stt_", ".pcm", context.cacheDir)
        return try {
            val format = withContext(Dispatchers.IO) { decodeToPcm(clip, pcm) }
            withContext(Dispatchers.Main) { recognize(pcm, format) }
        } catch (e: Exception) {
            TranscriptionResult.Failure("could not transcribe: ${e.message ?: e.javaClass.simpleName}")
        } finally {
            pcm.delete()
        }
    }

    /** Decodes the first audio track of [clip] into [pcm]; returns the PCM's format. */
    private fun decodeToPcm(clip: File, pcm: File): MediaFormat {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(clip.absolutePath)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: error("no audio track")
            extractor.selectTrack(track)
            var format = extractor.getTrackFormat(track)
            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            try {
                codec.configure(format, null, null, 0)
                codec.start()
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                pcm.outputStream().use { out ->
                    while (true) {
                        if (!inputDone) {
                            val i = codec.dequeueInputBuffer(CODEC_TIMEOUT_US)
                            if (i >= 0) {
                                val size = extractor.readSampleData(codec.getInputBuffer(i)!!, 0)
                                if (size < 0) {
                                    codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                    inputDone = true
                                } else {
                                    codec.queueInputBuffer(i, 0, size, extractor.sampleTime, 0)
                                    extractor.advance()
                                }
                            }
                        }
                        val o = codec.dequeueOutputBuffer(info, CODEC_TIMEOUT_US)
                        if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) format = codec.outputFormat
                        if (o < 0) continue
                        val bytes = ByteArray(info.size)
                        codec.getOutputBuffer(o)!!.apply { position(info.offset) }.get(bytes)
                        out.write(bytes)
                        codec.releaseOutputBuffer(o, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }
                codec.stop()
            } finally {
                codec.release()
            }
            return format
        } finally {
            extractor.release()
        }
    }

    private suspend fun recognize(pcm: File, format: MediaFormat): TranscriptionResult {
        val recognizer = when {
            SpeechRecognizer.isOnDeviceRecognitionAvailable(context) -> SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            SpeechRecognizer.isRecognitionAvailable(context) -> SpeechRecognizer.createSpeechRecognizer(context)
            else -> return TranscriptionResult.Failure("no speech recognizer on this device")
        }
        val audio = ParcelFileDescriptor.open(pcm, ParcelFileDescriptor.MODE_READ_ONLY)
        try {
            return suspendCancellableCoroutine { cont ->
                val finish = { result: TranscriptionResult -> if (cont.isActive) cont.resume(result) }
                recognizer.setRecognitionListener(object : RecognitionListener {
                    override fun onResults(results: Bundle?) = finish(
                        TranscriptionResult.Success(
                            results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty(),
                        ),
                    )
                    override fun onError(error: Int) = finish(TranscriptionResult.Failure("speech recognizer error $error"))
                    override fun onReadyForSpeech(params: Bundle?) = Unit
                    override fun onBeginningOfSpeech() = Unit
                    override fun onRmsChanged(rmsdB: Float) = Unit
                    override fun onBufferReceived(buffer: ByteArray?) = Unit
                    override fun onEndOfSpeech() = Unit
                    override fun onPartialResults(partialResults: Bundle?) = Unit
                    override fun onEvent(eventType: Int, params: Bundle?) = Unit
                })
                recognizer.startListening(
                    Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, audio)
                        .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                        .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, format.intOr(MediaFormat.KEY_SAMPLE_RATE, 16_000))
                        .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, format.intOr(MediaFormat.KEY_CHANNEL_COUNT, 1)),
                )
            }
        } finally {
            recognizer.destroy()
            audio.close()
        }
    }

    private fun MediaFormat.intOr(key: String, default: Int) = if (containsKey(key)) getInteger(key) else default

    companion object {
        /** Engine name kept with each transcript. */
        const val ENGINE = "android-speech-recognizer"
        private const val CODEC_TIMEOUT_US = 10_000L
    }
}
