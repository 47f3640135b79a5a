/*
 * Keeps one KexPeerState per normalized peer id in memory and mirrors the whole map to an optional
 * JSON file. The constructor loads the file once, each set rewrites it through save, and a null
 * file means memory only. Every public method locks the store instance.
 */
package com.evlarix.android.crypto

import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Persists negotiation state per peer. The implementation uses an in-memory
 * map plus an opt-in disk file path.
 */
class KexStateStore(private val storeFile: File?) {

    /**
     * Insertion order fixes the order of peers() and of the saved states array.
     */
    private val states = LinkedHashMap<String, KexPeerState>()

    init {
        // Load failures are swallowed; records read before the bad one stay.
        runCatching { load() }.onFailure { /* ignore corrupt file */ }
    }

    /**
     * Unknown peers get a fresh default state that is not stored.
     */
    @Synchronized
    fun state(peer: String): KexPeerState = states[norm(peer)] ?: KexPeerState()

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun set(peer: String, state: KexPeerState) {
        // The map changes before save, so if save throws, memory and file disagree.
        states[norm(peer)] = state
        save()
    }

    @Synchronized
    fun peers(): List<String> = states.keys.toList()

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun save() {
        val f = storeFile ?: return
        val arr = JSONArray()
        for ((peer, s) in states) {
            val o = JSONObject().put("peer", peer).put("offerAttempts", s.offerAttempts)
            // Null fields are omitted; load reads absent keys back as null, and a missing
            // offerAttempts as 0.
            s.offerSentAtMs?.let { o.put("offerSentAtMs", it) }
            s.offerNonceB64?.let { o.put("offerNonceB64", it) }
            s.nextRetryAtMs?.let { o.put("nextRetryAtMs", it) }
            s.peerPinnedAtMs?.let { o.put("peerPinnedAtMs", it) }
            s.peerHasPublishedKey?.let { o.put("peerHasPublishedKey", it) }
            s.peerCheckedAtMs?.let { o.put("peerCheckedAtMs", it) }
            s.lastError?.let { o.put("lastError", it) }
            arr.put(o)
        }
        val root = JSONObject().put("version", 1).put("states", arr)
        atomicWriteJson(f, root.toString())
    }

    @Synchronized
    @Throws(JSONException::class)
    fun load() {
        val f = storeFile ?: return
        if (!f.exists()) return
        val text = f.readText()
        if (text.isBlank()) return
        val root = JSONObject(text)
        val arr = root.optJSONArray("states") ?: return
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val peer = o.optString("peer", "")
            if (peer.isEmpty()) continue
            // Records with an empty or missing peer are skipped, a repeated peer overwrites the
            // earlier one, and existing entries are kept, not cleared.
            states[peer] = KexPeerState(
                offerSentAtMs = o.takeIf { it.has("offerSentAtMs") }?.getLong("offerSentAtMs"),
                offerNonceB64 = o.takeIf { it.has("offerNonceB64") }?.getString("offerNonceB64"),
                offerAttempts = o.optInt("offerAttempts", 0),
                nextRetryAtMs = o.takeIf { it.has("nextRetryAtMs") }?.getLong("nextRetryAtMs"),
                peerPinnedAtMs = o.takeIf { it.has("peerPinnedAtMs") }?.getLong("peerPinnedAtMs"),
                peerHasPublishedKey = o.takeIf { it.has("peerHasPublishedKey") }?.getBoolean("peerHasPublishedKey"),
                peerCheckedAtMs = o.takeIf { it.has("peerCheckedAtMs") }?.getLong("peerCheckedAtMs"),
                lastError = o.takeIf { it.has("lastError") }?.getString("lastError"),
            )
        }
    }

    /**
     * If normalizeUserid throws, the raw peer string is used as the key.
     */
    private fun norm(peer: String): String =
        runCatching { Tcae1.normalizeUserid(peer) }.getOrDefault(peer)
}
