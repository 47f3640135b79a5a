/*
 * Loads an entire file's contents at once; a missing file throws.
 */
package com.evlarix.android

import java.io.File

internal suspend fun readPlaintextBytes(file: File): ByteArray = file.readBytes()
