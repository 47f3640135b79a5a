/*
 * Immutable snapshot of one group's SOS alert, with optional text and location.
 */
package com.evlarix.android.blurt

data class SosAlertMessage(
    val ts: Long,
    val groupId: String,
    val active: Boolean,
    val message: String? = null,
    val location: SosLocation? = null,
)
