/*
 * Holds a userid together with a handle that may be null.
 */
package com.evlarix.android.net

data class ParentalLinkEntry(val userid: String, val handle: String?)
