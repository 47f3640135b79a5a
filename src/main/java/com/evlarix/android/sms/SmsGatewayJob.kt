/*
 * One SMS job to post to the gateway; a non-null v2 switches the request body to the sms-submit
 * envelope.
 */
package com.evlarix.android.sms

data class SmsGatewayJob(
    val jobId: String,
    val sequenceNumber: Long,
    val destination: String,
    val message: String,
    val expiresAtIso: String,
    val v2: SmsV2Submit? = null,
    val grantedBudgetMs: Long? = null,
)
