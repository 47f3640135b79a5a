/*
 * Holds a sharing flag, a policy string and a list of recipient strings.
 */
package com.evlarix.android.net

data class TeamLocationRecipients(
    val sharing: Boolean,
    val policy: String,
    val recipients: List<String>,
)
