package com.evlarix.android

import com.evlarix.android.sms.SmsGatewayProbeOutcome

/** Fold a [SmsGatewayProbeOutcome] back into the SMS gateway banner and detail state. */
internal suspend fun EvlarixViewModel.applyProbeOutcome(outcome: SmsGatewayProbeOutcome) {
    // Both branches clear smsGatewayTestRunning, so probing ends on either outcome. Only Failed fills
    // the detail lines, and Ready empties any left from an earlier failure.
    _state.value = when (outcome) {
        is SmsGatewayProbeOutcome.Ready -> _state.value.copy(
            smsGatewayTestSummary = "The Gateway app answered on ${outcome.host}:${outcome.port}. Texts sent to this phone will be forwarded.",
            smsGatewayTestOk = true,
            smsGatewayTestRunning = false,
            smsGatewayTestDetail = emptyList()
        )
        is SmsGatewayProbeOutcome.Failed -> _state.value.copy(
            smsGatewayTestSummary = "${outcome.detail.hint} (${outcome.errorCode})",
            smsGatewayTestOk = false,
            smsGatewayTestRunning = false,
            smsGatewayTestDetail = outcome.detail.toDetailLines()
        )
    }
}
