/*
 * Bundles a userid, handle and key pair strings; dob defaults to null.
 */
package com.evlarix.android.net

data class RegisteredUser(
    val userid: String,
    val handle: String,
    val publicKey: String,
    val privateKey: String,
    val dob: String? = null,
)
