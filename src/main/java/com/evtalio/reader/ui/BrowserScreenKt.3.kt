package com.evtalio.reader.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Top bar of the chapter reader: back, title and source line, reload or stop,
// an optional save action, a details action and an options menu.
@Composable
internal fun SourceReaderToolbar(
    onBack: () -> Unit,
    onReload: () -> Unit,
    isLoading: Boolean,
    onSave: (() -> Unit)?,
    onMore: () -> Unit,
    onMenuPrimary: () -> Unit,
    onMenuSecondary: () -> Unit,
    showAdvanced: Boolean,
    title: String,
    sourceName: String,
) {
    // remember keeps this flag only while the toolbar stays in composition; the menu does not
    // reopen after the screen is rebuilt.
    var menuExpanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = onBack,
            modifier = Modifier.semantics { contentDescription = "Back to library" },
        ) {
            Text(text = "←", color = textPrimary, fontSize = 24.sp)
        }
        // weight(1f) gives the titles whatever width the buttons leave, so long titles are cut
        // with an ellipsis instead of pushing the actions off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = title,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "$sourceName · MangaHub reader",
                color = muted,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The button always calls onReload, in both states; only its label and description follow
        // isLoading, so the caller must decide from its own loading state whether to stop or
        // reload.
        IconButton(
            onClick = onReload,
            modifier = Modifier.semantics {
                contentDescription = if (isLoading) "Stop loading" else "Reload chapter"
            },
        ) {
            Text(text = if (isLoading) "×" else "↻", color = orange, fontSize = 23.sp)
        }
        // A null onSave removes the button entirely, shifting the remaining actions left.
        if (onSave != null) {
            IconButton(
                onClick = onSave,
                modifier = Modifier.semantics { contentDescription = "Save chapter position" },
            ) {
                Text(text = "saved", color = muted, fontSize = 10.sp)
            }
        }
        IconButton(onClick = onMore) {
            Text(text = "Details", color = textPrimary, fontSize = 10.sp)
        }
        // The Box anchors the dropdown to the options button rather than to the whole row.
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(
                onClick = { menuExpanded = true },
                modifier = Modifier.semantics { contentDescription = "Chapter reader options" },
            ) {
                Text("⋮", color = textPrimary, fontSize = 24.sp)
            }
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false },
            ) {
                // The menu closes before the callback runs, so it is not left open when the action
                // navigates away.
                DropdownMenuItem(
                    text = { Text("Open in browser") },
                    onClick = {
                        menuExpanded = false
                        onMenuPrimary()
                    },
                )
                // Without showAdvanced, onMenuSecondary can never be called from here.
                if (showAdvanced) {
                    DropdownMenuItem(
                        text = { Text("Copy chapter link") },
                        onClick = {
                            menuExpanded = false
                            onMenuSecondary()
                        },
                    )
                }
            }
        }
    }
}
