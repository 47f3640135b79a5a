package com.evlarix.android.storage

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Write-to-temp + atomic-rename durability primitive.
 *
 * Contract:
 *  - the new content reaches an adjacent `<name>.tmp` and is force-synced
 *    before any rename to the real target,
 *  - the rename uses `StandardCopyOption.ATOMIC_MOVE` where supported,
 *    falling back to a plain replacing move.
 */
internal object DurableFile {

    /** Filename suffix for the temp sibling. */
    const val TMP_SUFFIX: String = ".tmp"

    /**
     * Atomically replace [target] with [bytes] via a write-to-temp +
     * force + atomic-rename sequence. Creates the parent directory if
     * absent. On an I/O failure the temp file is best-effort removed and
     * the original exception propagates.
     */
    @Throws(IOException::class)
    fun writeAtomically(target: File, bytes: ByteArray) {
        // The result of mkdirs is ignored. If the directory is still missing, FileOutputStream
        // throws below and the catch rethrows.
        target.parentFile?.mkdirs()
        // The temp file sits beside the target so the rename stays inside one directory. A
        // leftover temp file from an earlier failed write is overwritten.
        val tmp = File(target.parentFile, target.name + TMP_SUFFIX)
        try {
            FileOutputStream(tmp).use { out ->
                out.write(bytes)
                out.flush()
                // The bytes are forced to the device before the rename, so the target is never
                // renamed onto content still held only in buffers.
                out.fd.sync()
            }
            replace(tmp, target)
        } catch (t: IOException) {
            // Only an IOException triggers this cleanup. The result of delete is ignored so the
            // original exception is what propagates.
            tmp.delete()
            throw t
        }
    }

    /**
     * Moves an unreadable [target] aside to `<name>.unreadable`, so a store that starts empty
     * after a failed load does not overwrite it on its next save.
     */
    fun keepAside(target: File) {
        target.renameTo(File(target.parentFile, target.name + ".unreadable"))
    }

    /** Text convenience overload — UTF-8 only. */
    @Throws(IOException::class)
    fun writeAtomically(target: File, text: String) {
        writeAtomically(target, text.toByteArray(Charsets.UTF_8))
    }

    /**
     * Replace [target] with [tmp] using `ATOMIC_MOVE`. An access-denied
     * move is retried with a short linear backoff; if atomic moves are
     * unsupported or every attempt fails, a plain replacing move is tried,
     * with the last atomic failure attached as suppressed.
     */
    @Throws(IOException::class)
    fun replace(tmp: File, target: File) {
        var lastFailure: IOException? = null
        var attempt = 0
        while (attempt < MAX_ATOMIC_ATTEMPTS) {
            try {
                Files.move(
                    tmp.toPath(),
                    target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
                return
            } catch (e: AtomicMoveNotSupportedException) {
                lastFailure = e
                // An unsupported atomic move will not change on retry, so this goes straight to
                // the plain move.
                break
            } catch (e: AccessDeniedException) {
                lastFailure = e
                attempt++
                if (attempt < MAX_ATOMIC_ATTEMPTS) {
                    try {
                        // The backoff grows 10, 20, … 70 ms after attempts 1 to 7, with no sleep
                        // after the 8th. That is at most 280 ms in total.
                        Thread.sleep(RETRY_BACKOFF_MS * attempt)
                    } catch (interrupted: InterruptedException) {
                        // The interrupt flag is restored for callers, and the interruption is
                        // wrapped so the IOException-only signature holds.
                        Thread.currentThread().interrupt()
                        throw IOException("interrupted replacing $target", interrupted)
                    }
                }
            }
        }
        try {
            // This runs after an unsupported atomic move or eight access-denied failures.
            // Atomicity is not requested here.
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } catch (e: IOException) {
            lastFailure?.let { e.addSuppressed(it) }
            throw e
        }
    }

    private const val MAX_ATOMIC_ATTEMPTS = 8
    private const val RETRY_BACKOFF_MS = 10L
}
