/*
 * Keeps received prompts in an insertion-ordered map that is mirrored to a JSON file. The
 * constructor loads the file. Each add, remove or markCancelled that changes the map rewrites the
 * whole file under the object lock. snapshot hands out a copy. The companion builds the per-user
 * file path and turns a stored prompt, plus an optional responded entry, into an inline row.
 */
package com.evlarix.android.blurt

import android.content.Context
import com.evlarix.android.InlineOptionsPromptRow
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistent, capped store of received options prompts, keyed by msg_id,
 * plus cancellation tracking so a cancelled prompt re-renders as cancelled
 * after a reload.
 */
class ReceivedOptionsPromptStore(private val storeFile: File) {

    data class StoredPrompt(
        val msgId: String,
        val senderUserid: String,
        val senderHandle: String,
        val text: String,
        val options: List<String>,
        val urgent: Boolean,
        val tsMs: Long,
        val cancelledAtMs: Long? = null,
    )

    /**
     * Insertion order drives eviction: the first key is always the oldest prompt that was added or
     * loaded.
     */
    private val received = LinkedHashMap<String, StoredPrompt>()

    init {
        // A corrupt store file must not break construction; the store starts
        // empty and the file gets overwritten on the next save().
        try { load() } catch (_: Throwable) {}
    }

    @Synchronized
    fun add(prompt: StoredPrompt) {
        // A repeated msgId is ignored without saving, so the first copy and its position are kept.
        if (received.containsKey(prompt.msgId)) return
        received[prompt.msgId] = prompt
        // With 500 entries, adding a 501st drops the earliest inserted entry and leaves the size
        // at 500.
        while (received.size > CAP) {
            val firstKey = received.keys.first()
            received.remove(firstKey)
        }
        save()
    }

    @Synchronized
    fun remove(msgId: String) {
        // The file is rewritten only when something was actually removed.
        if (received.remove(msgId) != null) save()
    }

    /**
     * Flip the cancelled flag on a captured prompt. Idempotent — the first
     * call's `cancelledAtMs` wins; later calls are no-ops. Returns the
     * updated row, or null when the msgId is unknown.
     */
    @Synchronized
    fun markCancelled(msgId: String, cancelledAtMs: Long): StoredPrompt? {
        val cur = received[msgId] ?: return null
        if (cur.cancelledAtMs != null) return cur
        val updated = cur.copy(cancelledAtMs = cancelledAtMs)
        received[msgId] = updated
        save()
        return updated
    }

    @Synchronized
    fun snapshot(): Map<String, StoredPrompt> = received.toMap()

    @Synchronized
    private fun save() {
        val arr = JSONArray()
        for (e in received.values) {
            val opts = JSONArray()
            for (o in e.options) opts.put(o)
            val obj = JSONObject()
                .put("msg_id", e.msgId)
                .put("sender_userid", e.senderUserid)
                .put("sender_handle", e.senderHandle)
                .put("text", e.text)
                .put("options", opts)
                .put("urgent", e.urgent)
                .put("ts", e.tsMs)
            // The key is left out when the prompt is not cancelled; load treats a missing or null
            // value as not cancelled.
            if (e.cancelledAtMs != null) obj.put("cancelled_at", e.cancelledAtMs)
            arr.put(obj)
        }
        // Entries are written in map order, so a reload restores the same eviction order.
        val root = JSONObject().put("version", 2).put("entries", arr)
        storeFile.parentFile?.mkdirs()
        // writeText replaces the whole file with the current map contents.
        storeFile.writeText(root.toString())
    }

    @Synchronized
    private fun load() {
        if (!storeFile.exists()) return
        val text = storeFile.readText()
        if (text.isBlank()) return
        val root = JSONObject(text)
        // A missing entries array leaves the map untouched. Clearing happens only after the root
        // has parsed.
        val arr = root.optJSONArray("entries") ?: return
        received.clear()
        // A bad entry throws out of load into the init catch, which keeps the entries read before
        // it.
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // A prompt with no options array loads with an empty option list.
            val optsArr = o.optJSONArray("options") ?: JSONArray()
            val opts = (0 until optsArr.length()).map { optsArr.getString(it) }
            val cancelledAt = if (o.has("cancelled_at") && !o.isNull("cancelled_at")) {
                o.getLong("cancelled_at")
            } else null
            // msg_id, sender_userid, sender_handle, text and ts are required and throw if absent.
            // urgent defaults to false.
            val e = StoredPrompt(
                msgId = o.getString("msg_id"),
                senderUserid = o.getString("sender_userid"),
                senderHandle = o.getString("sender_handle"),
                text = o.getString("text"),
                options = opts,
                urgent = o.optBoolean("urgent", false),
                tsMs = o.getLong("ts"),
                cancelledAtMs = cancelledAt,
            )
            // A repeated msg_id in the file overwrites the value but keeps the first position. CAP
            // is not applied here; the next add trims the map.
            received[e.msgId] = e
        }
    }

    companion object {
        private const val CAP = 500

        fun defaultStoreFile(ctx: Context, userid: String): File {
            // Each character outside letters, digits, underscore, dot and hyphen becomes an
            // underscore, so "a@b c" gives "a_b_c".
            val safe = userid.replace(Regex("[^A-Za-z0-9_.-]"), "_")
            return File(ctx.filesDir, "received_options_prompt_$safe.json")
        }

        /**
         * Rebuild the inline-row payload from the stored prompt plus an
         * optional RespondedEntry.
         */
        fun rehydrateInlineRow(
            prompt: StoredPrompt,
            respondedEntry: OptionsPromptState.RespondedEntry?,
        ): InlineOptionsPromptRow {
            val message = OptionsPromptMessage(
                prompt.tsMs,
                prompt.msgId,
                prompt.text,
                prompt.options,
                prompt.urgent,
            )
            // With no responded entry, the selection and both answer timestamps are null, which
            // leaves only the cancellation time from the prompt.
            return InlineOptionsPromptRow(
                message,
                prompt.senderUserid,
                prompt.senderHandle,
                respondedEntry?.selected,
                respondedEntry?.firstAnsweredMs,
                respondedEntry?.lastChangedMs,
                prompt.cancelledAtMs,
            )
        }
    }
}
