/*
 * Shows one library entry as a Compose card that a caller can invoke like a composable lambda. It
 * lays out the title, provider, shelf menu, optional watch history, open buttons and a save
 * toggle. Every user action goes out through a constructor callback, and the card changes no state
 * itself. A non-null saving key, supplied by the caller, disables the shelf menu and the save
 * button.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtalio.reader.AnimeLibraryEntry
import com.evtalio.reader.AnimeLibraryPolicy

/**
 * Implementing the composable function type lets an instance stand wherever a composable lambda is
 * expected; all fields are read-only, so the caller builds a new card to change what it shows.
 */
internal class AnimeLibraryEntryCard(
    val entry: AnimeLibraryEntry,
    val saving: String?,
    val onShelf: (AnimeLibraryEntry, String) -> Unit,
    val onSave: (AnimeLibraryEntry) -> Unit,
    val onOpen: (AnimeLibraryEntry, Boolean) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Text(
                entry.title,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp,
            )
            Text(entry.provider, color = muted, fontSize = 11.sp)
            // The menu is enabled only while no save is in progress, and the chosen shelf string
            // is forwarded together with the entry.
            AnimeShelfMenu(entry.shelf, saving == null) { onShelf(entry, it) }
            if (entry.hasHistory) {
                // A duration of zero or less adds nothing, leaving only the label and position; a
                // positive one appends a slash and the formatted clock.
                val duration = if (entry.durationMs > 0L) " / " + AnimeLibraryPolicy.clock(entry.durationMs) else ""
                Text(
                    "${entry.lastEpisodeLabel} · ${entry.positionLabel}$duration",
                    color = green,
                    fontSize = 12.sp,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (entry.hasHistory) {
                    Button(
                        onClick = { onOpen(entry, true) },
                        modifier = Modifier.weight(1f),
                    ) {
                        Text("Resume")
                    }
                }
                OutlinedButton(
                    onClick = { onOpen(entry, false) },
                    modifier = Modifier.weight(1f),
                ) {
                    Text("Episodes")
                }
            }
            TextButton(
                onClick = { onSave(entry) },
                enabled = saving == null,
                contentPadding = PaddingValues(0.dp),
            ) {
                Text(
                    when {
                        // Only the card whose key matches the in-progress save reads Saving…;
                        // other cards keep their own label but are disabled.
                        saving == entry.key -> "Saving…"
                        entry.bookmarked -> "Saved · Remove"
                        else -> "Save title"
                    },
                    fontSize = 12.sp,
                )
            }
        }
    }
}
