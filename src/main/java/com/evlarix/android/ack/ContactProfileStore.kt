package com.evlarix.android.ack

import android.content.Context
import com.evlarix.android.storage.DurableFile
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * Per-contact feature flags observed from contact profiles.
 *
 * On-disk schema, `<filesDir>/contact_features.json`:
 * ```
 * {
 *   "version": 1,
 *   "contacts": [
 *     {"userid": "u-...", "supports_ack": true, "last_seen_at_ms": 1715700000000}
 *   ]
 * }
 * ```
 */
class ContactProfileStore(private val storeFile: File) {

    data class Features(val supportsAck: Boolean, val lastSeenAtMs: Long)

    private val byUserid: MutableMap<String, Features> = mutableMapOf()

    init {
        /**
         * Any load failure, such as bad JSON or an IO error, leaves an empty store instead of
         * failing construction. The next save overwrites the file.
         */
        runCatching { load() }
            .onFailure { byUserid.clear() }
    }

    /** Record a profile observation. Empty feature sets are ignored. */
    @Synchronized
    fun observeSenderFeatures(
        userid: String,
        senderFeatures: Set<String>,
        nowMs: Long = System.currentTimeMillis()
    ) {
        // An empty set carries no information, so the previous record is kept rather than cleared.
        if (senderFeatures.isEmpty()) return
        val supports = senderFeatures.contains(AckConfig.FEATURE_TOKEN_ACK)
        // This replaces the earlier record, so a later profile without "ack" turns support off.
        byUserid[userid] = Features(supports, nowMs)
        // Every change rewrites the whole file while holding this object's lock.
        save()
    }

    /** Returns true only when the most recent observation advertised ack. */
    @Synchronized
    fun supportsAck(userid: String): Boolean = byUserid[userid]?.supportsAck == true

    /** Inspect a single record. Returns null when no observation exists. */
    @Synchronized
    fun get(userid: String): Features? = byUserid[userid]

    /** Snapshot the entire store. */
    @Synchronized
    fun snapshot(): Map<String, Features> = byUserid.toMap()

    /** Drop a single contact's record. */
    @Synchronized
    fun remove(userid: String) {
        // The file is written only when a record was actually removed.
        if (byUserid.remove(userid) != null) save()
    }

    /** Persist the store to disk. Called automatically after changes. */
    @Synchronized
    fun save() {
        val arr = JSONArray()
        for ((uid, feat) in byUserid) {
            arr.put(
                JSONObject()
                    .put("userid", uid)
                    .put("supports_ack", feat.supportsAck)
                    .put("last_seen_at_ms", feat.lastSeenAtMs)
            )
        }
        val root = JSONObject()
            .put("version", 1)
            .put("contacts", arr)
        DurableFile.writeAtomically(storeFile, root.toString())
    }

    /** Load the store from disk. Called automatically on construction. */
    @Synchronized
    @Throws(JSONException::class)
    fun load() {
        // Clearing first makes a reload reflect only the file. A missing or blank file yields an
        // empty store.
        byUserid.clear()
        if (!storeFile.exists()) return
        val text = storeFile.readText()
        if (text.isBlank()) return
        // Malformed text throws JSONException here. The "version" field is never checked.
        val root = JSONObject(text)
        val arr = root.optJSONArray("contacts") ?: return
        for (i in 0 until arr.length()) {
            // Non-object entries and blank userids are skipped. Missing flags default to false and
            // 0, and a duplicate userid keeps the later entry.
            val o = arr.optJSONObject(i) ?: continue
            val uid = o.optString("userid", "")
            if (uid.isBlank()) continue
            byUserid[uid] = Features(
                supportsAck = o.optBoolean("supports_ack", false),
                lastSeenAtMs = o.optLong("last_seen_at_ms", 0L)
            )
        }
    }

    companion object {
        /** Default store location relative to the app's files dir. */
        fun defaultStoreFile(ctx: Context): File = File(ctx.filesDir, "contact_features.json")
    }
}
