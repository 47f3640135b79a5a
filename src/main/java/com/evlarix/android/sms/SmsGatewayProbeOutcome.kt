/*
 * Probe result: either the reachable endpoint, or an error code with its diagnostic detail.
 */
package com.evlarix.android.sms

sealed interface SmsGatewayProbeOutcome {
    data class Ready(val host: String, val port: Int) : SmsGatewayProbeOutcome
    data class Failed(val errorCode: String, val detail: SmsFailureDetail) : SmsGatewayProbeOutcome
}
