/*
 * Immutable record pairing a message id and its selected value with a timestamp.
 */
package com.evlarix.android.blurt

data class OptionsResponseMessage(val ts: Long, val msgId: String, val selected: String)
