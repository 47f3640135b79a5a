/*
 * Fetches the directory for selfUid through the model's client, unchanged.
 */
package com.evlarix.android

import com.evlarix.android.net.DirectoryEntry

internal suspend fun refreshDirectory(model: EvlarixViewModel, selfUid: String): List<DirectoryEntry> =
    model.client.directory(selfUid)
