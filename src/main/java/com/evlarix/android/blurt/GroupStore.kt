/*
 * Keeps contact groups in an in-memory map keyed by group id and mirrors the whole map to one JSON
 * file. The constructor loads the file once. Each mutating method changes the map and then calls
 * save, which serializes every group through groupToJson and rewrites the file; load parses it
 * back through groupFromJson. Local edits bump a group's version, whereas upsertFromDescriptor
 * stores whatever version it is handed. setSafetyCircle moves the safety-circle flag to one group
 * and clears it on every other group.
 */
package com.evlarix.android.blurt

import android.content.Context
import com.evlarix.android.storage.DurableFile
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persisted store of contact groups, kept as a JSON file.
 *
 * Thread-safe — every public method is [Synchronized].
 */
class GroupStore(private val storeFile: File) {
    /**
     * Holds every known group; mutableMapOf keeps insertion order, which decides iteration order
     * in save, in safetyCircle and among groups with equal createdAtMs in listGroups.
     */
    private val byId = mutableMapOf<String, ContactGroup>()

    /**
     * Any load failure, including malformed JSON, starts the store empty. The unreadable file is
     * first moved aside to `<name>.unreadable`, so the next save, which writes only the groups held
     * in memory, does not overwrite the saved groups.
     */
    init {
        try {
            load()
        } catch (e: Throwable) {
            byId.clear()
            DurableFile.keepAside(storeFile)
        }
    }

    companion object {
        const val SCHEMA_VERSION = 1

        fun defaultStoreFile(ctx: Context, userid: String): File {
            // Each character outside letters, digits, underscore, dot and hyphen becomes an
            // underscore, so a user id like "a b/c" gives the file name contact_groups_a_b_c.json.
            val safe = userid.replace(Regex("[^A-Za-z0-9_.-]"), "_")
            return File(ctx.filesDir, "contact_groups_$safe.json")
        }
    }

    @Synchronized
    fun createGroup(
        name: String,
        ownerUserid: String,
        members: List<GroupMember> = emptyList(),
        isSafetyCircle: Boolean = false,
        perContactPermissions: Map<String, ContactPermissions> = emptyMap(),
        sosAudioEvery15s: Boolean = false,
        nowMs: Long = System.currentTimeMillis(),
    ): ContactGroup {
        // A new group always starts at version 1 with a random UUID id, and its created and
        // updated times are both nowMs.
        val group = ContactGroup(
            groupId = UUID.randomUUID().toString(),
            name = name,
            ownerUserid = ownerUserid,
            members = members,
            version = 1,
            isSafetyCircle = isSafetyCircle,
            perContactPermissions = perContactPermissions,
            sosAudioEvery15s = sosAudioEvery15s,
            createdAtMs = nowMs,
            updatedAtMs = nowMs,
        )
        byId[group.groupId] = group
        save()
        return group
    }

    @Synchronized
    fun listGroups(): List<ContactGroup> = byId.values.sortedBy { it.createdAtMs }

    @Synchronized
    fun getGroup(groupId: String): ContactGroup? = byId[groupId]

    /** Replaces a group, bumping version + updated_at_ms. Returns false if id unknown. */
    @Synchronized
    fun updateGroup(updated: ContactGroup, nowMs: Long = System.currentTimeMillis()): Boolean {
        // Unknown ids return false without touching the map or the file.
        val existing = byId[updated.groupId] ?: return false
        // The new version comes from the stored copy, not from updated.version: a stored version
        // of 3 becomes 4 whatever the caller passed.
        byId[updated.groupId] = updated.copy(
            version = existing.version + 1,
            updatedAtMs = nowMs,
        )
        save()
        return true
    }

    /**
     * Inserts a descriptor received over the wire. Caller is responsible for the
     * "should upsert" decision (see [GroupFlows.shouldUpsertGroup]) — this just persists.
     */
    @Synchronized
    fun upsertFromDescriptor(group: ContactGroup): ContactGroup {
        // Replaces any existing entry wholesale and keeps the descriptor's version as given, with
        // no bump.
        byId[group.groupId] = group
        save()
        return group
    }

    @Synchronized
    fun deleteGroup(groupId: String): Boolean {
        val removed = byId.remove(groupId) != null
        // The file is rewritten only when something was actually removed.
        if (removed) save()
        return removed
    }

