package com.evlarix.android.audio

import android.content.Context
import android.content.Intent
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent

/**
 * Android-side wiring of [BtPttController]: owns a [MediaSession] that captures
 * Bluetooth-HID / headset media-button presses.
 *
 * The BT PTT button arrives, with the session active, as a media-button key
 * event (typically KEYCODE_HEADSETHOOK or KEYCODE_MEDIA_PLAY_PAUSE). The
 * [MediaSession.Callback.onMediaButtonEvent] handler funnels those through
 * [BtPttController] and fires [onStart]/[onStop] for transmit.
 */
class BtPttSession(
    private val context: Context,
    mode: BtPttController.Mode = BtPttController.DEFAULT_MODE,
    private val onStart: () -> Unit,
    private val onStop: () -> Unit,
) {
    private var session: MediaSession? = null
    private val controller = BtPttController(mode)
    /**
     * Used only in log messages; the controller's own mode drives behaviour.
     */
    private var mode: BtPttController.Mode = mode

    private val callback = object : MediaSession.Callback() {
        override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
            val key = extractKeyEvent(mediaButtonIntent)
            if (key != null && isPttKey(key.keyCode)) {
                when (key.action) {
                    // Only the first DOWN of a hold is dispatched; auto-repeat events (repeatCount
                    // > 0) are dropped.
                    KeyEvent.ACTION_DOWN -> if (key.repeatCount == 0) dispatch(BtPttController.ButtonEvent.DOWN)
                    KeyEvent.ACTION_UP -> dispatch(BtPttController.ButtonEvent.UP)
                }
                // PTT keys are consumed here, so the base callback never turns them into
                // play/pause callbacks.
                return true
            }
            return super.onMediaButtonEvent(mediaButtonIntent)
        }
    }

    /**
     * The typed getParcelableExtra overload exists from API 33; earlier releases use the
     * deprecated untyped one.
     */
    @Suppress("DEPRECATION")
    private fun extractKeyEvent(intent: Intent): KeyEvent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
        } else {
            intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)
        }

    private fun dispatch(event: BtPttController.ButtonEvent) {
        when (controller.onButtonEvent(event)) {
            BtPttController.PttAction.StartTransmit -> {
                Log.i(TAG, "BT PTT button -> startTransmit (mode=$mode)")
                onStart()
            }
            BtPttController.PttAction.StopTransmit -> {
                Log.i(TAG, "BT PTT button -> stopTransmit (mode=$mode)")
                onStop()
            }
            BtPttController.PttAction.None -> Unit
        }
    }

    /**
     * Acquire the MediaSession and mark it active so Android routes the BT
     * headset's media-button events to [callback].
     */
    fun enable() {
        // Created once and reused across enable/disable cycles until release().
        val s = session ?: run {
            MediaSession(context, "EvlarixBtPtt").also {
                session = it
                it.setCallback(callback)
                // Advertising play/pause actions and a PLAYING state lets the system route headset
                // media buttons to this session.
                it.setPlaybackState(
                    PlaybackState.Builder()
                        .setActions(PlaybackState.ACTION_PLAY_PAUSE or
                            PlaybackState.ACTION_PLAY or
                            PlaybackState.ACTION_PAUSE or
                            PlaybackState.ACTION_STOP)
                        .setState(PlaybackState.STATE_PLAYING, 0L, 1.0f, SystemClock.elapsedRealtime())
                        .build(),
                )
            }
        }
        // Starting clean keeps a stale transmitting flag from an earlier enable from swallowing
        // the first press.
        controller.reset()
        s.isActive = true
        Log.i(TAG, "BT PTT session enabled (mode=$mode)")
    }

    /**
     * Stop receiving media-button events. The session object is not
     * released — a follow-up [enable] can re-arm it.
     */
    fun disable() {
        // Resets without calling onStop; a transmission in progress has to be stopped by the
        // caller.
        controller.reset()
        session?.isActive = false
        Log.i(TAG, "BT PTT session disabled")
    }

    /** Switch between momentary and toggle modes at runtime. */
    fun setMode(newMode: BtPttController.Mode) {
        mode = newMode
        controller.mode = newMode
        // Switching modes drops any in-progress transmit state without firing onStop.
        controller.reset()
    }

    /** Release the underlying MediaSession — call once on teardown. */
    fun release() {
        // Deactivated before release; session is nulled so a later enable() builds a new one.
        session?.let {
            it.isActive = false
            it.release()
        }
        session = null
    }

    companion object {
        private const val TAG = "Evlarix"

        /**
         * Key codes treated as the BT PTT button. HEADSETHOOK is the most
         * common code; the others cover variants that report media keys.
         */
        fun isPttKey(keyCode: Int): Boolean = when (keyCode) {
            // Every key in this list is taken as PTT while the session is active, so the headset's
            // ordinary media keys also key transmit.
            KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            KeyEvent.KEYCODE_MEDIA_STOP -> true
            else -> false
        }
    }
}
