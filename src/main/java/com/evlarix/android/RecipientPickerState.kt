package com.evlarix.android

import com.evlarix.android.net.DirectoryEntry

// State for the recipient picker
data class RecipientPickerState(
    val candidates: List<DirectoryEntry>,
    val initiallySelected: Set<String>,
    val newSenderUserids: Set<String>,
    val tentativeSelection: Set<String> = initiallySelected,
)
