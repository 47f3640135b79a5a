/*
 * Result of a gateway health probe: Ready, or Unavailable with an error code and optional failure
 * detail.
 */
package com.evlarix.android.sms

sealed interface SmsGatewayHealthResult {
    object Ready : SmsGatewayHealthResult

    data class Unavailable(
        val errorCode: String = "service_unavailable",
        val failure: SmsGatewayHealthFailure? = null,
    ) : SmsGatewayHealthResult
}
