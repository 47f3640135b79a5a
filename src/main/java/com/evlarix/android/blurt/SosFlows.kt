package com.evlarix.android.blurt

/**
 * SOS flows: a cancel-able countdown that gates the fan-out, and target-group
 * resolution that honors the safety circle / chosen group. Pure decision/state
 * logic; the screen only renders this and forwards its calls.
 *
 * INVARIANTS:
 *  - Nothing starts a SOS until the countdown is confirmed (affirmative re-confirm).
 *    The confirm path passes through [shouldSendOnConfirm], which requires a live
 *    countdown in state.
 *  - A SOS targets exactly one chosen group.
 */
object SosFlows {

    /** Default armed countdown before the fan-out actually fires. */
    const val DEFAULT_COUNTDOWN_SECONDS = 5

    /**
     * An armed SOS awaiting confirmation. [groupId] is the single chosen target.
     */
    data class SosCountdown(
        val groupId: String,
        val secondsRemaining: Int,
        val totalSeconds: Int,
    ) {
        /**
         * Zero means expired. tick never takes the count below zero.
         */
        val isExpired get() = secondsRemaining <= 0

        /** Fraction elapsed in [0,1] for a determinate countdown indicator. */
        val fractionElapsed: Float
            get() = if (totalSeconds <= 0) 1f else
                ((totalSeconds - secondsRemaining).toFloat() / totalSeconds).coerceIn(0f, 1f)
    }

    /** Arms a countdown for [groupId]. Clamps to at least one second. */
    fun beginCountdown(groupId: String, seconds: Int = DEFAULT_COUNTDOWN_SECONDS): SosCountdown {
        // Zero or negative input still arms a one-second countdown, which also keeps totalSeconds
        // positive for fractionElapsed.
        val total = if (seconds < 1) 1 else seconds
        // This starts at fractionElapsed 0. After three ticks of a 5-second countdown, 2 seconds
        // remain and the fraction is 0.6.
        return SosCountdown(groupId = groupId, secondsRemaining = total, totalSeconds = total)
    }

    /** One-second decrement; clamps at zero (expired). */
    fun tick(countdown: SosCountdown): SosCountdown =
        countdown.copy(secondsRemaining = (countdown.secondsRemaining - 1).coerceAtLeast(0))

    /** Cancel before expiry — no SOS is sent. Caller clears its [SosCountdown] state to null. */
    fun cancel(): SosCountdown? = null

    /**
     * The single confirm gate. Returns the group to SOS iff the affirmative
     * re-confirmation ([affirmed]) was given AND a countdown is in [armed].
     * null  → do NOT send (cancelled or no armed countdown).
     * group → fire exactly one fan-out to this group.
     */
    fun shouldSendOnConfirm(armed: SosCountdown?, affirmed: Boolean): String? =
        if (affirmed && armed != null) armed.groupId else null

    /** A pickable group for a SOS target. */
    data class GroupChoice(val groupId: String, val groupName: String)

    /** How the SOS target group is resolved. */
    sealed interface CircleResolution {
        /** A target is known — send the countdown for [groupId]. */
        data class Ready(val groupId: String, val groupName: String) : CircleResolution

        /** No usable preferred group and no circle — caller shows a picker. */
        data class NeedsSelection(val candidates: List<GroupChoice>) : CircleResolution

        /** No groups at all — SOS cannot be targeted. */
        data object NoCircle : CircleResolution
    }

    /**
     * Picks the SOS target group. Pure.
     *
     * An explicit [preferGroupId] that matches a group wins; otherwise the safety
     * circle wins when present; otherwise every group is offered for selection.
     * An unknown id falls through to the normal rule.
     */
    fun resolveCircle(groups: List<ContactGroup>, preferGroupId: String? = null): CircleResolution {
        // An empty list yields NoCircle even when a preferred id is given.
        if (groups.isEmpty()) return CircleResolution.NoCircle
        preferGroupId?.let { want ->
            groups.firstOrNull { it.groupId == want }?.let {
                return CircleResolution.Ready(it.groupId, it.name)
            }
        }
        // When several groups are flagged, the first flagged one in list order is used.
        groups.firstOrNull { it.isSafetyCircle }?.let {
            return CircleResolution.Ready(it.groupId, it.name)
        }
        // This is reached only when no preference matched and no group is flagged. Candidates keep
        // the input order.
        return CircleResolution.NeedsSelection(groups.map { GroupChoice(it.groupId, it.name) })
    }
}
