/*
 * Stores every identity and the active one's id as one JSON string under a single preferences key,
 * and on first load converts older per-field preference keys into that form. loadOrMigrate reads
 * the blob through parse and jsonToIdentity, and save writes it back through identityToJson. The
 * two must agree on key names for a round trip to keep every field. The legacy path builds one
 * identity, saves it, and only then deletes the old keys; both writes go through apply.
 */
package com.evlarix.android

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Persists the set of identities this device holds, plus which one is
 * currently active. Backed by a single SharedPreferences key holding a
 * JSON blob.
 */
class IdentityRepository(private val prefs: SharedPreferences) {

    /**
     * Nothing here checks that activeId matches an entry in identities; save writes both exactly
     * as given.
     */
    data class Snapshot(
        val activeId: String?,
        val identities: List<StoredIdentity>,
    ) {
        /**
         * Returns the first identity whose id equals activeId, so an activeId that matches no
         * entry gives null, and duplicate ids resolve to the earliest one in the list.
         */
        fun active(): StoredIdentity? = identities.firstOrNull { it.id == activeId }
    }

    /**
     * Loads the stored snapshot, migrating the old single-identity
     * flat-key format into an `identities_v1` entry on first run.
     */
    fun loadOrMigrate(): Snapshot {
        // Once identities_v1 exists it wins outright: the legacy keys are never read again, even
        // when the blob fails to parse.
        val raw = prefs.getString(KEY_IDENTITIES_V1, null)
        if (raw != null) {
            // Any exception from parse, such as a missing identities array or a required field
            // absent in one entry, discards the whole blob rather than just the bad entry, and the
            // stored blob itself is left in place.
            return runCatching {
                parse(raw)
            }.getOrElse {
                // Corrupt blob shouldn't crash startup; treat as empty.
                Snapshot(activeId = null, identities = emptyList())
            }
        }

        // No identities_v1 yet: migrate the legacy flat keys if present.
        val legacyUserid = prefs.getString(LEGACY_KEY_USERID, null)
        val legacyHandle = prefs.getString(LEGACY_KEY_HANDLE, null)
        val legacyPublic = prefs.getString(LEGACY_KEY_PUB, null)
        val legacyPrivate = prefs.getString(LEGACY_KEY_PRIV, null)
        // The default covers an absent key and the elvis makes the nullable result a non-null
        // String, so a migrated identity always has a server URL.
        val legacyServer = prefs.getString(LEGACY_KEY_SERVER, DEFAULT_SERVER_URL)
            ?: DEFAULT_SERVER_URL

        // Userid, handle and both keys must all be present; if any one is missing, nothing is
        // migrated and every legacy key stays untouched.
        if (legacyUserid != null && legacyHandle != null && legacyPublic != null && legacyPrivate != null) {
            // The migrated identity gets a fresh random id, and its label starts out as the
            // handle.
            val migrated = StoredIdentity(
                id = UUID.randomUUID().toString(),
                label = legacyHandle,
                serverUrl = legacyServer,
                userid = legacyUserid,
                handle = legacyHandle,
                publicKey = legacyPublic,
                privateKey = legacyPrivate,
                dob = prefs.getString(LEGACY_KEY_DOB, null),
                contactUserids = csvToSet(prefs.getString(LEGACY_KEY_CONTACTS, "")),
                parentUserids = csvToSet(prefs.getString(LEGACY_KEY_PARENTS, "")),
                blockedUserids = csvToSet(prefs.getString(LEGACY_KEY_BLOCKED, "")),
                locationSharedWith = csvToSet(prefs.getString(LEGACY_KEY_LOC_SHARED, "")),
                locationOn = prefs.getBoolean(LEGACY_KEY_LOC_ON, false),
            )
            // Writing identities_v1 before removing the old keys means the next call takes the
            // parse branch; with apply, later reads in this process see both edits at once while
            // the disk write happens in the background.
            val snapshot = Snapshot(activeId = migrated.id, identities = listOf(migrated))
            save(snapshot)
            // Drop the migrated legacy keys; the server URL key stays.
            prefs.edit()
                .remove(LEGACY_KEY_USERID)
                .remove(LEGACY_KEY_HANDLE)
                .remove(LEGACY_KEY_PUB)
                .remove(LEGACY_KEY_PRIV)
                .remove(LEGACY_KEY_DOB)
                .remove(LEGACY_KEY_CONTACTS)
                .remove(LEGACY_KEY_PARENTS)
                .remove(LEGACY_KEY_BLOCKED)
                .remove(LEGACY_KEY_LOC_SHARED)
                .remove(LEGACY_KEY_LOC_ON)
                .apply()
            return snapshot
        }

        // Neither a blob nor a complete legacy set exists, so nothing is written and the result is
        // empty.
        return Snapshot(activeId = null, identities = emptyList())
    }

    /** Persists the full snapshot to SharedPreferences. */
    fun save(snapshot: Snapshot) {
        val root = JSONObject().apply {
            // JSONObject.NULL keeps the active key present as a JSON null, which parse reads back
            // as a null activeId.
            put("active", snapshot.activeId ?: JSONObject.NULL)
            val arr = JSONArray()
            snapshot.identities.forEach { arr.put(identityToJson(it)) }
            put("identities", arr)
        }
        prefs.edit().putString(KEY_IDENTITIES_V1, root.toString()).apply()
    }

