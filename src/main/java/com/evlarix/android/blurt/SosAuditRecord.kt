package com.evlarix.android.blurt

/** One audit-log entry for an SOS event. */
data class SosAuditRecord(
    val event: String,
    val tsMs: Long,
    val groupId: String,
    val groupName: String,
    val whatSent: String,
    val recipientUserids: List<String>,
    val locationIncluded: Boolean,
)
