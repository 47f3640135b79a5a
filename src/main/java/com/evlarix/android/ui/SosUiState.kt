package com.evlarix.android.ui

/** Default swallow window, in ms, for [isConfirmTapAccepted]. */
const val CONFIRM_TAP_GUARD_MS: Long = 400L

/**
 * Resolve which single surface the SOS trigger control shows for the
 * given SOS-active flag and the pure [SosTriggerState].
 *
 * Precedence (highest first):
 *
 *  1. [SosTriggerSurface.ACTIVE_BANNER] — an active SOS, regardless of
 *     the expanded flag.
 *  2. [SosTriggerSurface.EXPANDED_BUTTON] — the trigger is expanded and
 *     SOS is not active.
 *  3. [SosTriggerSurface.COMPACT_PILL] — otherwise.
 */
fun resolveSosTriggerSurface(
    sosActive: Boolean,
    trigger: SosTriggerState,
): SosTriggerSurface = when {
    // The active check must come first so a leftover expanded flag never shows the button during
    // an active SOS.
    sosActive -> SosTriggerSurface.ACTIVE_BANNER
    trigger.expanded -> SosTriggerSurface.EXPANDED_BUTTON
    else -> SosTriggerSurface.COMPACT_PILL
}

/**
 * Resolve which single surface the SOS active control shows: the
 * turn-off confirm while [SosActiveState.confirmingOff] is set, the
 * active pill otherwise.
 */
fun resolveSosActiveSurface(active: SosActiveState): SosActiveSurface =
    if (active.confirmingOff) SosActiveSurface.TURN_OFF_CONFIRM
    else SosActiveSurface.ACTIVE_PILL

/**
 * The status line shown when SOS mode turns on ([circleName] is the
 * resolved circle's name, or null).
 */
fun sosModeOnMessage(circleName: String?): String =
    if (circleName != null) "SOS mode on — alerting “$circleName”."
    else "SOS mode on — your safety circle has been alerted."

/**
 * The confirm-button placement rule for the SOS trigger flow. Decides
 * whether the confirm surface opens BELOW the control or ABOVE it.
 *
 * Geometry is in dp. The control's top edge sits [anchorTopDp] from the
 * top of a [availableHeightDp]-tall host; the confirm surface is
 * [confirmHeightDp] tall and keeps at least [minGapDp] clear of the
 * control.
 *
 * The rule prefers BELOW and flips to ABOVE only when there is not
 * enough room under the control for the surface plus the gap.
 *
 * @param anchorTopDp top edge of the control, dp from the host top.
 * @param anchorHeightDp the control's rendered height, dp.
 * @param confirmHeightDp the confirm surface's rendered height, dp.
 * @param availableHeightDp the host's full height, dp.
 * @param minGapDp the smallest clear gap between control and surface;
 *   negative values are treated as 0.
 */
fun sosConfirmButtonPlacement(
    anchorTopDp: Int,
    anchorHeightDp: Int,
    confirmHeightDp: Int,
    availableHeightDp: Int,
    minGapDp: Int = 72,
): ConfirmButtonPlacement {
    // A negative gap is clamped here, so it can never shrink the room check or pull the offset the
    // wrong way.
    val gap = if (minGapDp < 0) 0 else minGapDp
    val anchorBottom = anchorTopDp + anchorHeightDp
    // Open downward whenever the surface plus its gap fits entirely
    // under the control.
    val roomBelow = availableHeightDp - anchorBottom
    // Example: anchorTop 500, anchorHeight 48, confirm 56, available 800, gap 72 gives
    // anchorBottom 548 and roomBelow 252, which is at least 128, so BELOW.
    return if (roomBelow >= gap + confirmHeightDp) {
        // The third argument is the offset from the control's top. In the example above it is 72 +
        // 48 = 120. With anchorTop 700, roomBelow is 52, so the result is ABOVE with offset -128.
        ConfirmButtonPlacement(
            ConfirmAnchorSide.BELOW,
            gap,
            gap + anchorHeightDp,
        )
    } else {
        // Open ABOVE: the offset is negative, the gap plus the surface's
        // own height up from the control.
        ConfirmButtonPlacement(
            ConfirmAnchorSide.ABOVE,
            gap,
            -(gap + confirmHeightDp),
        )
    }
}

/**
 * Whether a confirm-dialog tap should be accepted, given when the
 * dialog first appeared. Taps within [guardMs] of the dialog appearing
 * are swallowed.
 *
 * @param shownAtMs when the dialog first appeared.
 * @param nowMs the time of the tap being evaluated.
 * @param guardMs the swallow window after the dialog first appears.
 *
 * @return true when the guard window has elapsed.
 */
fun isConfirmTapAccepted(
    shownAtMs: Long,
    nowMs: Long,
    guardMs: Long = CONFIRM_TAP_GUARD_MS,
): Boolean = nowMs - shownAtMs >= guardMs

/**
 * One-line status for the collapsed safety-circle section.
 *
 * @param circleName the safety circle's name, or null when there is no
 *   circle.
 * @param otherMembers circle members, other than the user, who would be
 *   alerted.
 *
 * @return the one-line collapsed-section status.
 */
fun sosSectionSummary(circleName: String?, otherMembers: Int): String = when {
    // A null circle wins over any member count.
    circleName == null -> "Not set up — tap to add your circle"
    // Zero and negative counts both read as "just you".
    otherMembers <= 0 -> "$circleName · just you so far"
    otherMembers == 1 -> "$circleName · 1 person will be alerted"
    else -> "$circleName · $otherMembers people will be alerted"
}

/**
 * One-line status for the collapsed Groups section: "N groups · circle:
 * <name>", or the create-a-group invite when there are none.
 *
 * @param groupCount number of groups; negative values are treated as 0.
 * @param safetyCircleName the safety circle's name, or null when no
 *   circle is resolved (then the summary omits the circle).
 *
 * @return the one-line collapsed-section status.
 */
fun groupsSectionSummary(groupCount: Int, safetyCircleName: String?): String {
    // Clamping first means negative counts take the "No groups yet" branch below.
    val n = if (groupCount < 0) 0 else groupCount
    // Only exactly one group is singular. Zero never reaches the plural text.
    val plural = if (n == 1) "group" else "groups"
    return when {
        // Zero groups is checked before the circle name, so the circle is omitted when there are
        // no groups.
        n == 0 -> "No groups yet — tap to create one"
        safetyCircleName != null -> "$n $plural · circle: $safetyCircleName"
        else -> "$n $plural"
    }
}
