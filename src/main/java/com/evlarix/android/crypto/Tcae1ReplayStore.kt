package com.evlarix.android.crypto

import java.io.File
import org.json.JSONObject

/**
 * Persistent replay defence: seen TCAE1 `(from_userid, mid)` pairs and accepted
 * KEX `(peer, nonce)` pairs. Each kind is decided by its own in-memory
 * [Tcae1.ReplayCache] (same bounds, 31-day retention); [storeFile] mirrors what
 * the caches still hold, so a restart does not reopen the replay window.
 *
 * A corrupt file throws [Tcae1StateException] from the constructor (fail closed,
 * like [Tcae1PinStore]); a missing or blank file starts empty; a null file keeps
 * the store in memory only.
 */
class Tcae1ReplayStore(private val storeFile: File?) {

    /** One kind of record: the deciding cache plus its persisted mirror (peer -> b64 id -> sent_at). */
    private class Ledger {
        val cache = Tcae1.ReplayCache()
        val recs = LinkedHashMap<String, LinkedHashMap<String, Long>>()
    }

    private val mids = Ledger()
    private val nonces = Ledger()

    init {
        if (storeFile != null && storeFile.exists()) load(storeFile)
    }

    /** True when [mid] from [fromUserid] was already committed. Never writes. */
    @Synchronized
    fun seen(fromUserid: String, mid: ByteArray): Boolean = mids.cache.seen(fromUserid, mid)

    /** Record an authenticated message id (only after the AEAD verified) and persist. */
    @Synchronized
    fun commit(fromUserid: String, mid: ByteArray, sentAtMs: Long, nowMs: Long) =
        record(mids, fromUserid, mid, sentAtMs, nowMs)

    /** True when the KEX offer [nonce] from [peer] was already accepted. Never writes. */
    @Synchronized
    fun kexSeen(peer: String, nonce: ByteArray): Boolean = nonces.cache.seen(peer, nonce)

    /** Record an accepted KEX offer nonce and persist. */
    @Synchronized
    fun kexCommit(peer: String, nonce: ByteArray, sentAtMs: Long, nowMs: Long) =
        record(nonces, peer, nonce, sentAtMs, nowMs)

    private fun record(ledger: Ledger, peer: String, id: ByteArray, sentAtMs: Long, nowMs: Long) {
        // The cache normalizes (and validates) the userid and purges past retention.
        ledger.cache.commit(peer, id, sentAtMs, nowMs)
        ledger.recs.getOrPut(Tcae1.normalizeUserid(peer)) { LinkedHashMap() }[B64E.encodeToString(id)] = sentAtMs
        save()
    }

    private fun save() {
        val f = storeFile ?: return
        // Layout: {version: 1, mids: {peer: {b64: sentAtMs}}, kex: {peer: {b64: sentAtMs}}}.
        val root = JSONObject().put("version", 1).put("mids", toJson(mids)).put("kex", toJson(nonces))
        atomicWriteJson(f, root.toString())
    }

    // Records the cache has purged or evicted are dropped first, so the file never outgrows it.
    private fun toJson(ledger: Ledger): JSONObject {
        val out = JSONObject()
        val peers = ledger.recs.entries.iterator()
        while (peers.hasNext()) {
            val (peer, ids) = peers.next()
            ids.keys.retainAll { ledger.cache.seen(peer, B64D.decode(it)) }
            if (ids.isEmpty()) {
                peers.remove()
                continue
            }
            out.put(peer, JSONObject().also { o -> ids.forEach { (id, at) -> o.put(id, at) } })
        }
        return out
    }

    private fun load(f: File) {
        val text = f.readText()
        if (text.isBlank()) return
        try {
            val root = JSONObject(text)
            fill(root.optJSONObject("mids"), mids)
            fill(root.optJSONObject("kex"), nonces)
        } catch (e: Exception) {
            throw Tcae1StateException("corrupt TCAE1 replay store at ${f.path}", e)
        }
    }

    private fun fill(obj: JSONObject?, ledger: Ledger) {
        if (obj == null) return
        for (peer in obj.keys()) {
            val ids = obj.getJSONObject(peer)
            val norm = Tcae1.normalizeUserid(peer)
            for (id in ids.keys()) {
                val at = ids.getLong(id)
                ledger.cache.commit(norm, B64D.decode(id), at)
                ledger.recs.getOrPut(norm) { LinkedHashMap() }[id] = at
            }
        }
    }
}