    private fun parse(raw: String): Snapshot {
        val root = JSONObject(raw)
        // An absent key and an explicit null both become null, so blobs without an active entry
        // still load.
        val activeId = if (root.has("active") && !root.isNull("active")) {
            root.getString("active")
        } else {
            null
        }
        // getJSONArray throws when identities is missing or not an array, and loadOrMigrate turns
        // that into an empty snapshot.
        val arr = root.getJSONArray("identities")
        val identities = (0 until arr.length()).map { i -> jsonToIdentity(arr.getJSONObject(i)) }
        return Snapshot(activeId = activeId, identities = identities)
    }

    /**
     * An X25519 field that is null is left out rather than written as null, and jsonToIdentity
     * treats absence and null alike.
     */
    private fun identityToJson(identity: StoredIdentity): JSONObject {
        return JSONObject().apply {
            put("id", identity.id)
            put("label", identity.label)
            put("serverUrl", identity.serverUrl)
            put("userid", identity.userid)
            put("handle", identity.handle)
            put("publicKey", identity.publicKey)
            put("privateKey", identity.privateKey)
            put("dob", identity.dob ?: JSONObject.NULL)
            put("contactUserids", setToJson(identity.contactUserids))
            put("parentUserids", setToJson(identity.parentUserids))
            put("blockedUserids", setToJson(identity.blockedUserids))
            put("locationSharedWith", setToJson(identity.locationSharedWith))
            put("locationOn", identity.locationOn)
            identity.x25519Public?.let { put("x25519Public", it) }
            identity.x25519Private?.let { put("x25519Private", it) }
            identity.x25519UploadedAt?.let { put("x25519UploadedAt", it) }
        }
    }

    private fun jsonToIdentity(obj: JSONObject): StoredIdentity {
        // Id, userid, handle, publicKey and privateKey are required and throw when absent. Label
        // falls back to handle and serverUrl to the default, and each set missing from older blobs
        // becomes empty. The handle lookup in the label fallback runs even when label is present.
        return StoredIdentity(
            id = obj.getString("id"),
            label = obj.optString("label", obj.getString("handle")),
            serverUrl = obj.optString("serverUrl", DEFAULT_SERVER_URL),
            userid = obj.getString("userid"),
            handle = obj.getString("handle"),
            publicKey = obj.getString("publicKey"),
            privateKey = obj.getString("privateKey"),
            dob = if (obj.has("dob") && !obj.isNull("dob")) obj.getString("dob") else null,
            contactUserids = if (obj.has("contactUserids")) jsonToSet(obj.getJSONArray("contactUserids")) else emptySet(),
            parentUserids = if (obj.has("parentUserids")) jsonToSet(obj.getJSONArray("parentUserids")) else emptySet(),
            blockedUserids = if (obj.has("blockedUserids")) jsonToSet(obj.getJSONArray("blockedUserids")) else emptySet(),
            locationSharedWith = if (obj.has("locationSharedWith")) jsonToSet(obj.getJSONArray("locationSharedWith")) else emptySet(),
            locationOn = obj.optBoolean("locationOn", false),
            x25519Public = if (obj.has("x25519Public") && !obj.isNull("x25519Public")) obj.getString("x25519Public") else null,
            x25519Private = if (obj.has("x25519Private") && !obj.isNull("x25519Private")) obj.getString("x25519Private") else null,
            x25519UploadedAt = if (obj.has("x25519UploadedAt") && !obj.isNull("x25519UploadedAt")) obj.getString("x25519UploadedAt") else null,
        )
    }

    companion object {
        const val KEY_IDENTITIES_V1 = "identities_v1"
        /**
         * Used both for legacy data without a server key and for JSON entries lacking serverUrl.
         */
        const val DEFAULT_SERVER_URL = "https://messaging.example"

        // Kept only as readable constants for this one-time migration.
        private const val LEGACY_KEY_USERID = "userid"
        private const val LEGACY_KEY_HANDLE = "handle"
        private const val LEGACY_KEY_PUB = "publicKey"
        private const val LEGACY_KEY_PRIV = "privateKey"
        private const val LEGACY_KEY_SERVER = "serverUrl"
        private const val LEGACY_KEY_DOB = "dob"
        private const val LEGACY_KEY_CONTACTS = "contactUserids"
        private const val LEGACY_KEY_PARENTS = "parentUserids"
        private const val LEGACY_KEY_BLOCKED = "blockedUserids"
        private const val LEGACY_KEY_LOC_SHARED = "locationSharedWith"
        private const val LEGACY_KEY_LOC_ON = "locationOn"

        /**
         * Splits on commas and drops blank parts without trimming the rest: "a,,b, c" yields {"a",
         * "b", " c"}, while null or "" yields an empty set.
         */
        private fun csvToSet(csv: String?): Set<String> {
            return csv?.split(',')?.filter { it.isNotBlank() }?.toSet() ?: emptySet()
        }

        /**
         * Elements are written in the set's iteration order.
         */
        private fun setToJson(set: Set<String>): JSONArray {
            val arr = JSONArray()
            set.forEach { arr.put(it) }
            return arr
        }

        /**
         * Duplicate entries in the stored array collapse into one element of the returned set.
         */
        private fun jsonToSet(arr: JSONArray): Set<String> {
            return (0 until arr.length()).map { arr.getString(it) }.toSet()
        }
    }
}
