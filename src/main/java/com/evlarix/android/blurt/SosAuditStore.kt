package com.evlarix.android.blurt

import android.content.Context
import com.evlarix.android.storage.DurableFile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local, persistent audit of SOS events for this device.
 *
 * One record per SOS event (start / beacon / stop / audio clip). A per-user JSON
 * file under [defaultStoreFile] keeps the records in the order they were appended.
 *
 * Each [append] rewrites the whole JSON file through [DurableFile.writeAtomically].
 */
class SosAuditStore(private val storeFile: File) {

    private val records: MutableList<SosAuditRecord> = mutableListOf()

    init {
        // Lenient: a malformed/corrupt file degrades to empty (like a first run) rather
        // than crashing the app.
        runCatching { load() }.onFailure { records.clear() }
    }

    /** Append [record] in order and persist the whole log. Returns the record for chaining. */
    @Synchronized
    fun append(record: SosAuditRecord): SosAuditRecord {
        // Added before saving so the rewritten file includes this record.
        records.add(record)
        save()
        return record
    }

    /** A snapshot of every recorded event, in the order they were appended. */
    @Synchronized
    fun list(): List<SosAuditRecord> = records.toList()

    /** Rewrites the file with the current log via [DurableFile.writeAtomically]. */
    @Synchronized
    fun save() {
        // The whole in-memory list is serialized on every call, so the file always mirrors memory
        // as of the last save.
        val arr = JSONArray().apply { records.forEach { put(recordToJson(it)) } }
        val root = JSONObject()
            .put("version", SCHEMA_VERSION)
            .put("records", arr)
        DurableFile.writeAtomically(storeFile, root.toString())
    }

    /** Replaces the in-memory log with the file's records; entries without an event are skipped. */
    @Synchronized
    fun load() {
        // Cleared first so reloading never duplicates entries. A missing or blank file leaves the
        // log empty.
        records.clear()
        if (!storeFile.exists()) return
        val text = storeFile.readText()
        if (text.isBlank()) return
        val root = JSONObject(text)
        // A root without a "records" array loads as an empty log. "version" is not read here.
        val arr = root.optJSONArray("records") ?: return
        for (i in 0 until arr.length()) {
            // Entries that are not objects, or that have no event, are skipped without failing the
            // whole load.
            val o = arr.optJSONObject(i) ?: continue
            records.add(recordFromJson(o) ?: continue)
        }
    }

    private fun recordToJson(r: SosAuditRecord): JSONObject {
        val recips = JSONArray().apply { r.recipientUserids.forEach { put(it) } }
        return JSONObject()
            .put("event", r.event)
            .put("ts_ms", r.tsMs)
            .put("group_id", r.groupId)
            .put("group_name", r.groupName)
            .put("what_sent", r.whatSent)
            .put("recipients", recips)
            .put("location_included", r.locationIncluded)
    }

    private fun recordFromJson(o: JSONObject): SosAuditRecord? {
        val event = o.optString("event", "")
        // Event is the only required field. The others fall back to 0, "" or false.
        if (event.isEmpty()) return null
        val recipsArr = o.optJSONArray("recipients")
        val recips = buildList {
            if (recipsArr != null) for (i in 0 until recipsArr.length()) {
                // Missing or empty recipient ids are dropped, so the list holds only non-empty
                // strings.
                recipsArr.optString(i, "").takeIf { it.isNotEmpty() }?.let { add(it) }
            }
        }
        return SosAuditRecord(
            event = event,
            tsMs = o.optLong("ts_ms", 0L),
            groupId = o.optString("group_id", ""),
            groupName = o.optString("group_name", ""),
            whatSent = o.optString("what_sent", ""),
            recipientUserids = recips,
            locationIncluded = o.optBoolean("location_included", false),
        )
    }

    companion object {
        const val SCHEMA_VERSION = 1

        /** Event labels. */
        const val EVENT_START = "sos-start"
        const val EVENT_BEACON = "sos-beacon"
        const val EVENT_STOP = "sos-stop"
        const val EVENT_AUDIO_CLIP = "sos-audio-clip"

        /**
         * Default per-user audit file in the app's files directory, keyed by a
         * sanitized userid.
         */
        fun defaultStoreFile(ctx: Context, userid: String): File {
            // Any character outside letters, digits, "_", "." and "-" becomes "_", so "a/b@c" maps
            // to "sos_audit_a_b_c.json".
            val safe = userid.replace(Regex("[^A-Za-z0-9_.-]"), "_")
            return File(ctx.filesDir, "sos_audit_$safe.json")
        }
    }
}
