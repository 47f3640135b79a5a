/*
 * Immutable value pairing a URI string with its MIME type, display name and size in bytes;
 * equality compares all four.
 */
package com.evlarix.android

data class StagedShare(
    val uri: String,
    val mime: String,
    val displayName: String,
    val sizeBytes: Long
)
