package com.evlarix.android.blurt

import android.content.Context
import com.evlarix.android.storage.DurableFile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistent operation-intent record for the contact lifecycle.
 *
 * Pending deletes (with the notice that asked for each), pending renames and per-contact status are
 * recorded here and written through to disk on every change.
 */
class ContactActionStore(private val storeFile: File) {

    private val pendingDelete = mutableSetOf<String>()
    private val pendingDeleteNotice = mutableMapOf<String, Pair<String, String>>() // userid -> (handle, notice)
    private val pendingRename = mutableMapOf<String, String>() // old -> new
    private val contactStatus = mutableMapOf<String, String>()

    init {
        // Load errors are swallowed. A failure after the JSON parses can leave the collections
        // partly filled. The unreadable file is moved aside to `<name>.unreadable`, so the next
        // save does not overwrite what it held.
        runCatching { load() }.onFailure { DurableFile.keepAside(storeFile) }
    }

    /**
     * Marking always saves, even when the userid is already pending. Clearing saves only when
     * something was removed.
     */
    @Synchronized fun markPendingDelete(userid: String, senderHandle: String, notice: String) {
        pendingDelete.add(userid); pendingDeleteNotice[userid] = senderHandle to notice; save()
    }
    @Synchronized fun clearPendingDelete(userid: String) {
        if (pendingDelete.remove(userid) or (pendingDeleteNotice.remove(userid) != null)) save()
    }
    @Synchronized fun isPendingDelete(userid: String): Boolean = userid in pendingDelete
    /** The sender's handle and the account-delete notice kept with a pending delete, for offering it again. */
    @Synchronized fun pendingDeleteNotice(userid: String): Pair<String, String>? = pendingDeleteNotice[userid]
    /**
     * The snapshots are copies, so callers can iterate them without holding the lock.
     */
    @Synchronized fun pendingDeleteSnapshot(): Set<String> = pendingDelete.toSet()

    @Synchronized fun markPendingRename(oldUserid: String, newUserid: String) {
        // There is at most one pending rename per old userid; marking again replaces the target.
        pendingRename[oldUserid] = newUserid; save()
    }
    @Synchronized fun clearPendingRename(oldUserid: String) {
        if (pendingRename.remove(oldUserid) != null) save()
    }
    @Synchronized fun pendingRenamesSnapshot(): Map<String, String> = pendingRename.toMap()

    @Synchronized fun setStatus(userid: String, status: String) { contactStatus[userid] = status; save() }
    @Synchronized fun clearStatus(userid: String) { if (contactStatus.remove(userid) != null) save() }
    @Synchronized fun statusFor(userid: String): String? = contactStatus[userid]
    @Synchronized fun statusSnapshot(): Map<String, String> = contactStatus.toMap()

    @Synchronized
    private fun save() {
        val root = JSONObject().put("version", 1)
        root.put("pending_delete", JSONArray(pendingDelete.toList()))
        root.put("pending_delete_notice", JSONObject().apply {
            for ((k, v) in pendingDeleteNotice) put(k, JSONObject().put("handle", v.first).put("notice", v.second))
        })
        root.put("pending_rename", JSONObject().apply {
            for ((k, v) in pendingRename) put(k, v)
        })
        root.put("contact_status", JSONObject().apply {
            for ((k, v) in contactStatus) put(k, v)
        })
        // The whole file is rewritten on every change, through a temp file renamed over it, so a
        // kill mid-write leaves the old file whole.
        DurableFile.writeAtomically(storeFile, root.toString())
    }

    @Synchronized
    private fun load() {
        if (!storeFile.exists()) return
        val raw = storeFile.readText()
        if (raw.isBlank()) return
        val root = JSONObject(raw)
        // Clearing happens only after the JSON parses, so unparseable text leaves the current
        // state untouched.
        pendingDelete.clear(); pendingDeleteNotice.clear(); pendingRename.clear(); contactStatus.clear()
        root.optJSONArray("pending_delete")?.let { a ->
            for (i in 0 until a.length()) pendingDelete.add(a.getString(i))
        }
        root.optJSONObject("pending_delete_notice")?.let { o ->
            for (k in o.keys()) o.getJSONObject(k).let { n -> pendingDeleteNotice[k] = n.getString("handle") to n.getString("notice") }
        }
        root.optJSONObject("pending_rename")?.let { o ->
            val keys = o.keys()
            while (keys.hasNext()) { val k = keys.next(); pendingRename[k] = o.getString(k) }
        }
        root.optJSONObject("contact_status")?.let { o ->
            val keys = o.keys()
            while (keys.hasNext()) { val k = keys.next(); contactStatus[k] = o.getString(k) }
        }
    }

    companion object {
        const val STATUS_ARCHIVED = "archived"
        const val STATUS_USER_DELETED = "user_deleted"
        const val STATUS_USER_RENAMED = "user_renamed"

        fun defaultStoreFile(ctx: Context, userid: String): File {
            // This uses the same sanitising as the channel store with a different prefix, so one
            // user's two files sit side by side in filesDir.
            val safe = userid.replace(Regex("[^A-Za-z0-9_.-]"), "_")
            return File(ctx.filesDir, "contact_action_$safe.json")
        }
    }
}
