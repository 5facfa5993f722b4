/*
 * Builds the item content for a lazy list of removed library entries. For each index it stacks the
 * entry's title, its removal time and a restore button in a vertically padded column. The button
 * runs a RemovedLibraryRestoreAction for that entry.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evtalio.reader.MangaAppController
import com.evtalio.reader.RemovedLibraryEntry

import java.text.DateFormat
import java.util.Date

// Entry in the removed-library list: title, removal time and a restore button.
fun removedLibraryItem(
    items: List<RemovedLibraryEntry>,
    app: MangaAppController
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val removed = items[index]
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title is read through entry.manga, the same path RemovedLibraryRestoreAction follows
        // for the id it restores.
        Text(
            text = removed.entry.manga.title,
            fontWeight = FontWeight.SemiBold
        )
        // Short style for both date and time, in the default locale; removedAt is read
        // as epoch milliseconds.
        val removedAtText = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(removed.removedAt))
        Text(
            text = removedAtText,
            color = Muted,
            fontSize = 11.sp
        )
        // Remembered per app and entry, so recomposition reuses the action instead of building a
        // new one each pass.
        val onClick = remember(app, removed) { RemovedLibraryRestoreAction(app, removed) }
        // Restore cannot be clicked while app.busy is true.
        TextButton(
            onClick = onClick,
            enabled = !app.busy
        ) {
            Text("Restore")
        }
    }
}
