package com.evlarix.android

import com.evlarix.android.audio.IncomingBlurtBehavior
import com.evlarix.android.audio.NotificationSoundChoice

/**
 * A single per-user notification override. Either field can be `null`
 * (override unspecified for that dimension).
 */
data class PerUserNotificationOverride(
  val behavior: IncomingBlurtBehavior? = null,
  val sound: NotificationSoundChoice? = null,
) {
  /**
   * True only when neither dimension is set; one set field makes it non-empty.
   */
  fun isEmpty(): Boolean = behavior == null && sound == null
}
