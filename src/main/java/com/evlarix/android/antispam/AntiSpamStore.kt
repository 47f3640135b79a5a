/*
 * Keeps per-sender anti-spam state in three in-memory maps, which are filled from a JSON file at
 * construction and written back only when save() is called. recordFailure keeps a rolling 24-hour
 * list of failure times per sender. The third failure inside that window sets a silence deadline,
 * which isSilenced and silencedSenders check and drop once it has passed. recordSuccess clears a
 * sender's failures, and the delete-response pair allows one reply per cooldown. Each public
 * instance method is synchronized on the store, so mutations and save() never interleave.
 */
package com.evlarix.android.antispam

import android.content.Context
import com.evlarix.android.storage.DurableFile
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Durable store of the Android client's anti-spam logic:
 *  - Strike counter of failed decryptions (per-sender)
 *  - Silent-ignore deadline (per-sender, epoch sec)
 *  - DELETE_RESPONSE rate-limit cooldown (per-sender, epoch sec)
 *
 * **File format.** JSON, default path `filesDir/antispam_<userid>.json`
 * (per-userid). Atomic write through [DurableFile]. No file-level
 * encryption is done.
 *
 * **Thread-safety.** `@Synchronized` on the public API.
 */
class AntiSpamStore(private val storeFile: File) {

    /**
     * Failure times per sender, in the order they were recorded; after prune runs, the list length
     * is the number of failures in the last WINDOW_SECONDS.
     */
    private val decryptFailures = mutableMapOf<String, MutableList<Long>>()
    /**
     * Expired deadlines stay here until isSilenced or silencedSenders removes them, so save() can
     * write deadlines that have already passed.
     */
    private val silentIgnoreUntil = mutableMapOf<String, Long>()
    /**
     * Holds the time of the last response sent, not the end of the cooldown.
     */
    private val deleteResponseCooldown = mutableMapOf<String, Long>()

    init {
        // A file read/parse error must not crash the constructor.
        try {
            // load clears the maps before parsing, so an exception partway through can leave some
            // entries loaded and others missing.
            load()
        } catch (t: Throwable) {
            // Persistence corrupt → the error is ignored. The next save rewrites it.
        }
    }

    @Synchronized
    fun isSilenced(senderUserid: String, nowSeconds: Long): Boolean {
        val until = silentIgnoreUntil[senderUserid] ?: return false
        // The deadline is exclusive: with until=1000, now=1000 returns false and drops the entry;
        // the drop persists only on the next save().
        if (nowSeconds >= until) {
            silentIgnoreUntil.remove(senderUserid)
            return false
        }
        return true
    }

    /** Returns true if the number of failures in the window reached the threshold (sender silenced). */
    @Synchronized
    fun recordFailure(senderUserid: String, nowSeconds: Long): Boolean {
        val list = decryptFailures.getOrPut(senderUserid) { mutableListOf() }
        // Pruning happens before the add. With earlier failures at 0 and 50000 and a new one at
        // 90000, the cutoff is 3600, so 0 is dropped, the size is 2 and the sender is not
        // silenced.
        prune(list, nowSeconds)
        list.add(nowSeconds)
        // While three or more failures remain in the window, each further failure moves the
        // deadline forward again.
        if (list.size >= STRIKE_THRESHOLD) {
            silentIgnoreUntil[senderUserid] = nowSeconds + SILENCE_DURATION_SECONDS
            return true
        }
        return false
    }

    @Synchronized
    fun recordSuccess(senderUserid: String) {
        decryptFailures.remove(senderUserid)
    }

    @Synchronized
    fun canSendDeleteResponse(senderUserid: String, nowSeconds: Long): Boolean {
        val last = deleteResponseCooldown[senderUserid] ?: return true
        // With last=100, sending is allowed again from now=400.
        return nowSeconds >= last + DELETE_RESPONSE_COOLDOWN_SECONDS
    }

    @Synchronized
    fun recordDeleteResponseSent(senderUserid: String, nowSeconds: Long) {
        deleteResponseCooldown[senderUserid] = nowSeconds
    }

