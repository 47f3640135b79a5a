/*
 * Persists first-use pins of peer X25519 public keys to a JSON file, while an in-memory
 * Tcae1.PinStore holds the pins that lookups and checks read. Construction loads an existing file
 * by replaying each saved pin through that in-memory store, so a conflicting entry stops loading.
 * pinFirstUse writes the file only when a normalized peer id is pinned for the first time. Every
 * public method is synchronized on the instance, keeping the memory store and the persisted map in
 * step.
 */
package com.evlarix.android.crypto

import java.io.File

import org.json.JSONObject

class Tcae1PinStore(private val storeFile: File) {
    private val mem = Tcae1.PinStore()
    /**
     * Keyed by normalized user id; insertion order sets the order of entries in the saved JSON.
     */
    private val persisted = LinkedHashMap<String, PinRec>()

    private data class PinRec(val pub: ByteArray, val pinnedAtMs: Long)

    init {
        if (storeFile.exists()) load()
    }

    @Synchronized
    fun getRaw(peerId: String): ByteArray? = mem.get(peerId)

    @Synchronized
    fun pinFirstUse(peerId: String, pubRaw: ByteArray, pinnedAtMs: Long = 0L): ByteArray {
        val peer = Tcae1.normalizeUserid(peerId)
        // The key returned by the memory store, not pubRaw, is what gets persisted and returned to
        // the caller.
        val pinned = mem.pinFirstUse(peerId, pubRaw, pinnedAtMs)
        // Repeat pins of a known peer skip the disk write.
        if (peer !in persisted) {
            // Copied so later changes to the returned array leave the saved record unchanged.
            persisted[peer] = PinRec(pinned.copyOf(), pinnedAtMs)
            save()
        }
        return pinned
    }

    @Synchronized
    fun check(peerId: String, candidatePubRaw: ByteArray): ByteArray =
        mem.check(peerId, candidatePubRaw)

    @Synchronized
    fun size(): Int = persisted.size

    @Synchronized
    fun save() {
        val pins = JSONObject()
        for ((peer, rec) in persisted) {
            pins.put(
                peer,
                JSONObject()
                    .put("pub", B64E.encodeToString(rec.pub))
                    .put("pinnedAtMs", rec.pinnedAtMs),
            )
        }
        val root = JSONObject().put("version", 1).put("pins", pins)
        atomicWriteJson(storeFile, root.toString())
    }

    @Synchronized
    fun load() {
        if (!storeFile.exists()) return
        val text = storeFile.readText()
        // An empty or whitespace-only file loads as a store with no pins.
        if (text.isBlank()) return
        try {
            val pins = JSONObject(text).optJSONObject("pins") ?: return
            val peers = pins.keys()
            while (peers.hasNext()) {
                val peer = peers.next()
                val rec = pins.getJSONObject(peer)
                val pub = B64D.decode(rec.getString("pub"))
                // Through the same anti-swap gate: any conflict vs an already-pinned peer is
                // a hard stop (PinMismatch propagates; it is not an "unreadable file").
                val at = rec.optLong("pinnedAtMs", 0L)
                mem.pinFirstUse(peer, pub, at)
                persisted[Tcae1.normalizeUserid(peer)] = PinRec(pub, at)
            }
        } catch (e: PinMismatch) {
            throw e
        } catch (e: Exception) {
            throw Tcae1StateException("corrupt TCAE1 pin store at ${storeFile.path}", e)
        }
    }
}
