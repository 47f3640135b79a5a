package com.evlarix.android

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import okhttp3.WebSocket
import org.json.JSONObject
import kotlin.coroutines.coroutineContext

/**
 * Send a heartbeat frame on [openWs] every `heartbeatMs` from the
 * client's ack config while the coroutine is active. The first ping
 * fires after one cadence window; send failures are ignored.
 */
internal suspend fun EvlarixViewModel.heartbeatLoop(openWs: WebSocket) {
    // Read once, so a later change to heartbeatMs only applies when the loop restarts.
    val cadenceMs = client.ackConfig.heartbeatMs
    while (coroutineContext.isActive) {
        delay(cadenceMs.toLong())
        val frame = JSONObject()
            .put("type", "heartbeat")
            .put("ts", System.currentTimeMillis())
        // A failed send must not end the loop; the next tick tries again.
        runCatching { openWs.send(frame.toString()) }
        if (!coroutineContext.isActive) return
    }
}
