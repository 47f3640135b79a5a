/*
 * Draws a tappable banner that reports how many prompts are pending, or draws nothing when the
 * count is zero or negative. The whole padded row forwards taps to onTap. The icon and text both
 * use the tertiary container's content colour so they contrast with its background.
 */
package com.evlarix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * Pending-prompt count banner.
 *
 * Visibility gate is `count > 0`: at zero or fewer entries the composable
 * emits no layout.
 */
@Composable
fun PendingPromptBanner(
    count: Int,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    if (count <= 0) return
    // Only a count of exactly one takes the singular; a count of 2 yields "2 pending questions —
    // tap to answer."
    val noun = if (count == 1) "question" else "questions"
    // Modifier order matters here: clip comes before background so the fill gets rounded corners,
    // and clickable comes before padding so the padded area also responds to taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.tertiaryContainer)
            .clickable { onTap() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, with a null contentDescription, so accessibility services read
        // only the text.
        Icon(
            imageVector = Icons.Filled.QuestionAnswer,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onTertiaryContainer,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = "$count pending $noun — tap to answer.",
            color = MaterialTheme.colorScheme.onTertiaryContainer,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
