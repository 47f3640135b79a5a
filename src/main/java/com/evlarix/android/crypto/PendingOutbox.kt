package com.evlarix.android.crypto

import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Durable client-side outbox (retryable pending sends).
 *
 * When a send cannot happen yet because no pinned device has completed key
 * negotiation, the message is queued here instead of being sent.
 *
 *  * bounded: [maxEntries] total; the globally oldest entry is dropped past
 *    the cap.
 *  * per-peer buckets, oldest-first on flush.
 *  * expiry after 30 days: [expire] removes the expired entries and returns
 *    them to the caller.
 *  * persistence through [atomicWriteJson] to one optional store file.
 *
 * Thread-safe: every public method is synchronized on the outbox.
 *
 * Tolerant load: a store that fails to load leaves the outbox empty, never
 * a crash.
 */
class PendingOutbox(private val storeFile: File?) {

    private val maxEntries = 1000
    private val byPeer = LinkedHashMap<String, MutableList<PendingMessage>>()

    init {
        // An unreadable/corrupt store must start the outbox empty, never crash.
        runCatching { load() }.onFailure { byPeer.clear() }
    }

    // ── mutation ─────────────────────────────────────────────────────────

    /** Queue a pending message. Reserved type rejected; bounded. */
    @Synchronized
    fun enqueue(message: PendingMessage): PendingMessage {
        // A reserved type must never be queued as an app message.
        Kex.requireNotReservedMessageType(message.messageType)
        // Buckets are keyed by the normalized userid, but the entry keeps its raw peer, which
        // load() normalizes again.
        val peer = norm(message.peer)
        byPeer.getOrPut(peer) { mutableListOf() }.add(message)
        // A loop, because the cap counts every peer. With 1000 queued, the 1001st enqueue drops
        // exactly one entry, which may be the new one if its enqueuedAtMs is the oldest.
        while (total() > maxEntries) {
            dropOldestGlobally()
        }
        // Saved after trimming, so the stored file never holds more than maxEntries.
        save()
        return message
    }

    // ── query ────────────────────────────────────────────────────────────

    /** Pending messages for [peer], oldest-first. */
    @Synchronized
    fun pending(peer: String): List<PendingMessage> =
        (byPeer[norm(peer)] ?: emptyList()).sortedBy { it.enqueuedAtMs }

    /** Peers that currently have queued messages. */
    @Synchronized
    fun waitingPeers(): List<String> =
        byPeer.filterValues { it.isNotEmpty() }.keys.sorted()

    @Synchronized
    fun total(): Int =
        byPeer.values.sumOf { it.size }

    // ── flush helpers ────────────────────────────────────────────────────

    /**
     * Detach and return all queued messages for [peer], oldest-first, leaving
     * the bucket removed and persisting when anything was taken. A failed
     * per-item send can put a message back with [requeueFront].
     */
    @Synchronized
    fun takeAll(peer: String): List<PendingMessage> {
        // The bucket leaves the map, so an enqueue during the flush starts a new bucket.
        val items = byPeer.remove(norm(peer)) ?: mutableListOf()
        val taken = items.sortedBy { it.enqueuedAtMs }
        if (taken.isNotEmpty()) save()
        return taken
    }

    /** Remove a successfully delivered message by id (success path only). */
    @Synchronized
    fun remove(id: String): Boolean {
        var removed = false
        val emptied = mutableListOf<String>()
        for ((peer, items) in byPeer) {
            if (items.removeAll { it.id == id }) removed = true
            if (items.isEmpty()) emptied.add(peer)
        }
        // Empty buckets are removed after the loop; removing them from the map while iterating
        // would throw ConcurrentModificationException.
        for (p in emptied) byPeer.remove(p)
        if (removed) save()
        return removed
    }

    /** Put a message back at the front of its peer's bucket. */
    @Synchronized
    fun requeueFront(message: PendingMessage) {
        // The front position does not decide flush order, because pending() and takeAll() re-sort
        // by enqueuedAtMs.
        byPeer.getOrPut(norm(message.peer)) { mutableListOf() }.add(0, message)
        save()
    }

