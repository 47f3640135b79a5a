/*
 * Reads a whole file into memory as one byte array.
 */
package com.evlarix.android

import java.io.File

internal suspend fun readM4aBytes(file: File): ByteArray = file.readBytes()
