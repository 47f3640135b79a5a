package com.evlarix.android.sms

import org.json.JSONException

interface SmsGatewayPoster {
    /** סונדת זמינות; ברירת המחדל מחזירה Ready. */
    fun health(config: SmsGatewayConfig): SmsGatewayHealthResult = SmsGatewayHealthResult.Ready
    /**
     * post may throw JSONException, so callers must handle it besides returned results.
     */
    @Throws(JSONException::class)
    fun post(config: SmsGatewayConfig, job: SmsGatewayJob): SmsGatewayPostResult
}
