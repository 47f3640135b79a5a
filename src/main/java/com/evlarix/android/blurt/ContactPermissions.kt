package com.evlarix.android.blurt

/**
 * Per-contact permissions. Both flags default to true.
 */
data class ContactPermissions(
    val canSeeLocation: Boolean = true,
    val canReceiveSos: Boolean = true
)
