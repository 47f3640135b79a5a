/*
 * Pairs lists of added and removed strings; isEmpty is true only when both lists are empty.
 */
package com.evlarix.android.blurt

data class MembershipDiff(
    val added: List<String>,
    val removed: List<String>,
) {
    val isEmpty get() = added.isEmpty() && removed.isEmpty()
}
