/*
 * Outcome of posting a job, chosen by parseGatewayResponse from the HTTP status and the JSON body.
 */
package com.evlarix.android.sms

sealed interface SmsGatewayPostResult {
    data class Accepted(val state: String) : SmsGatewayPostResult
    data class Completed(val result: SmsSendResult) : SmsGatewayPostResult
    data class Rejected(
        val errorCode: String,
        val failure: SmsGatewayHealthFailure? = null,
    ) : SmsGatewayPostResult
    /**
     * Also returned for a 2xx reply whose body cannot be read, with the code gateway_bad_response.
     */
    data class Unreachable(
        val errorCode: String,
        val failure: SmsGatewayHealthFailure? = null,
    ) : SmsGatewayPostResult
}
