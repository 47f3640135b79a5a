package com.evlarix.android

import com.evlarix.android.sms.SmsGatewayProbeOutcome

/** Fold a [SmsGatewayProbeOutcome] back into the SMS gateway banner and detail state. */
private suspend fun EvlarixViewModel.applyProbeOutcome(outcome: SmsGatewayProbeOutcome) {
    // Both branches clear smsGatewayProbing, so probing ends on either outcome. Only Failed fills
    // the detail lines, and Ready empties any left from an earlier failure.
    _state.value = when (outcome) {
        is SmsGatewayProbeOutcome.Ready -> _state.value.copy(
            smsGatewayBanner = "The Gateway app answered on ${outcome.host}:${outcome.port}. Texts sent to this phone will be forwarded.",
            smsGatewayAvailable = true,
            smsGatewayProbing = false,
            smsGatewayProbeDetail = emptyList()
        )
        is SmsGatewayProbeOutcome.Failed -> _state.value.copy(
            smsGatewayBanner = "${outcome.detail.hint} (${outcome.errorCode})",
            smsGatewayAvailable = false,
            smsGatewayProbing = false,
            smsGatewayProbeDetail = outcome.detail.toDetailLines()
        )
    }
}