    /**
     * Drop entries that have been queued for 30 days or more; return them so
     * the caller can surface them as failed.
     */
    @Synchronized
    fun expire(nowMs: Long): List<PendingMessage> {
        val expired = mutableListOf<PendingMessage>()
        val emptied = mutableListOf<String>()
        for ((peer, items) in byPeer) {
            // 30 days in milliseconds
            val dead = items.filter { nowMs - it.enqueuedAtMs >= Kex.OUTBOX_UNNEGOTIATED_TTL_MS }
            // With the 2_592_000_000 ms limit, an entry enqueued at 0 expires once nowMs reaches
            // 2_592_000_000.
            if (dead.isNotEmpty()) {
                expired.addAll(dead)
                items.removeAll(dead.toSet())
                if (items.isEmpty()) emptied.add(peer)
            }
        }
        for (p in emptied) byPeer.remove(p)
        if (expired.isNotEmpty()) save()
        return expired
    }

    // ── persistence ──────────────────────────────────────────────────────

    @Synchronized
    fun save() {
        // With no store file the outbox lives only in memory; load() returns early the same way.
        val file = storeFile ?: return
        val arr = JSONArray()
        for (items in byPeer.values) {
            for (m in items) {
                val obj = JSONObject()
                    .put("id", m.id)
                    .put("peer", m.peer)
                    .put("messageType", m.messageType)
                    .put("payloadB64", m.payloadB64)
                    .put("enqueuedAtMs", m.enqueuedAtMs)
                    .put("reason", m.reason)
                // Absent timestamps are left out so that load() sees has() false and restores
                // null.
                m.kexOfferSentAtMs?.let { obj.put("kexOfferSentAtMs", it) }
                m.peerCheckedAtMs?.let { obj.put("peerCheckedAtMs", it) }
                arr.put(obj)
            }
        }
        val s = JSONObject().put("version", 1).put("items", arr).toString()
        atomicWriteJson(file, s)
    }

    @Synchronized
    @Throws(JSONException::class)
    fun load() {
        val f = storeFile ?: return
        // Cleared before the file checks, so a missing or blank file replaces any in-memory
        // entries with nothing.
        byPeer.clear()
        if (!f.exists()) return
        val text = f.readText()
        if (text.isBlank()) return
        val arr = JSONObject(text).optJSONArray("items") ?: return
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val peer = o.optString("peer", "")
            // Entries without a peer are skipped. A missing enqueuedAtMs becomes 0, which makes
            // the entry the oldest and expires it on the next expire().
            if (peer.isEmpty()) continue
            val list = byPeer.getOrPut(norm(peer)) { mutableListOf() }
            // A non-numeric stored timestamp makes getLong throw, and the init handler then
            // empties the whole outbox.
            val msg = PendingMessage(
                id = o.optString("id", UUID.randomUUID().toString()),
                peer = peer,
                messageType = o.optString("messageType", ""),
                payloadB64 = o.optString("payloadB64", ""),
                enqueuedAtMs = o.optLong("enqueuedAtMs", 0L),
                reason = o.optString("reason", PendingMessage.REASON_PEER_NOT_NEGOTIATED),
                kexOfferSentAtMs = if (o.has("kexOfferSentAtMs")) o.getLong("kexOfferSentAtMs") else null,
                peerCheckedAtMs = if (o.has("peerCheckedAtMs")) o.getLong("peerCheckedAtMs") else null,
            )
            list.add(msg)
        }
    }

    // ── internals ────────────────────────────────────────────────────────

    private fun dropOldestGlobally() {
        var oldestPeer: String? = null
        var oldest: PendingMessage? = null
        for ((peer, items) in byPeer) {
            val head = items.minByOrNull { it.enqueuedAtMs } ?: continue
            // Strict less-than means that on a tie the first peer in map insertion order loses its
            // entry.
            if (oldest == null || head.enqueuedAtMs < oldest!!.enqueuedAtMs) {
                oldest = head
                oldestPeer = peer
            }
        }
        val p = oldestPeer ?: return
        val o = oldest ?: return
        byPeer[p]?.remove(o)
        if (byPeer[p]?.isEmpty() == true) byPeer.remove(p)
    }

    private fun norm(peer: String): String = try {
        Tcae1.normalizeUserid(peer)
    } catch (_: Throwable) {
        // fall back to the raw userid when it cannot be normalized
        peer
    }
}
