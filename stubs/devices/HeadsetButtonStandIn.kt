// Stand-in for a Bluetooth headset's button under Robolectric, which routes no media-button events
// to a MediaSession. Tests register it with @Config(shadows = [HeadsetButtonStandIn::class]). It
// keeps each session's callback and active flag; [buttonDown] and [buttonUp] hand a
// KEYCODE_HEADSETHOOK key event to the callbacks of the active sessions, as the system does when the
// headset's button is pressed and let go. It is not a headset.
package com.evlarix.stubs.devices

import android.content.Intent
import android.media.session.MediaSession
import android.os.Handler
import android.view.KeyEvent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowMediaSession

@Implements(MediaSession::class)
class HeadsetButtonStandIn : ShadowMediaSession() {
    private var callback: MediaSession.Callback? = null
    private var active = false

    @Implementation
    protected fun setCallback(callback: MediaSession.Callback?, handler: Handler?) {
        this.callback = callback
        synchronized(sessions) { sessions += this }
    }

    @Implementation
    protected fun setActive(active: Boolean) {
        this.active = active
    }

    @Implementation
    protected fun isActive(): Boolean = active

    @Implementation
    protected fun release() {
        active = false
        synchronized(sessions) { sessions -= this }
    }

    companion object {
        private val sessions = mutableListOf<HeadsetButtonStandIn>()

        /** True while some session listens for the button. */
        val armed: Boolean get() = synchronized(sessions) { sessions.any { it.active } }

        fun buttonDown() = send(KeyEvent.ACTION_DOWN)

        fun buttonUp() = send(KeyEvent.ACTION_UP)

        private fun send(action: Int) {
            val key = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK))
            synchronized(sessions) { sessions.filter { it.active } }.forEach { it.callback?.onMediaButtonEvent(key) }
        }

        @JvmStatic
        @Resetter
        fun resetSessions() = synchronized(sessions) { sessions.clear() }
    }
}
