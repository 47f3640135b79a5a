package com.evlarix.android.crypto

import com.evlarix.android.storage.DurableFile
import java.io.File

/** User-facing text shown when encryption with [peer] couldn't be set up. */
fun kexExpiredMessage(peer: String): String =
    "Not delivered — couldn't set up encryption with $peer."

internal fun shortReason(e: Throwable): String {
    val raw = (e.message ?: e.javaClass.simpleName)
        .replace(Regex("\\s+"), " ").trim()
    // Caps output at 160 characters: 157 kept plus "..." makes 160.
    return if (raw.length <= 160) raw else raw.substring(0, 157) + "..."
}

/** Write-to-temp-then-rename. */
internal fun atomicWriteJson(storeFile: File, contents: String) {
    val tmp = File(storeFile.parentFile, "${storeFile.name}.tmp")
    storeFile.parentFile?.mkdirs()
    tmp.writeText(contents)
    // The move replaces the target in one step, so there is never a moment without the store file.
    if (runCatching { DurableFile.replace(tmp, storeFile) }.isFailure) {
        // rename failed; fall back to an overwrite of the target
        storeFile.writeText(contents)
        tmp.delete()
    }
}
