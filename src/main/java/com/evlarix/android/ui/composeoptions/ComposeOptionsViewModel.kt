package com.evlarix.android.ui.composeoptions

import androidx.lifecycle.ViewModel

/**
 * Backs the compose-options pane: the question text, the answer-option
 * list, the urgent flag, and the notify-on-change flag.
 *
 * Route every change through the mutators. Check [validate] — null
 * means submittable — and call [submit] to get the shaped [Submission].
 *
 * Initial options default to two empty slots.
 *
 * State is exposed as plain properties; the VM is not reactive by
 * itself.
 */
public class ComposeOptionsViewModel(
    initialOptions: List<String> = listOf("", ""),
    initialQuestion: String = "",
    initialUrgent: Boolean = false,
    initialNotifyOnChange: Boolean = true,
) : ViewModel() {
    /**
     * Stored untrimmed. Trimming happens only in validate() and submit().
     */
    public var questionText: String = initialQuestion
        private set

    /**
     * Current answer-option list. Read-only externally; mutate via
     * [updateOption] / [addOption] / [removeOption] to keep the
     * invariants (option count cap = [MAX_OPTIONS], removeOption keeps
     * ≥ 1 slot).
     */
    public var options: List<String> = initialOptions.toList()
        /**
         * The mutators enforce the MAX_OPTIONS cap and the one-slot minimum. The constructor takes
         * initialOptions as given.
         */
        private set

    /**
     * Unlike questionText and options, urgent and notifyOnChange have public setters and need no
     * mutator.
     */
    public var urgent: Boolean = initialUrgent

    /** Default ON. */
    public var notifyOnChange: Boolean = initialNotifyOnChange

    /** Replace the question text. */
    public fun setQuestion(text: String) {
        questionText = text
    }

    /**
     * Replace one option slot's text. No-op if `index` is out of
     * range. Built as a fresh list.
     */
    public fun updateOption(index: Int, text: String) {
        if (index !in options.indices) return
        // Each mutation assigns a new list instead of editing in place, so a list a caller read
        // earlier never changes under it.
        options = options.toMutableList().also { it[index] = text }
    }

    /**
     * Append one empty answer-option slot. No-op once [MAX_OPTIONS] is
     * reached.
     */
    public fun addOption() {
        // At 32 slots this returns without adding.
        if (options.size >= MAX_OPTIONS) return
        options = options + ""
    }

    /**
     * Remove one answer-option slot at `index`. No-op for out-of-range
     * or when the list currently has a single slot.
     */
    public fun removeOption(index: Int) {
        if (index !in options.indices) return
        // Keeps at least one slot. From two slots one removal succeeds, and later removals return
        // early.
        if (options.size <= 1) return
        options = options.toMutableList().also { it.removeAt(index) }
    }

    /**
     * Stripped non-empty options for submission. Whitespace-only slots
     * are filtered out.
     */
    public fun strippedOptions(): List<String> =
        options.map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * `null` when valid, otherwise a user-facing message naming what
     * needs to change: the question text must not be blank.
     */
    public fun validate(): String? {
        // A whitespace-only question fails. Options are not checked, so a valid submission can
        // carry an empty options list when every slot is blank.
        if (questionText.trim().isEmpty()) return "Question text required"
        return null
    }

    /** Convenience: `true` when [validate] returns `null`. */
    public fun isSubmittable(): Boolean = validate() == null

    /**
     * Shape the staged state for submission. Returns `null` when
     * [validate] flags an error.
     */
    public fun submit(): Submission? {
        // Validation re-runs here, so submit() cannot return a Submission with a blank question.
        if (!isSubmittable()) return null
        return Submission(
            text = questionText.trim(),
            options = strippedOptions(),
            urgent = urgent,
            notifyOnChange = notifyOnChange,
        )
    }

    /**
     * Shaped submission. [text] is the question text (stripped);
     * [options] is the stripped non-empty answer-option labels in slot
     * order; [urgent] and [notifyOnChange] mirror the toggle states.
     */
    public data class Submission(
        val text: String,
        val options: List<String>,
        val urgent: Boolean,
        val notifyOnChange: Boolean = true,
    )

    public companion object {
        /** Maximum number of answer options. */
        public const val MAX_OPTIONS: Int = 32
    }
}
