/*
 * Saves and reloads the inbox items as a JSON array, with one file per identity in the app's files
 * directory. save converts each item with toJson and overwrites the whole file. load parses the
 * file back with toInboxItem, skips entries that fail to parse, and skips items whose attached
 * file no longer exists. Attached files are kept only as absolute paths, and raw bodies as Base64
 * text. Nullable fields are written as JSON null and read back as Kotlin null.
 */
package com.evlarix.android

import android.content.Context
import java.io.File
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the inbox per identity.
 *
 * The inbox metadata is stored in `inbox_<identityId>.json`.
 */
class InboxRepository(private val context: Context) {

    /**
     * identityId goes straight into the file name, so the same id always maps to the same file.
     */
    private fun fileFor(identityId: String) =
        File(context.filesDir, "inbox_$identityId.json")

    fun save(identityId: String, items: List<InboxItem>) {
        val array = JSONArray()
        items.forEach { array.put(it.toJson()) }
        // writeText replaces the previous contents; saving an empty list writes "[]", which load
        // reads back as no items.
        fileFor(identityId).writeText(array.toString())
    }

    fun load(identityId: String): List<InboxItem> {
        val f = fileFor(identityId)
        if (!f.exists()) return emptyList()
        // If the file can't be read or isn't a JSON array, this outer runCatching returns an empty
        // list instead of throwing.
        return runCatching {
            val array = JSONArray(f.readText())
            (0 until array.length()).mapNotNull { i ->
                runCatching { array.getJSONObject(i).toInboxItem() }.getOrNull()
            }.filter { item ->
                // Items without a file (text messages, pings) are always valid.
                // Items with a file are dropped if the file was deleted.
                item.file == null || item.file.exists()
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Removes the identity's whole inbox file; the Boolean result of File.delete is ignored.
     */
    fun delete(identityId: String) {
        fileFor(identityId).delete()
    }

    private fun InboxItem.toJson() = JSONObject().apply {
        put("id",            id)
        put("fromUserid",    fromUserid)
        put("fromHandle",    fromHandle)
        put("receivedAt",    receivedAt)
        // Only the path is stored, so load drops the item once that file is gone.
        put("filePath",      file?.absolutePath ?: JSONObject.NULL)
        put("location", location?.let {
            JSONObject().also { loc ->
                loc.put("latitude",  it.latitude)
                loc.put("longitude", it.longitude)
                // A missing accuracy is written as JSON null, which toInboxItem turns back into
                // null rather than a number.
                loc.put("accuracyM", it.accuracyM ?: JSONObject.NULL)
            }
        } ?: JSONObject.NULL)
        put("pingReceived",  pingReceived)
        put("pingResponded", pingResponded)
        put("textBody",      textBody ?: JSONObject.NULL)
        put("consumed",      consumed)
        // Base64 so no binary bytes are lost when serializing to JSON.
        put("rawBody", rawBody?.let { Base64.getEncoder().encodeToString(it) } ?: JSONObject.NULL)
        put("verifiedHV",    verifiedHV)
        put("isSosAudio",    isSosAudio)
        put("sosAudioGroupId", sosAudioGroupId ?: JSONObject.NULL)
    }

    /**
     * A missing id, fromUserid, fromHandle or receivedAt throws, and load then drops just that
     * entry. Absent flags default to false, and absent nullable fields become null.
     */
    private fun JSONObject.toInboxItem() = InboxItem(
        id             = getString("id"),
        fromUserid     = getString("fromUserid"),
        fromHandle     = getString("fromHandle"),
        receivedAt     = getLong("receivedAt"),
        file           = if (has("filePath") && !isNull("filePath"))
                            File(getString("filePath")) else null,
        location       = if (has("location") && !isNull("location")) {
                            // Inside location, latitude and longitude are required, so a location
                            // without them drops the whole entry.
                            val loc = getJSONObject("location")
                            LocationData(
                                latitude  = loc.getDouble("latitude"),
                                longitude = loc.getDouble("longitude"),
                                accuracyM = if (loc.has("accuracyM") && !loc.isNull("accuracyM"))
                                                loc.optDouble("accuracyM").toFloat() else null,
                            )
                        } else null,
        pingReceived   = optBoolean("pingReceived",  false),
        pingResponded  = optBoolean("pingResponded", false),
        textBody       = if (has("textBody") && !isNull("textBody")) getString("textBody") else null,
        consumed       = optBoolean("consumed", false),
        rawBody        = if (has("rawBody") && !isNull("rawBody"))
                            Base64.getDecoder().decode(getString("rawBody")) else null,
        verifiedHV     = optBoolean("verifiedHV", false),
        isSosAudio     = optBoolean("isSosAudio", false),
        sosAudioGroupId = if (has("sosAudioGroupId") && !isNull("sosAudioGroupId"))
                            getString("sosAudioGroupId") else null,
    )
}
