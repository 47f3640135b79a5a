package com.evlarix.android

/**
 * Alerta SOS entrante recibida de otro usuario.
 */
data class IncomingSosAlert(
    val fromUserid: String,
    val fromHandle: String,
    val groupId: String,
    val message: String?,
    val location: LocationData?,
    val receivedAtMs: Long,
)
