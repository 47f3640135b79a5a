package com.evlarix.android

import com.evlarix.android.blurt.KIND_OPTIONS_RESPONSE
import com.evlarix.android.blurt.OptionsResponseMessage
import com.evlarix.android.blurt.decodeOptionsResponse
import com.evlarix.android.blurt.sniffKindFromPlaintext

/** The options response [item] carries, or null when it is no options response. */
fun optionsResponseOf(item: InboxItem): OptionsResponseMessage? =
    item.rawBody?.takeIf { sniffKindFromPlaintext(it) == KIND_OPTIONS_RESPONSE }
        ?.let { runCatching { decodeOptionsResponse(it) }.getOrNull() }

/**
 * The answer [item]'s sender gave to prompt [msgId] before [item] in [inbox], when it differs from
 * [selected]; null for a first answer or an unchanged one.
 */
fun findPriorSelectedInInbox(inbox: List<InboxItem>, item: InboxItem, msgId: String, selected: String): String? =
    inbox.takeWhile { it.id != item.id }
        .lastOrNull { it.fromUserid == item.fromUserid && optionsResponseOf(it)?.msgId == msgId }
        ?.let { optionsResponseOf(it)?.selected }
        ?.takeIf { it != selected }
