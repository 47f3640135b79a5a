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
