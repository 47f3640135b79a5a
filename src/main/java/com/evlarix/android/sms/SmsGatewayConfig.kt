package com.evlarix.android.sms

/**
 * Configuration the SMS send path needs. A value object only — no behaviour.
 *
 * @param host the gateway host.
 * @param port the gateway port.
 * @param bearerToken bearer token for the gateway; may be blank.
 * @param relayUserid relay user id.
 * @param relayBindingId relay binding id.
 */
data class SmsGatewayConfig(
    val host: String = SMS_GATEWAY_DEFAULT_HOST,
    val port: Int = SMS_GATEWAY_DEFAULT_PORT,
    val bearerToken: String = "",
    val relayUserid: String = "",
    val relayBindingId: String = "",
)
