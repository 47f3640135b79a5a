/*
 * RuntimeException subclass carrying only a message; callers need not declare it.
 */
package com.evlarix.android.crypto

class LegacyOutboxItemError(message: String) : RuntimeException(message)
