/*
 * Describes why a gateway health probe or job post failed; only the cause code is required.
 */
package com.evlarix.android.sms

data class SmsGatewayHealthFailure(
    val cause: String,
    val target: String? = null,
    val httpStatus: Int? = null,
    val exceptionClass: String? = null,
    val exceptionMessage: String? = null,
)
