package com.evtalio.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shared, single-instance composable lambdas used by the connector status screen. */
internal object ConnectorStatusScreenKt {
    /**
     * Kept as vals so each use passes the same lambda instance, letting Compose skip recomposition
     * of that argument.
     */
    internal val emptyContent: @Composable () -> Unit = {}

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    /**
     * No RowScope receiver, so it suits plain composable slots.
     */
    internal val searchSourcesLabel: @Composable () -> Unit = {
        Text("Search sources")
    }

    internal val clearLabel: @Composable RowScope.() -> Unit = {
        Text("Clear", fontSize = 12.sp)
    }

    internal val syncLibraryLabel: @Composable RowScope.() -> Unit = {
        Text("Sync library now", fontSize = 12.sp)
    }

    /**
     * The LazyItemScope receiver lets this serve directly as a lazy list item body.
     */
    internal val mutedNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            "A working check covers a selected sample. It does not promise every title, a full download, offline access or permission to save a chapter.",
            color = muted,
            fontSize = 12.sp,
            lineHeight = 19.sp,
            modifier = Modifier.padding(bottom = 12.dp),
        )
    }

    internal val reportLabel: @Composable RowScope.() -> Unit = {
        Text("Report", fontSize = 12.sp)
    }

    /**
     * One line with an ellipsis, so a narrow row shortens the label rather than wrapping it.
     */
    internal val openSourceLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Open source",
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }

    internal val websiteReaderOnlyLabel: @Composable RowScope.() -> Unit = {
        Text("Website reader only", fontSize = 12.sp)
    }
}
