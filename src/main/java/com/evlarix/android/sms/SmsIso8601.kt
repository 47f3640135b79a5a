package com.evlarix.android.sms

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/** ISO-8601 UTC with milliseconds, e.g. `2026-01-02T03:04:05.006Z`. */
private val ISO8601_UTC_MILLIS: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

/** Formats [epochMs] as ISO-8601 UTC with milliseconds. */
internal fun formatIso8601(epochMs: Long): String =
    ISO8601_UTC_MILLIS.format(Instant.ofEpochMilli(epochMs))

/** Epoch ms of an ISO-8601 date-time with a `Z` or numeric offset; null when absent or unparseable. */
internal fun parseIso8601(text: String?): Long? {
    if (text.isNullOrBlank()) return null
    return try {
        OffsetDateTime.parse(text).toInstant().toEpochMilli()
    } catch (e: DateTimeParseException) {
        null
    }
}
