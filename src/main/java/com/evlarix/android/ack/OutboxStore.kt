/*
 * Keeps outgoing messages in a JSON-backed retry queue. Callers enqueue items, poll pendingAtMs
 * for items now due, then call markSent to remove one or markFailed to reschedule it with
 * RetryPolicy backoff. Each change to the list rewrites the whole file through
 * DurableFile.writeAtomically, and the constructor reads it back. All instance methods lock the
 * instance.
 */
package com.evlarix.android.ack

import android.content.Context
import com.evlarix.android.storage.DurableFile
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class OutboxStore(private val storeFile: File) {
    data class Item(
        val id: String,
        val toUserid: String,
        val payloadB64: String,
        val messageType: String,
        val attempts: Int,
        val nextRetryAtMs: Long,
        val originalTsMs: Long,
        val sentAtMs: Long? = null,
    )

    private val items: MutableList<Item> = mutableListOf()

    /**
     * A failed load empties the list rather than keeping part of it, and the file stays untouched
     * until the next save.
     */
    init {
        // Defensive: best-effort load. Never crash on corrupt persisted state.
        runCatching { load() }.onFailure { items.clear() }
    }

    @Synchronized
    fun enqueue(
        toUserid: String,
        payloadB64: String,
        messageType: String,
        originalTsMs: Long = System.currentTimeMillis(),
        initialDelayMs: Long? = null,
        sentAtMs: Long? = null,
    ): Item {
        val now = System.currentTimeMillis()
        // Without a caller delay, the first try is due after the default 5000 ms; passing 0 makes
        // it due at once.
        val delay = initialDelayMs ?: RetryPolicy.DEFAULT.delayForMs(0)
        val item = Item(
            id = UUID.randomUUID().toString(),
            toUserid = toUserid,
            payloadB64 = payloadB64,
            messageType = messageType,
            attempts = 0,
            nextRetryAtMs = now + delay,
            originalTsMs = originalTsMs,
            sentAtMs = sentAtMs,
        )
        items.add(item)
        // Bound the outbox length, dropping the oldest entries first.
        while (items.size > MAX_OUTBOX_ENTRIES) {
            // Index 0 is the earliest inserted item, which is not necessarily the one with the
            // oldest originalTsMs.
            items.removeAt(0)
        }
        save()
        return item
    }

    @Synchronized
    fun pendingAtMs(nowMs: Long): List<Item> = items.filter { it.nextRetryAtMs <= nowMs }

    @Synchronized
    fun allItems(): List<Item> = items.toList()

    @Synchronized
    fun size(): Int = items.size

    @Synchronized
    fun markSent(id: String) {
        val before = items.size
        items.removeAll { it.id == id }
        if (items.size != before) save()
    }

    @Synchronized
    fun markFailed(
        id: String,
        serverHintMs: Int? = null,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        val idx = items.indexOfFirst { it.id == id }
        if (idx < 0) return
        val item = items[idx]
        // attempts counts failures; with the default limit of 12, the item is dropped on its
        // twelfth failure instead of being rescheduled.
        val attempts = item.attempts + 1
        if (attempts >= RetryPolicy.DEFAULT.maxAttempts) {
            items.removeAt(idx)
            save()
            return
        }
        val backoff = RetryPolicy.DEFAULT.delayForMs(attempts)
        val hint = serverHintMs?.takeIf { it > 0 }
        // A server hint only lengthens the wait: after the second failure the backoff is 20000 ms,
        // so a 30000 hint gives 30000 and a 5000 hint gives 20000.
        val effective = if (hint != null) maxOf(backoff, hint.toLong()) else backoff
        items[idx] = item.copy(attempts = attempts, nextRetryAtMs = nowMs + effective)
        save()
    }

    /**
     * Drop queued items older than [MAX_OUTBOX_AGE_MS]. Returns the number removed.
     */
    @Synchronized
    fun pruneStaleAtMs(nowMs: Long): Int {
        val cutoff = nowMs - MAX_OUTBOX_AGE_MS
        val before = items.size
        // Age is measured from originalTsMs, not enqueue time, so an item enqueued with a
        // timestamp over a week old is removed on the next prune.
        items.removeAll { it.originalTsMs < cutoff }
        val removed = before - items.size
        if (removed > 0) save()
        return removed
    }

    @Synchronized
    fun save() {
        val root = JSONObject()
        root.put("version", 1)
        val arr = JSONArray()
        for (item in items) {
            val o = JSONObject()
                .put("id", item.id)
                .put("to_userid", item.toUserid)
                .put("payload_b64", item.payloadB64)
                .put("message_type", item.messageType)
                .put("attempts", item.attempts)
                .put("next_retry_at_ms", item.nextRetryAtMs)
                .put("original_ts_ms", item.originalTsMs)
            if (item.sentAtMs != null) o.put("sent_at_ms", item.sentAtMs)
            arr.put(o)
        }
        root.put("items", arr)
        DurableFile.writeAtomically(storeFile, root.toString())
    }

    @Synchronized
    @Throws(JSONException::class)
    fun load() {
        items.clear()
        if (!storeFile.exists()) return
        val text = storeFile.readText()
        if (text.isBlank()) return
        val root = JSONObject(text)
        val arr = root.optJSONArray("items") ?: return
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            items += Item(
                id = o.optString("id", UUID.randomUUID().toString()),
                toUserid = o.optString("to_userid", ""),
                payloadB64 = o.optString("payload_b64", ""),
                messageType = o.optString("message_type", ""),
                attempts = o.optInt("attempts", 0),
                nextRetryAtMs = o.optLong("next_retry_at_ms", 0L),
                originalTsMs = o.optLong("original_ts_ms", 0L),
                sentAtMs = if (o.has("sent_at_ms") && !o.isNull("sent_at_ms")) o.getLong("sent_at_ms") else null,
            )
        }
    }

    companion object {
        /** Cap on queued items. */
        const val MAX_OUTBOX_ENTRIES = 1000

        /** Max outbox age before auto-drop (one week). */
        const val MAX_OUTBOX_AGE_MS: Long = 7L * 24L * 60L * 60L * 1000L

        fun defaultStoreFile(ctx: Context, userid: String): File {
            // Each character outside letters, digits, underscore, dot and hyphen becomes an
            // underscore, so "a@b" maps to outbox_a_b.json and distinct ids can share a file.
            val safe = userid.replace("[^A-Za-z0-9_.-]".toRegex(), "_")
            return File(ctx.filesDir, "outbox_$safe.json")
        }
    }
}
