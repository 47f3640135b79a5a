/*
 * Turns an incoming location request into a pending consent record, then turns the user's choice
 * on that record into a decision. onRequestReceived stores the requester and the request's msgId.
 * shareOnce and deny then read that record, and a null record gives Ignore. The stored msgId
 * becomes inResponseTo in ShareOnce, which links the answer back to its request.
 */
package com.evlarix.android.blurt

object LocationRequestFlows {

    data class PendingLocationConsent(
        val requesterUserid: String,
        val requesterHandle: String,
        val msgId: String,
        val requestedAtMs: Long,
    )

    sealed interface ConsentDecision {
        data class ShareOnce(val targetUserid: String, val inResponseTo: String) : ConsentDecision
        data class Deny(val targetUserid: String, val notify: Boolean) : ConsentDecision
        data object Ignore : ConsentDecision
    }

    fun onRequestReceived(
        request: LocationRequestMessage,
        requesterUserid: String,
        requesterHandle: String,
        receivedAtMs: Long,
    ): PendingLocationConsent =
        PendingLocationConsent(
            requesterUserid = requesterUserid,
            requesterHandle = requesterHandle,
            msgId = request.msgId,
            requestedAtMs = receivedAtMs,
        )

    fun shareOnce(pending: PendingLocationConsent?): ConsentDecision =
        if (pending == null) {
            ConsentDecision.Ignore
        } else {
            ConsentDecision.ShareOnce(
                targetUserid = pending.requesterUserid,
                inResponseTo = pending.msgId,
            )
        }

    /**
     * Unlike ShareOnce, Deny carries no msgId: it holds only the target and the notify flag, which
     * defaults to false.
     */
    fun deny(
        pending: PendingLocationConsent?,
        notify: Boolean = false,
    ): ConsentDecision =
        if (pending == null) {
            ConsentDecision.Ignore
        } else {
            ConsentDecision.Deny(
                targetUserid = pending.requesterUserid,
                notify = notify,
            )
        }
}