    @Synchronized
    fun failureCount(senderUserid: String, nowSeconds: Long): Int {
        val list = decryptFailures[senderUserid] ?: return 0
        prune(list, nowSeconds)
        return list.size
    }

    /** Returns a snapshot of the silenced deadlines (epoch sec) for UI/diagnostics. */
    @Synchronized
    fun silencedSenders(nowSeconds: Long): Map<String, Long> {
        val out = mutableMapOf<String, Long>()
        val iter = silentIgnoreUntil.iterator()
        while (iter.hasNext()) {
            val (peer, until) = iter.next()
            if (nowSeconds >= until) {
                iter.remove()
            } else {
                out[peer] = until
            }
        }
        return out
    }

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun save() {
        // load never reads this version field.
        val root = JSONObject().put("version", 1)

        val failures = JSONObject()
        for ((peer, times) in decryptFailures) {
            // Lists emptied by prune are left out of the file.
            if (times.isEmpty()) continue
            val arr = JSONArray()
            for (t in times) arr.put(t)
            failures.put(peer, arr)
        }
        root.put("decrypt_failures", failures)

        val silence = JSONObject()
        for ((peer, until) in silentIgnoreUntil) {
            silence.put(peer, until)
        }
        root.put("silent_ignore_until", silence)

        val cooldown = JSONObject()
        for ((peer, lastResp) in deleteResponseCooldown) {
            cooldown.put(peer, lastResp)
        }
        root.put("delete_response_cooldown", cooldown)

        DurableFile.writeAtomically(storeFile, root.toString())
    }

    @Synchronized
    @Throws(JSONException::class)
    fun load() {
        // A missing file leaves the current maps untouched, but a blank file leaves them empty.
        if (!storeFile.exists()) return
        decryptFailures.clear()
        silentIgnoreUntil.clear()
        deleteResponseCooldown.clear()

        val raw = storeFile.readText()
        if (raw.isBlank()) return
        val root = JSONObject(raw)

        root.optJSONObject("decrypt_failures")?.let { failures ->
            for (peer in failures.keys()) {
                val arr = failures.optJSONArray(peer) ?: continue
                val list = mutableListOf<Long>()
                // getLong throws JSONException on a non-numeric entry, which the constructor
                // swallows.
                for (i in 0 until arr.length()) list.add(arr.getLong(i))
                if (list.isNotEmpty()) decryptFailures[peer] = list
            }
        }
        root.optJSONObject("silent_ignore_until")?.let { silence ->
            for (peer in silence.keys()) {
                silentIgnoreUntil[peer] = silence.getLong(peer)
            }
        }
        root.optJSONObject("delete_response_cooldown")?.let { cooldown ->
            for (peer in cooldown.keys()) {
                deleteResponseCooldown[peer] = cooldown.getLong(peer)
            }
        }
    }

    private fun prune(list: MutableList<Long>, nowSeconds: Long) {
        // Entries exactly at the cutoff are kept, because only times strictly below it are
        // removed.
        val cutoff = nowSeconds - WINDOW_SECONDS
        val iter = list.iterator()
        while (iter.hasNext()) {
            if (iter.next() < cutoff) iter.remove()
        }
    }

    companion object {
        const val STRIKE_THRESHOLD: Int = 3
        const val WINDOW_SECONDS: Long = 24 * 60 * 60
        const val SILENCE_DURATION_SECONDS: Long = 24 * 60 * 60
        const val DELETE_RESPONSE_COOLDOWN_SECONDS: Long = 5 * 60

        /**
         * Helper for the app: returns the standard file for anti-spam
         * persistence of a given user-id.
         */
        fun defaultStoreFile(ctx: Context, userid: String): File {
            // Every character other than letters, digits, underscore, dot and hyphen becomes an
            // underscore, so "a@b" becomes "antispam_a_b.json".
            val safe = userid.replace(Regex("[^A-Za-z0-9_.-]"), "_")
            return File(ctx.filesDir, "antispam_$safe.json")
        }
    }
}
