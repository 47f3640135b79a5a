/*
 * Immutable popup content for an options response; previousSelected defaults to null when omitted.
 */
package com.evlarix.android

data class OptionsResponsePopupData(
  val promptText: String,
  val selected: String,
  val senderHandle: String,
  val previousSelected: String? = null,
)
