package com.evlarix.android.blurt

import com.evlarix.android.net.EvlarixClient
import org.json.JSONException

/**
 * Receive-side orchestrator for account-delete envelopes. Owns:
 *
 *   * Parsing the inbound `AccountDeleteMessage` (via
 *     [decodeAccountDelete]).
 *   * Building the dialog model ([PendingDeleteDialog]) the UI
 *     renders.
 *   * Applying the user's dialog choice through
 *     [VerifyThenTrustRename] when the choice is `RENAME`.
 */
class AccountDeleteHandler {

    /**
     * One pending dialog the UI renders. Emitted by [parseAndBuildDialog]
     * after the inbound DM is decrypted. The UI picks one of
     * [availableChoices] and calls [applyChoice].
     */
    data class PendingDeleteDialog(
        val senderUserid: String,
        val senderHandle: String,
        val message: AccountDeleteMessage,
        /** Default choice. `RENAME` when a replacement userid is
         * present, otherwise `TOMBSTONE`.
         */
        val defaultChoice: Choice,
        /** Subset of [Choice] entries offered for this envelope. */
        val availableChoices: List<Choice>,
    )

    /** Choice the user makes per [PendingDeleteDialog]. */
    enum class Choice {
        /** Follow the rename. */
        RENAME,
        /** Remove the contact. */
        DELETE,
        /** Archive the contact. */
        ARCHIVE,
        /** Stamp the contact "account deleted". */
        TOMBSTONE,
        /** Dismiss without acting. */
        DISMISS,
    }

    /** Outcome of [applyChoice]. UI branches on the variant. */
    sealed class Outcome {
        /** Rename verified. */
        data class Renamed(val oldUserid: String, val newUserid: String) : Outcome()
        /** Rename not yet verified. */
        data class RenamePending(val oldUserid: String, val newUserid: String) : Outcome()
        /** Contact deleted. */
        data class Deleted(val userid: String) : Outcome()
        /** Contact archived. */
        data class Archived(val userid: String) : Outcome()
        /** Contact stamped "account deleted". */
        data class Tombstoned(val userid: String) : Outcome()
        /** No-op. */
        data class Dismissed(val userid: String) : Outcome()
    }

    /**
     * Parse the inbound envelope and build the dialog model. The
     * caller hands us the raw decrypted plaintext + the sender's
     * identifying fields. The `defaultChoice` is RENAME when the
     * message carries a replacement userid, otherwise TOMBSTONE.
     */
    @Throws(JSONException::class)
    fun parseAndBuildDialog(
        senderUserid: String,
        senderHandle: String,
        plaintext: ByteArray,
    ): PendingDeleteDialog {
        // Declared to throw JSONException and nothing is caught here, so a malformed payload
        // produces no dialog.
        val msg = decodeAccountDelete(plaintext)
        // RENAME is offered only when a replacement userid exists. Each list starts with its
        // default choice.
        val (defaultChoice, choices) = when (msg.replacementUserid) {
            null -> Pair(
                Choice.TOMBSTONE,
                listOf(
                    Choice.TOMBSTONE,
                    Choice.ARCHIVE,
                    Choice.DELETE,
                    Choice.DISMISS,
                ),
            )
            else -> Pair(
                Choice.RENAME,
                listOf(
                    Choice.RENAME,
                    Choice.DELETE,
                    Choice.ARCHIVE,
                    Choice.TOMBSTONE,
                    Choice.DISMISS,
                ),
            )
        }
        // The sender's userid and handle come from the caller, not from the decoded message.
        return PendingDeleteDialog(
            senderUserid = senderUserid,
            senderHandle = senderHandle,
            message = msg,
            defaultChoice = defaultChoice,
            availableChoices = choices,
        )
    }

    /**
     * Apply the user's [choice]. For [Choice.RENAME] routes
     * through [VerifyThenTrustRename] and surfaces the verify
     * outcome; without a replacement userid it falls back to
     * [Outcome.Tombstoned]. Every other choice maps directly to
     * its [Outcome].
     */
    fun applyChoice(
        dialog: PendingDeleteDialog,
        choice: Choice,
        client: EvlarixClient,
        requesterUserid: String,
    ): Outcome = when (choice) {
        Choice.RENAME -> {
            // applyChoice does not check availableChoices, so RENAME can arrive without a
            // replacement userid. In that case it falls back to Tombstoned for the sender.
            val newUid = dialog.message.replacementUserid
                ?: return Outcome.Tombstoned(dialog.senderUserid)
            // Verification targets the new userid, not the sender. Only a Confirmed result yields
            // Renamed, and Pending is surfaced as RenamePending so the rename is not yet trusted.
            val verify = VerifyThenTrustRename.verify(
                client = client,
                userid = newUid,
                requesterUserid = requesterUserid,
            )
            when (verify) {
                is VerifyThenTrustRename.VerifyOutcome.Confirmed ->
                    Outcome.Renamed(oldUserid = dialog.senderUserid, newUserid = newUid)
                is VerifyThenTrustRename.VerifyOutcome.Pending ->
                    Outcome.RenamePending(oldUserid = dialog.senderUserid, newUserid = newUid)
            }
        }
        // These choices do no work here. The caller acts on the returned Outcome, which is always
        // keyed by the sender's userid.
        Choice.DELETE -> Outcome.Deleted(dialog.senderUserid)
        Choice.ARCHIVE -> Outcome.Archived(dialog.senderUserid)
        Choice.TOMBSTONE -> Outcome.Tombstoned(dialog.senderUserid)
        Choice.DISMISS -> Outcome.Dismissed(dialog.senderUserid)
    }
}
