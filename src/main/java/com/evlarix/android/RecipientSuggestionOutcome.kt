package com.evlarix.android

/** Outcome of the `suggest_recipient` decision. */
enum class RecipientSuggestionOutcome {
    /** Leave the existing selection untouched (incoming lacks flag, it's our own message, or the sender is already selected). */
    NONE,

    /** Selection is empty: add the sender. */
    AUTO_SELECT,

    /** Another selection exists and doesn't include the sender: ask the user to add them. */
    OPEN_PICKER,
}
