/*
 * Keeps one user's list of sent messages and how far each has progressed through sent, delivered
 * and played, stored as JSON in a file. The constructor loads the file, and each call that changes
 * the list rewrites the whole file through DurableFile.writeAtomically. A state only moves forward
 * in enum order, and the list holds at most MAX_ENTRIES records, dropping the oldest first. Every
 * public method is synchronized on the instance.
 */
package com.evlarix.android.ack

import android.content.Context
import com.evlarix.android.storage.DurableFile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class SentReceiptStore(private val storeFile: File) {

    enum class State(val wire: String) {
        SENT("sent"),
        DELIVERED("delivered"),
        PLAYED("played");

        companion object {
            /**
             * A null or unrecognised string maps to SENT, so a bad value can never jump a record
             * ahead.
             */
            fun fromWire(s: String?): State =
                if (s == "delivered") DELIVERED else if (s == "played") PLAYED else SENT
        }
    }

    data class Record(
        val blurtId: String,
        val toUserid: String,
        val messageType: String,
        val state: State,
        val sentAtMs: Long,
        val updatedAtMs: Long,
    )

    companion object {
        const val MAX_ENTRIES = 2000

        fun defaultStoreFile(ctx: Context, userid: String): File {
            // Any character outside letters, digits, underscore, dot and hyphen becomes an
            // underscore, e.g. "a/b@c" gives "a_b_c", so the name stays a single file inside
            // filesDir.
            val safe = userid.replace(Regex("[^A-Za-z0-9_.-]"), "_")
            return File(ctx.filesDir, "sent_receipts_$safe.json")
        }
    }

    private val items = mutableListOf<Record>()

    init {
        // If parsing throws partway, any records already added are discarded and the store starts
        // empty.
        runCatching { load() }.onFailure { items.clear() }
    }

    /** Tracks a new send; blank or already tracked ids are ignored. */
    @Synchronized
    fun onSent(blurtId: String, toUserid: String, messageType: String, nowMs: Long = System.currentTimeMillis()) {
        if (blurtId.isBlank()) return
        if (items.any { it.blurtId == blurtId }) return
        items.add(Record(blurtId, toUserid, messageType, State.SENT, nowMs, nowMs))
        // Records are kept in insertion order, so adding a 2001st record removes index 0, the
        // oldest.
        while (items.size > MAX_ENTRIES) items.removeAt(0)
        save()
    }

    /** Receipt correlation: advance state. Returns true if the state changed. */
    @Synchronized
    fun onReceipt(blurtId: String, state: State, nowMs: Long = System.currentTimeMillis()): Boolean {
        val idx = items.indexOfFirst { it.blurtId == blurtId }
        if (idx < 0) return false
        val cur = items[idx]
        // This relies on declaration order SENT < DELIVERED < PLAYED: a late DELIVERED after
        // PLAYED, or a repeated state, returns false and skips the save.
        if (state.ordinal <= cur.state.ordinal) return false
        items[idx] = cur.copy(state = state, updatedAtMs = nowMs)
        save()
        return true
    }

    /** Current state for a blurtId, or null if not a tracked send. */
    @Synchronized
    fun stateOf(blurtId: String): State? = items.firstOrNull { it.blurtId == blurtId }?.state

    /**
     * Returns a copy, so callers can iterate it without holding the lock.
     */
    @Synchronized
    fun snapshot(): List<Record> = items.toList()

    /**
     * If a loaded file holds the same id twice, associate keeps the later record's state.
     */
    @Synchronized
    fun stateMap(): Map<String, State> = items.associate { it.blurtId to it.state }

    @Synchronized
    fun size(): Int = items.size

    @Synchronized
    fun clear() {
        items.clear()
        save()
    }

    @Synchronized
    fun save() {
        val root = JSONObject().put("version", 1)
        val arr = JSONArray()
        for (r in items) {
            arr.put(
                JSONObject()
                    .put("blurt_id", r.blurtId)
                    .put("to_userid", r.toUserid)
                    .put("message_type", r.messageType)
                    .put("state", r.state.wire)
                    .put("sent_at_ms", r.sentAtMs)
                    .put("updated_at_ms", r.updatedAtMs),
            )
        }
        root.put("items", arr)
        DurableFile.writeAtomically(storeFile, root.toString())
    }

    @Synchronized
    fun load() {
        // Clearing first makes a reload replace the list, not add to it; a missing or blank file
        // leaves it empty.
        items.clear()
        if (!storeFile.exists()) return
        val text = storeFile.readText()
        if (text.isBlank()) return
        val root = JSONObject(text)
        val arr = root.optJSONArray("items") ?: return
        for (i in 0 until arr.length()) {
            // Entries that are not objects or have a blank id are skipped; missing fields default
            // to empty strings and 0.
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("blurt_id", "")
            if (id.isBlank()) continue
            items.add(
                Record(
                    blurtId = id,
                    toUserid = o.optString("to_userid", ""),
                    messageType = o.optString("message_type", ""),
                    state = State.fromWire(o.optString("state", "sent")),
                    sentAtMs = o.optLong("sent_at_ms", 0L),
                    updatedAtMs = o.optLong("updated_at_ms", 0L),
                ),
            )
        }
    }
}
