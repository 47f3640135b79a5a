package com.evlarix.android

import com.evlarix.android.audio.BtPttController
import kotlinx.coroutines.flow.FlowCollector

/**
 * Arms [activity]'s Bluetooth push-to-talk session in the given mode while the relay is connected
 * and a push-to-talk mode is active; disarms it otherwise, so the headset's media keys go back to
 * other apps.
 */
class BtPttArming(private val activity: MainActivity) : FlowCollector<Pair<Boolean, BtPttController.Mode?>> {
    override suspend fun emit(value: Pair<Boolean, BtPttController.Mode?>) {
        val (connected, mode) = value
        val session = activity.btPttSession
        if (connected && mode != null) {
            session.setMode(mode)
            session.enable()
        } else {
            session.disable()
        }
    }
}
