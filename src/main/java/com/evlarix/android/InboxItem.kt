package com.evlarix.android

import java.io.File

/**
 * Stored per identity by InboxRepository. An item can be forwarded if it still has either the file
 * or the raw bytes, so either one alone is enough.
 */
data class InboxItem(
    val id: String,
    val fromUserid: String,
    val fromHandle: String,
    val receivedAt: Long,
    val file: File? = null,
    val location: LocationData? = null,
    val pingReceived: Boolean = false,
    val pingResponded: Boolean = false,
    val textBody: String? = null,
    val consumed: Boolean = false,
    /**
     * Payload crudo recibido. Se guarda para poder reenviar el mensaje
     * tal cual llegó.
     */
    val rawBody: ByteArray? = null,
    /**
     * `true` si el payload pasó la verificación del emisor. `false` (default)
     * significa que no se pudo verificar.
     */
    val verifiedHV: Boolean = false,
    /** `true` si el ítem es un mensaje de audio SOS. */
    val isSosAudio: Boolean = false,
    /** Grupo SOS del que llegó el audio. Null en ítems que no son SOS-audio. */
    val sosAudioGroupId: String? = null,
) {
    /** True si el ítem tiene payload para reenviar (archivo o body crudo). */
    val isForwardable: Boolean get() = file != null || rawBody != null
}
