package com.evlarix.android.crypto

object Tcae1Messaging {

    // Returns the directory's X25519 key for the peer. When the directory has none, the
    // pinned key (if any) is returned instead; with neither, the peer is not cut over.
    fun requirePeerCutOver(
        toUserid: String,
        peerX25519PublicB64: String?,      // directory lookup result; null/empty = peer not cut over
        pins: Tcae1PinStore? = null,
    ): String {
        // A non-empty directory key always wins here, even over an existing pin. It is returned
        // without length or base64 checks.
        if (!peerX25519PublicB64.isNullOrEmpty()) return peerX25519PublicB64
        val pinned = pins?.getRaw(toUserid)
            ?: throw PeerNotCutOverError(CutoverMessages.peerNotCutOver(toUserid))
        // Re-encoded so callers get the same base64 form as a directory result.
        return B64E.encodeToString(pinned)
    }

    // send-time: pin the peer's key on first use, then encrypt to the pinned key.
    fun buildSendEnvelope(
        ownX25519PrivB64: String,
        fromUserid: String,
        toUserid: String,
        peerX25519PublicB64: String,
        messageType: String,               // transport messageType — participates in the AAD
        sentAtMs: Long,
        plaintext: ByteArray,
        pins: Tcae1PinStore,
    ): Tcae1.Envelope {
        val cand: ByteArray
        try {
            cand = B64D.decode(peerX25519PublicB64)
        } catch (e: IllegalArgumentException) {
            throw IllegalArgumentException("peer '$toUserid' x25519Public is malformed base64", e)
        }
        // Checked before pinning, so a wrong-length key is never pinned or written to the store.
        require(cand.size == Tcae1.X25519_KEY_BYTES) {
            "peer '$toUserid' x25519Public is ${cand.size} bytes, expected 32"
        }
        // Encryption uses the key that pinFirstUse returns, not cand, so an earlier pin for this
        // peer decides the target.
        val pinned = pins.pinFirstUse(toUserid, cand, sentAtMs)
        return Tcae1.encrypt(
            Tcae1.loadPrivateKey(B64D.decode(ownX25519PrivB64)),
            Tcae1.loadPublicKey(pinned),
            fromUserid, toUserid, messageType, sentAtMs, plaintext,
        )
    }

    // Resolves the sender's X25519 key. A usable key from the directory lookup is pinned
    // and used; the existing pin is used only when the lookup yields nothing usable.
    fun resolveSenderKey(
        sender: String,
        sentAtMs: Long,
        pins: Tcae1PinStore,
        lookupX25519B64: (String) -> String?,  // directory: userId -> x25519Public, or null
    ): ByteArray {
        val fetchedB64 = lookupX25519B64(sender)
        // Read before the fetched key is pinned, so the fallback is the pin that existed on entry.
        val existing = pins.getRaw(sender)
        if (!fetchedB64.isNullOrEmpty()) {
            val fetched = try {
                B64D.decode(fetchedB64)
            } catch (e: IllegalArgumentException) {
                ByteArray(0) // a malformed fetched key is treated like no live key
            }
            // A key of the wrong length falls through to the existing pin instead of failing.
            if (fetched.size == Tcae1.X25519_KEY_BYTES) return pins.pinFirstUse(sender, fetched, sentAtMs)
        }
        if (existing != null) return existing
        throw DropError(
            "no usable X25519 key for sender '$sender' (directory has none and nothing is pinned)",
        )
    }

    // receive-time. `lookupX25519B64` returns base64 of a userId's TCAE1 (X25519)
    // public key, or null when the directory has no key for that user.
    // THROWS DROP errors and returns plaintext.
    @Suppress("LongParameterList")
    fun decryptInbound(
        ownX25519PrivB64: String?,
        selfUserid: String,
        fromUserid: String,
        toUserid: String,
        messageType: String?,
        sentAtMs: Long,
        saltB64: String?,
        midB64: String?,
        ctB64: String?,
        cryptoFormat: String?,
        pins: Tcae1PinStore,
        replay: Tcae1ReplayStore,
        lookupX25519B64: (String) -> String?,
        nowMs: Long = System.currentTimeMillis(),
    ): ByteArray {
        // (1) Not provisioned for TCAE1: no key material to verify or decrypt with. Drop.
        if (ownX25519PrivB64.isNullOrEmpty()) {
            throw DropError(
                "received a TCAE1 envelope but this identity has no X25519 key " +
                    "(not cut over) — cannot decrypt",
            )
        }
        // (2) tcae1 envelope: parse → mandatory messageType → resolve sender key →
        //     mid seen → decrypt → commit (mid, sent_at_ms).
        // (2a) Parse the envelope structure.
        val envelope = try {
            // Any failure while parsing, whatever its type, becomes a DropError.
            Tcae1.Envelope.fromMap(
                mapOf(
                    "salt" to saltB64, "mid" to midB64, "ct" to ctB64,
                    "cryptoFormat" to cryptoFormat,
                ),
            )
        } catch (e: Exception) {
            throw DropError("malformed TCAE1 envelope: ${e.message}")
        }
        // (2b) Mandatory + valid transport messageType (it is bound into the AAD).
        if (messageType.isNullOrEmpty()) {
            throw DropError(
                "inbound TCAE1 blurt is missing the transport messageType — the AAD binds it",
            )
        }
        try {
            // Called only to validate. The raw messageType, not the normalized value, is what goes
            // to decrypt.
            Tcae1.normalizeMessageType(messageType)
        } catch (e: IllegalArgumentException) {
            throw DropError("inbound TCAE1 messageType is invalid: ${e.message}")
        }
        // (2c) Resolve the sender's X25519 key: a usable live lookup wins and is pinned.
        val pinnedRaw = resolveSenderKey(fromUserid, sentAtMs, pins, lookupX25519B64)
        // (2d) A mid already seen for this sender is a replay — drop.
        if (replay.seen(fromUserid, envelope.mid)) {
            throw DropError("replayed (from_userid, mid) (step 5)")
        }
        // Keys are loaded only after the replay check, so replayed envelopes skip key setup.
        val peerPub = Tcae1.loadPublicKey(pinnedRaw)
        val priv = Tcae1.loadPrivateKey(B64D.decode(ownX25519PrivB64))
        // (2e) Decrypt + AEAD verify.
        val plaintext = Tcae1.decrypt(
            priv, peerPub, envelope, selfUserid, fromUserid, toUserid,
            messageType, sentAtMs, nowMs, null,
        )
        // (2f) commit AFTER the AEAD verifies — a forgery that died at the tag never
        //      burns a legitimate mid.
        replay.commit(fromUserid, envelope.mid, sentAtMs, nowMs)
        // Reached only after commit, so a returned plaintext always has its mid recorded.
        return plaintext
    }
}
