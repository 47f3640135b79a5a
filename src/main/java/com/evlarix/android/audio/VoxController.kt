package com.evlarix.android.audio

import kotlin.math.log10
import kotlin.ranges.coerceIn

/**
 * Pure VOX state machine. Feed per-sample peak amplitude; once the
 * signal reaches the threshold the caller should start transmitting,
 * and stop once the signal has stayed below threshold for
 * [hangoverMs] (the word-tail window). Kept free of Android; the
 * platform only supplies the microphone level.
 */
class VoxController(
    private val thresholdDbfs: Double = DEFAULT_THRESHOLD_DBFS,
    private val hangoverMs: Long = DEFAULT_HANGOVER_MS,
) {
    enum class VoxState { IDLE, SPEAKING }

    var state: VoxState = VoxState.IDLE
        private set

    private var lastVoiceAtMs = 0L

    /** Action to take after [onSample]. */
    enum class VoxAction { StartTransmit, StopTransmit, None }

    /** Feed a mic peak amplitude (0..32767) taken at [nowMs]. */
    fun onSample(peakAmplitude: Int, nowMs: Long): VoxAction {
        val db = amplitudeToDbfs(peakAmplitude)
        // The threshold is inclusive, so a peak exactly at thresholdDbfs counts as voice.
        val loud = db >= thresholdDbfs
        return when (state) {
            VoxState.IDLE -> {
                if (loud) {
                    state = VoxState.SPEAKING
                    // The hangover clock starts at the first loud sample, so a single loud sample
                    // still keeps transmit open for the full hangover.
                    lastVoiceAtMs = nowMs
                    VoxAction.StartTransmit
                } else {
                    VoxAction.None
                }
            }
            // The hangover is measured from the last loud sample, not from when speech began. With
            // the default 1200 ms and the last voice at 10000 ms, StopTransmit comes on the first
            // quiet sample at or after 11200 ms.
            VoxState.SPEAKING -> {
                if (loud) {
                    lastVoiceAtMs = nowMs
                    VoxAction.None
                } else if (nowMs - lastVoiceAtMs >= hangoverMs) {
                    state = VoxState.IDLE
                    VoxAction.StopTransmit
                } else {
                    VoxAction.None
                }
            }
        }
    }

    /** Forget any open transmit. */
    fun reset() {
        state = VoxState.IDLE
        lastVoiceAtMs = 0L
    }

    companion object {
        const val MIN_THRESHOLD_DBFS = -60.0
        const val MAX_THRESHOLD_DBFS = -10.0
        const val DEFAULT_THRESHOLD_DBFS = -34.0

        const val MIN_HANGOVER_MS = 200L
        const val MAX_HANGOVER_MS = 5000L
        const val DEFAULT_HANGOVER_MS = 1200L

        /** 16-bit PCM full scale, the reference for dBFS. */
        const val FULL_SCALE = 32767.0

        /** 0 dBFS at full scale, more negative as the level falls. */
        fun amplitudeToDbfs(peakAmplitude: Int): Double {
            // Zero or negative amplitude would make log10 return -infinity or NaN. -96 is below
            // MIN_THRESHOLD_DBFS, so silence never counts as loud.
            if (peakAmplitude <= 0) return -96.0
            // For example, 32767 gives 0 dBFS, and 3277 gives about -20 dBFS.
            return 20.0 * log10(peakAmplitude / FULL_SCALE)
        }

        /**
         * Keeps a user-supplied threshold within -60..-10 dBFS.
         */
        fun clampThresholdDbfs(v: Double): Double =
            v.coerceIn(MIN_THRESHOLD_DBFS, MAX_THRESHOLD_DBFS)

        fun clampHangoverMs(v: Long): Long = v.coerceIn(MIN_HANGOVER_MS, MAX_HANGOVER_MS)
    }
}
