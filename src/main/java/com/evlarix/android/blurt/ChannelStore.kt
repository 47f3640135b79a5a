package com.evlarix.android.blurt

import android.content.Context
import com.evlarix.android.storage.DurableFile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persisted directory of private/public channels this user belongs
 * to. Held in process memory + written through to
 * `<filesDir>/channels_<sanitised_userid>.json` so channel keys and
 * membership metadata survive process death.
 *
 * **All mutations are `synchronized` on the store and persisted
 * synchronously**; the full file is rewritten on every change.
 */
class ChannelStore(private val storeFile: File) {

    private val byId = mutableMapOf<String, StoredChannel>()

    init {
        // A failed load, whether from an unreadable file or malformed JSON, leaves the store empty
        // rather than half-filled. The next mutation then rewrites the file from that empty map.
        runCatching { load() }.onFailure { byId.clear() }
    }

    /** Upsert a channel-info snapshot from a server response. The
     * content key is kept if the caller doesn't supply one, and
     * `keyedMembers` is always carried over from the existing entry. */
    @Synchronized
    fun upsert(channel: Channel): StoredChannel {
        val existing = byId[channel.id]
        // The content key falls back to the stored one only when the snapshot has none.
        // `keyedMembers` always comes from the existing entry, so a channel seen for the first
        // time starts with an empty set.
        val stored = StoredChannel(
            id = channel.id,
            name = channel.name,
            ownerUserid = channel.ownerUserid,
            visibility = channel.visibility,
            myRole = channel.myRole,
            members = channel.members,
            contentKeyB64 = channel.contentKeyB64 ?: existing?.contentKeyB64,
            keyedMembers = existing?.keyedMembers ?: emptySet(),
        )
        byId[channel.id] = stored
        // Every mutation rewrites the whole file while holding the store lock, so saves never
        // interleave.
        save()
        return stored
    }

    @Synchronized
    fun get(channelId: String): StoredChannel? = byId[channelId]

    /** Cheap clone — caller can safely iterate. */
    @Synchronized
    fun list(): List<StoredChannel> = byId.values.sortedByDescending { it.id }

    @Synchronized
    fun delete(channelId: String): Boolean {
        // The file is written only when an entry was actually removed.
        val removed = byId.remove(channelId) != null
        if (removed) save()
        return removed
    }

    /** Replace just the content key. Does NOT clear the
     * `keyedMembers` set. */
    @Synchronized
    fun setContentKey(channelId: String, contentKeyB64: String?): Boolean {
        val c = byId[channelId] ?: return false
        byId[channelId] = c.copy(contentKeyB64 = contentKeyB64)
        save()
        return true
    }

    /** Mark a userid as keyed for this channel. No-op if already set. */
    @Synchronized
    fun markKeyed(channelId: String, userid: String): Boolean {
        val c = byId[channelId] ?: return false
        // An already-keyed userid returns true without touching disk, so repeated calls are cheap.
        if (userid in c.keyedMembers) return true
        byId[channelId] = c.copy(keyedMembers = c.keyedMembers + userid)
        save()
        return true
    }

    /** Replace the member-list snapshot in the cache. */
    @Synchronized
    fun setMembers(channelId: String, members: List<ChannelMemberRef>): Boolean {
        val c = byId[channelId] ?: return false
        byId[channelId] = c.copy(members = members)
        save()
        return true
    }

    @Synchronized
    fun save() {
        val arr = JSONArray()
        for (c in byId.values) arr.put(c.toJson())
        val root = JSONObject().put("version", SCHEMA_VERSION).put("channels", arr)
        DurableFile.writeAtomically(storeFile, root.toString())
    }

    @Synchronized
    fun load() {
        // Clearing first makes a reload replace the in-memory state instead of merging into it.
        byId.clear()
        if (!storeFile.exists()) return
        val raw = storeFile.readText()
        if (raw.isBlank()) return
        val root = JSONObject(raw)
        // The "version" field is not checked. A file without a "channels" array loads as an empty
        // store.
        val arr = root.optJSONArray("channels") ?: return
        for (i in 0 until arr.length()) {
            // A malformed entry is skipped instead of failing the whole load. With duplicate ids,
            // the later entry wins.
            val obj = arr.optJSONObject(i) ?: continue
            val c = obj.toStoredChannelOrNull() ?: continue
            byId[c.id] = c
        }
    }

    private fun StoredChannel.toJson(): JSONObject {
        val membersArr = JSONArray()
        for (m in members) {
            membersArr.put(
                JSONObject()
                    .put("userid", m.userid)
                    .put("role", m.role.wire),
            )
        }
        val keyedArr = JSONArray()
        for (u in keyedMembers) keyedArr.put(u)
        return JSONObject()
            .put("id", id)
            .put("name", name)
            .put("owner_userid", ownerUserid)
            .put("visibility", visibility.wire)
            .put("my_role", myRole.wire)
            .put("members", membersArr)
            .put("content_key_b64", contentKeyB64 ?: JSONObject.NULL)
            .put("keyed_members", keyedArr)
    }

    private fun JSONObject.toStoredChannelOrNull(): StoredChannel? {
        // Entries without a non-empty id cannot be keyed in the map and are dropped.
        val id = optString("id", "").takeIf { it.isNotEmpty() } ?: return null
        val membersArr = optJSONArray("members")
        val members = membersArr?.let { m ->
            (0 until m.length()).mapNotNull { i ->
                val mo = m.optJSONObject(i) ?: return@mapNotNull null
                val uid = mo.optString("userid", "").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                val role = ChannelRole.fromWire(mo.optString("role", "member"))
                ChannelMemberRef(userid = uid, role = role)
            }
        } ?: emptyList()
        val keyedArr = optJSONArray("keyed_members")
        val keyed = keyedArr?.let { k ->
            (0 until k.length()).mapNotNull { i -> k.optString(i, "").takeIf { it.isNotEmpty() } }.toSet()
        } ?: emptySet()
        // `isNull` is true for both an absent field and an explicit null. An empty string is also
        // read as no key.
        val key = if (isNull("content_key_b64")) null else optString("content_key_b64", "").takeIf { it.isNotEmpty() }
        return StoredChannel(
            id = id,
            name = optString("name", ""),
            ownerUserid = optString("owner_userid", ""),
            visibility = ChannelVisibility.fromWire(optString("visibility", "private")),
            myRole = ChannelRole.fromWire(optString("my_role", "member")),
            members = members,
            contentKeyB64 = key,
            keyedMembers = keyed,
        )
    }

    companion object {
        const val SCHEMA_VERSION = 1

        /** Default store file path; the userid is sanitised for use
         * in a file name. */
        fun defaultStoreFile(ctx: Context, userid: String): File {
            // Every character outside letters, digits, `_`, `.` and `-` becomes `_`, e.g. "a@b/c"
            // gives "channels_a_b_c.json".
            val safe = userid.replace(Regex("[^A-Za-z0-9_.-]"), "_")
            return File(ctx.filesDir, "channels_$safe.json")
        }
    }
}
