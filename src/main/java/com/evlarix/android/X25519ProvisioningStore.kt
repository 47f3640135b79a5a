/*
 * Keeps the provisioning record in memory behind synchronized accessors and mirrors it to a JSON
 * file. The constructor loads any existing file. Each set replaces the record and saves at once,
 * so the file follows every transition. With no file, save and load return early.
 */
package com.evlarix.android

import java.io.File
import org.json.JSONObject

/**
 * Persists the [X25519ProvisioningRecord] as JSON (the last-known-state mirror). A null file keeps
 * the record in memory only.
 */
internal class X25519ProvisioningStore(private val storeFile: File?) {

    private var record: X25519ProvisioningRecord = X25519ProvisioningRecord()

    init {
        // A missing or unreadable file leaves the default record.
        runCatching { load() }
    }

    @Synchronized
    fun get(): X25519ProvisioningRecord = record

    @Synchronized
    fun set(next: X25519ProvisioningRecord) {
        record = next
        // Saving happens after the record is replaced, so if the write throws, the caller sees the
        // exception while memory already holds the new record.
        save()
    }

    @Synchronized
    fun save() {
        val file = storeFile ?: return
        val root = JSONObject().put("version", 1).put("state", record.state.code)
        record.uploadAttemptedAtMs?.let { root.put("uploadAttemptedAtMs", it) }
        record.uploadedAtMs?.let { root.put("uploadedAtMs", it) }
        record.verifiedAtMs?.let { root.put("verifiedAtMs", it) }
        record.lastError?.let { root.put("lastError", it) }
        file.parentFile?.mkdirs()
        // The JSON goes to a sibling .tmp file first, which is then renamed over the target. If
        // the rename fails, the target is written directly and the temp file is deleted.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(root.toString())
        if (file.exists()) file.delete()
        if (!tmp.renameTo(file)) file.writeText(root.toString()).also { tmp.delete() }
    }

    @Synchronized
    fun load() {
        val file = storeFile ?: return
        if (!file.exists()) return
        val text = file.readText()
        if (text.isBlank()) return
        val root = JSONObject(text)
        // An absent or unknown state code maps to S0, so an unrecognised state restarts
        // provisioning.
        record = X25519ProvisioningRecord(
            state = X25519State.fromCode(if (root.has("state")) root.getString("state") else null),
            uploadAttemptedAtMs = if (root.has("uploadAttemptedAtMs")) root.getLong("uploadAttemptedAtMs") else null,
            uploadedAtMs = if (root.has("uploadedAtMs")) root.getLong("uploadedAtMs") else null,
            verifiedAtMs = if (root.has("verifiedAtMs")) root.getLong("verifiedAtMs") else null,
            lastError = if (root.has("lastError")) root.getString("lastError") else null,
        )
    }
}