    /** One-SC invariant — sets the flag on `groupId` and clears it on every other group. */
    @Synchronized
    fun setSafetyCircle(groupId: String, nowMs: Long = System.currentTimeMillis()): Boolean {
        if (!byId.containsKey(groupId)) return false
        var changed = false
        // Iterates over a snapshot, so writing replaced entries back into byId does not change the
        // map being looped over.
        for ((id, g) in byId.toMap()) {
            val shouldBe = id == groupId
            // Only groups whose flag actually flips get a version bump. For flagged A and
            // unflagged B, setSafetyCircle(B) bumps both; calling it again changes nothing and
            // skips the save but still returns true.
            if (g.isSafetyCircle != shouldBe) {
                byId[id] = g.copy(
                    version = g.version + 1,
                    isSafetyCircle = shouldBe,
                    updatedAtMs = nowMs,
                )
                changed = true
            }
        }
        if (changed) save()
        return true
    }

    @Synchronized
    fun safetyCircle(): ContactGroup? = byId.values.firstOrNull { it.isSafetyCircle }

    @Synchronized
    fun save() {
        val arr = JSONArray()
        for (g in byId.values) arr.put(groupToJson(g))
        val root = JSONObject()
            .put("version", SCHEMA_VERSION)
            .put("groups", arr)
        // The whole store is serialized on every call, so the file always reflects the complete
        // in-memory map.
        DurableFile.writeAtomically(storeFile, root.toString())
    }

    @Synchronized
    fun load() {
        // Clearing first means a missing or blank file leaves the store empty rather than keeping
        // stale entries; any exception from reading or parsing propagates to the caller.
        byId.clear()
        if (!storeFile.exists()) return
        val text = storeFile.readText()
        if (text.isBlank()) return
        val root = JSONObject(text)
        val arr = root.optJSONArray("groups") ?: return
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val g = groupFromJson(o) ?: continue
            // A later entry with the same group id replaces an earlier one.
            byId[g.groupId] = g
        }
    }

    /**
     * Uses the same snake_case keys that groupFromJson reads back.
     */
    private fun groupToJson(g: ContactGroup): JSONObject {
        val members = JSONArray()
        for (m in g.members) {
            members.put(JSONObject().put("userid", m.userid).put("display_name", m.displayName))
        }
        val perms = JSONObject()
        for ((uid, p) in g.perContactPermissions) {
            perms.put(
                uid,
                JSONObject()
                    .put("can_see_location", p.canSeeLocation)
                    .put("can_receive_sos", p.canReceiveSos),
            )
        }
        return JSONObject()
            .put("group_id", g.groupId)
            .put("name", g.name)
            .put("owner_userid", g.ownerUserid)
            .put("members", members)
            .put("version", g.version)
            .put("is_safety_circle", g.isSafetyCircle)
            .put("per_contact_permissions", perms)
            .put("sos_audio_every_15s", g.sosAudioEvery15s)
            .put("created_at_ms", g.createdAtMs)
            .put("updated_at_ms", g.updatedAtMs)
    }

    private fun groupFromJson(o: JSONObject): ContactGroup? {
        val id = o.optString("group_id", "")
        // Entries without a non-empty group_id are dropped by load.
        if (id.isEmpty()) return null
        val membersArr = o.optJSONArray("members")
        val members = if (membersArr == null) emptyList() else (0 until membersArr.length()).mapNotNull { i ->
            val mo = membersArr.optJSONObject(i) ?: return@mapNotNull null
            val uid = mo.optString("userid", "")
            // Members with an empty userid are skipped, and a missing display_name falls back to
            // the userid.
            if (uid.isEmpty()) null else GroupMember(uid, mo.optString("display_name", uid))
        }
        val permsObj = o.optJSONObject("per_contact_permissions")
        val perms = mutableMapOf<String, ContactPermissions>()
        if (permsObj != null) {
            val keys = permsObj.keys()
            while (keys.hasNext()) {
                val uid = keys.next()
                val po = permsObj.optJSONObject(uid) ?: continue
                perms[uid] = ContactPermissions(
                    canSeeLocation = po.optBoolean("can_see_location", true),
                    canReceiveSos = po.optBoolean("can_receive_sos", true),
                )
            }
        }
        // Absent fields fall back to an empty name and owner, version 1, unflagged, and zero
        // timestamps.
        return ContactGroup(
            groupId = id,
            name = o.optString("name", ""),
            ownerUserid = o.optString("owner_userid", ""),
            members = members,
            version = o.optInt("version", 1),
            isSafetyCircle = o.optBoolean("is_safety_circle", false),
            perContactPermissions = perms,
            sosAudioEvery15s = o.optBoolean("sos_audio_every_15s", false),
            createdAtMs = o.optLong("created_at_ms", 0L),
            updatedAtMs = o.optLong("updated_at_ms", 0L),
        )
    }
}
