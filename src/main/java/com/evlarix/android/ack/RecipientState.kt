/*
 * Carries a recipient's status string and its optional queue size and limit.
 */
package com.evlarix.android.ack

data class RecipientState(
    val status: String,
    val queueSize: Int? = null,
    val queueMax: Int? = null,
)
