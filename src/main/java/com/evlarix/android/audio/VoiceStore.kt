package com.evlarix.android.audio

import android.content.Context
import java.io.File

/**
 * Owns the on-disk retained-audio directory `filesDir/voice/`, using the
 * `voice_<sanitized id>.m4a` file naming scheme.
 *
 * All disk ops are best-effort and swallow exceptions internally.
 */
class VoiceStore(private val context: Context) {

    /**
     * Recomputed on each access, and mkdirs runs every time, so the directory is recreated if it
     * was removed.
     */
    private val dir: File get() = File(context.filesDir, "voice").apply { mkdirs() }

    /**
     * Copy [source] into the retained directory under a filename derived from [id]. Returns the
     * retained [File]; on any failure (or if [source] is already retained or missing) returns
     * [source] unchanged.
     */
    fun retainCopy(source: File, id: String): File {
        return try {
            if (!source.exists()) return source
            // Every character other than letters, digits, '_' and '-' becomes '_', so "a/b" and
            // "a:b" share voice_a_b.m4a.
            val safeId = id.replace(Regex("[^A-Za-z0-9_-]"), "_")
            val dest = File(dir, "voice_$safeId.m4a")
            // copyTo with overwrite deletes an existing target before copying, so copying a file
            // onto itself would lose the audio.
            if (dest.absolutePath == source.absolutePath) return source // already retained
            source.copyTo(dest, overwrite = true)
            dest
        } catch (_: Throwable) {
            source
        }
    }

    /** Whether [file] lives directly under the retained directory. */
    fun isRetained(file: File?): Boolean {
        if (file == null) return false
        return try {
            file.parentFile?.absolutePath == dir.absolutePath
        } catch (_: Throwable) {
            false
        }
    }

    /** Delete the retained audio files for the given [ids]. Best-effort per file. */
    fun deleteForIds(ids: Set<String>) {
        if (ids.isEmpty()) return
        val d = dir
        for (id in ids) {
            // Must stay identical to the sanitizing in retainCopy, or these deletes miss their
            // files.
            val safeId = id.replace(Regex("[^A-Za-z0-9_-]"), "_")
            try { File(d, "voice_$safeId.m4a").delete() } catch (_: Throwable) { /* best-effort */ }
        }
    }

    /**
     * Reap retained files not backed by any of [keepIds]. Returns the number deleted. Best-effort.
     */
    fun sweepOrphans(keepIds: Set<String>): Int {
        val d = dir
        // listFiles returns null on an I/O error; that counts as nothing deleted.
        val files = d.listFiles() ?: return 0
        var deleted = 0
        for (f in files) {
            val name = f.name
            // Files outside the voice_*.m4a naming scheme are never touched.
            if (!name.startsWith("voice_") || !name.endsWith(".m4a")) continue
            val id = name.removePrefix("voice_").removeSuffix(".m4a")
            // Names hold only the sanitized form, so each keep id is sanitized before comparing.
            val keep = keepIds.any { it.replace(Regex("[^A-Za-z0-9_-]"), "_") == id }
            if (!keep) {
                if (try { f.delete() } catch (_: Throwable) { false }) deleted++
            }
        }
        return deleted
    }

    /** Delete all retained audio. */
    fun clearAll() {
        // Unlike sweepOrphans, this deletes every file in the directory regardless of name.
        dir.listFiles()?.forEach { try { it.delete() } catch (_: Throwable) { /* best-effort */ } }
    }
}
