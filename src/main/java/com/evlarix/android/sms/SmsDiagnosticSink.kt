package com.evlarix.android.sms

/**
 * Privacy boundary: only sanitized lines should be emitted through this
 * sink — callers must not write raw exception messages here. [SmsDiagnostics.failure]
 * records only the exception's class name (never [Throwable.message]) and
 * replaces any operationId that does not match the expected shape with "?".
 */
fun interface SmsDiagnosticSink {
    /**
     * Called synchronously from the failing request path, so a slow sink delays that request's
     * return.
     */
    fun note(line: String)
}
