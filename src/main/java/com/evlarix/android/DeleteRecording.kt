/*
 * Deletes the recording file; returns true only if it was removed.
 */
package com.evlarix.android

import java.io.File

internal suspend fun deleteRecording(file: File): Boolean = file.delete()
