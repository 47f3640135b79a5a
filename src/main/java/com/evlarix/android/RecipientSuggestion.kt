package com.evlarix.android

/**
 * Pure decision for `suggest_recipient` — no I/O, no UI.
 *
 * @param suggestRecipient the incoming message's `suggest_recipient` flag.
 * @param senderUserid the incoming sender (`from_userid`).
 * @param selfUserid the local member's own userid, or `null` if not known.
 * @param selectedRecipientIds the current explicit-tag selection (empty = none).
 */
fun decideRecipientSuggestion(
    suggestRecipient: Boolean,
    senderUserid: String,
    selfUserid: String?,
    selectedRecipientIds: Set<String>,
): RecipientSuggestionOutcome {
    if (!suggestRecipient) return RecipientSuggestionOutcome.NONE
    // Runs before the empty check so our own message never auto-selects ourselves; a null
    // selfUserid never matches, so the decision continues.
    if (selfUserid == senderUserid) return RecipientSuggestionOutcome.NONE
    if (selectedRecipientIds.isEmpty()) return RecipientSuggestionOutcome.AUTO_SELECT
    // The sender is already tagged, so there is nothing to add.
    if (selectedRecipientIds.contains(senderUserid)) return RecipientSuggestionOutcome.NONE
    return RecipientSuggestionOutcome.OPEN_PICKER
}
