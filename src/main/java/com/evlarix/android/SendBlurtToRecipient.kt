package com.evlarix.android

import com.evlarix.android.net.DirectoryEntry

/** sendBlurtToRecipient — sends the plaintext to the recipient as an encrypted blurt. */
internal suspend fun EvlarixViewModel.sendBlurtToRecipient(
    stored: StoredIdentity?,
    recipient: DirectoryEntry,
    plaintext: ByteArray
): String {
    // A null identity throws IllegalStateException here, before sendEncryptedBlurt is ever called.
    val identity = stored ?: error("no active identity")
    return sendEncryptedBlurt(identity, client, recipient.userid, plaintext)
}
