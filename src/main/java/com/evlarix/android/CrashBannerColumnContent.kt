/*
 * Renders the crash banner's contents as one row: a text column that summarizes the stored trace,
 * a button that raises a caller-owned MutableState flag to ask for the trace view, and a close
 * button that asks the crash store to dismiss the banner. The class keeps no state of its own. The
 * caller owns the flag and the store and reacts to changes in them.
 */
package com.evlarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evlarix.android.diag.crashBannerDetail
import com.evlarix.android.diag.CrashTraceStore

/**
 * Card body of the crash banner: a short summary of the previous crash, a button that
 * requests the trace view, and a button that dismisses the banner.
 */
internal class CrashBannerColumnContent(
    private val crashStore: CrashTraceStore?,
    private val crashTrace: String,
    private val viewTraceRequested: MutableState<Boolean>,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called from inside a Column's content
     * lambda.
     */
    @Composable
    fun ColumnScope.invoke() {
        Row(
            Modifier
                .padding(14.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column whatever width is left after the spacer and both
            // buttons, so long detail text wraps instead of pushing the buttons out of the row.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "Previous run crashed",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
                // Shows the result of crashBannerDetail on the raw trace, not the trace itself.
                Text(
                    crashBannerDetail(crashTrace),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
                Text(
                    "Settings \u2192 Diagnostics keeps the trace (copy or screenshot to share with the dev).",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
            }
            Spacer(Modifier.width(8.dp))
            // This only ever sets the flag to true and nothing here clears it. The state's owner
            // must reset it after showing the trace, or a later tap writes the same value and
            // changes nothing.
            Button(onClick = { viewTraceRequested.value = true }) { Text("View trace") }
            // With a null store the safe call skips dismissBanner, so the tap has no effect here.
            IconButton(onClick = { crashStore?.dismissBanner() }) {
                Icon(Icons.Default.Close, contentDescription = "Dismiss")
            }
        }
    }
}
