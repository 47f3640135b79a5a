package com.evlarix.android.diag

import com.evlarix.android.BuildConfig
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit

/** [CrashTraceIo] on two files in [dir]: the last crash's trace and the fingerprint of the dismissed banner. */
class FileCrashTraceIo(dir: File) : CrashTraceIo {
    private val traceFile = File(dir, "crash_trace.txt")
    private val dismissedFile = File(dir, "crash_banner_dismissed.txt")

    override fun readTrace(): String? = traceFile.takeIf { it.exists() }?.readText()

    override fun deleteTrace() {
        traceFile.delete()
    }

    override fun readDismissedFingerprint(): String? = dismissedFile.takeIf { it.exists() }?.readText()

    override fun writeDismissedFingerprint(fingerprint: String) = dismissedFile.writeText(fingerprint)

    fun writeTrace(trace: String) = traceFile.writeText(trace)
}

/** A crash trace headed by the Build: and Time: lines that [parseCrashTraceFacts] reads. */
fun crashTraceText(thread: Thread, error: Throwable, time: Instant): String =
    "Build: v${BuildConfig.VERSION_NAME} code ${BuildConfig.VERSION_CODE}\n" +
        "Time: ${time.truncatedTo(ChronoUnit.SECONDS)}\n" +
        "Thread: ${thread.name}\n\n" +
        error.stackTraceToString()

/**
 * Writes the trace of an uncaught exception to [io], then hands the exception on to the handler
 * that was there before (which ends the process on Android).
 */
class CrashTraceHandler(
    private val io: FileCrashTraceIo,
    private val next: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, error: Throwable) {
        runCatching { io.writeTrace(crashTraceText(thread, error, Instant.now())) }
        if (next != null) {
            next.uncaughtException(thread, error)
        } else {
            System.err.print("Exception in thread \"${thread.name}\" ")
            error.printStackTrace()
        }
    }

    companion object {
        /** Makes the process's uncaught exceptions leave their trace in [dir]; installing again replaces it. */
        fun install(dir: File) {
            val current = Thread.getDefaultUncaughtExceptionHandler()
            val next = if (current is CrashTraceHandler) current.next else current
            Thread.setDefaultUncaughtExceptionHandler(CrashTraceHandler(FileCrashTraceIo(dir), next))
        }
    }
}
