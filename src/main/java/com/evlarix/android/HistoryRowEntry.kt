package com.evlarix.android

/**
 * Unified row model for the History log, merging inbox items ([InboxItem]) and the
 * options-prompt entries ([SentPrompt] / [InlinePrompt]). Carries the raw timestamp so call
 * sites can compute separator bucketing; the view layer formats strings.
 */
sealed class HistoryRowEntry {
    /** Stable list key. */
    abstract val key: String
    /** Epoch-millis used for chronological ordering + separator bucketing. */
    abstract val tsMs: Long

    data class Inbox(val item: InboxItem) : HistoryRowEntry() {
        /**
         * Each subtype has its own key prefix, so keys stay unique across the merged list even
         * when an inbox id equals a prompt msgId.
         */
        override val key: String get() = "inbox:${item.id}"
        override val tsMs: Long get() = item.receivedAt
    }
    data class SentPrompt(val row: SentOptionsPromptRow) : HistoryRowEntry() {
        override val key: String get() = "sentopt:${row.msgId}"
        override val tsMs: Long get() = row.tsMs
    }
    data class InlinePrompt(val msgId: String, val row: InlineOptionsPromptRow) : HistoryRowEntry() {
        /**
         * The key comes from the passed msgId, so callers must pass the same id each time to keep
         * the key stable.
         */
        override val key: String get() = "optprompt:$msgId"
        override val tsMs: Long get() = row.message.ts
    }
}
