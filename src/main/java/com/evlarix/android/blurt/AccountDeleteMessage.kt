/*
 * Timestamped account-deletion notice; its other three fields default to null.
 */
package com.evlarix.android.blurt

data class AccountDeleteMessage(
    val ts: Long,
    val reason: String? = null,
    val replacementUserid: String? = null,
    val finalWords: String? = null
)
