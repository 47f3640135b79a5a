package com.evlarix.android

import android.util.Log

import com.evlarix.android.crypto.PinMismatch
import com.evlarix.android.crypto.Tcae1PinStore
import com.evlarix.android.crypto.Tcae1ReplayStore
import com.evlarix.android.net.IncomingBlurt
import com.evlarix.android.net.RegisteredUser
import com.evlarix.android.sms.senderKeyFingerprint

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decrypts an incoming TCAE1 blurt on [Dispatchers.IO] and hands the plaintext to
 * [EvlarixViewModel.dispatchDecryptedBody], together with the sender's handle and
 * the fingerprint of the pinned sender key, if there is one.
 *
 * A [PinMismatch] is not treated like an ordinary decrypt drop: no
 * [EvlarixViewModel.handleDecryptFailure] is started and the user is shown a
 * message that the sender's key changed. Any other failure goes to
 * [EvlarixViewModel.handleDecryptFailure] and is logged.
 */
internal suspend fun decryptIncomingTcae1(
    model: EvlarixViewModel,
    ownX25519PrivB64: String,
    selfUserid: String,
    blurt: IncomingBlurt,
    store: Tcae1PinStore,
    replay: Tcae1ReplayStore,
    identity: RegisteredUser,
) {
    // Decryption runs on the IO pool. The result is handled after returning to the caller's
    // context, where the state is updated.
    val result = withContext(Dispatchers.IO) {
        decryptTcae1Result(ownX25519PrivB64, selfUserid, blurt, store, replay)
    }
    result.onSuccess { body ->
        val handle = model._state.value.directory
            .firstOrNull { it.userid == blurt.fromUserid }
            ?.handle
            ?: blurt.fromUserid
        // This is read after decryptTcae1Result returns, so the fingerprint reflects the store at
        // that point. With no pin, the fingerprint is null.
        val senderPinRaw = store.getRaw(blurt.fromUserid)
        model.dispatchDecryptedBody(
            body,
            blurt,
            handle,
            true,
            if (senderPinRaw != null) senderKeyFingerprint(senderPinRaw) else null,
        )
    }
    result.onFailure { e ->
        if (e is PinMismatch) {
            // This uses the same fallback as the success path: a sender missing from the directory
            // is shown by raw userid.
            val fromHandle = model._state.value.directory
                .firstOrNull { it.userid == blurt.fromUserid }
                ?.handle
                ?: blurt.fromUserid
            // Only error changes; the copy keeps every other state field.
            model._state.value = model._state.value.copy(
                errorMessage = "Message from $fromHandle failed authenticity check \u2014 the sender's security key changed, message rejected",
            )
        } else {
            model.handleDecryptFailure(blurt, identity, null)
            Log.d("EvlarixVM", "TCAE1 decrypt drop for ${blurt.id} from ${blurt.fromUserid}: ${e.message}")
        }
    }
}
