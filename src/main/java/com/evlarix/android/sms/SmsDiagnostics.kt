package com.evlarix.android.sms

/**
 * Process-lifetime seam for SMS gateway diagnostics; the sink can be
 * replaced at runtime. The default sink is a no-op.
 */
object SmsDiagnostics {
    @Volatile var sink: SmsDiagnosticSink = SmsDiagnosticSink {}
    fun note(line: String) = sink.note(line)
    fun failure(where: String, error: Throwable, operationId: String? = null) {
        // A null id drops the segment entirely. Otherwise a line reads e.g. "gateway post op=?
        // cause=SocketTimeoutException".
        val op = operationId?.let { "op=${sanitizeOperationId(it)} " } ?: ""
        sink.note("$where $op" + "cause=${error::class.java.simpleName}")
    }
}

/**
 * Null gives "-", and an id that does not match V2_OPERATION_ID gives "?".
 */
fun sanitizeOperationId(value: String?): String =
    when {
        value == null -> "-"
        V2_OPERATION_ID.matches(value) -> value
        else -> "?"
    }

/**
 * Whitelist sanitizer for a single fact token placed into a sync-log
 * line: keeps only lowercase letters, digits, '_' and '-', truncated to
 * [maxLength]; an empty result becomes "?".
 */
fun sanitizeDiagnosticToken(value: String, maxLength: Int = 30): String {
    // Lowercasing first keeps uppercase ASCII letters; non-ASCII characters are dropped. For
    // example "Wi-Fi Lost!" becomes "wi-filost".
    val sanitized = value.lowercase().filter { char ->
        (char in 'a'..'z') || (char in '0'..'9') || char == '_' || char == '-'
    }.take(maxLength)
    return sanitized.ifEmpty { "?" }
}
