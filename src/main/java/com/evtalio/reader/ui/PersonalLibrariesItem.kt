/*
 * Builds the item content for a lazy list of personal-library titles. Each call takes an index
 * into items and lays out that title beside a button bound to an AddPersonalTitleAction for the
 * same app and title.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import com.evtalio.reader.MangaAppController
import com.evtalio.reader.MangaTitle

// Row for one title in the personal libraries list: the title and an action button.
fun personalLibrariesItem(
    items: List<MangaTitle>,
    app: MangaAppController
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val manga = items[index]
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        // Weight 1f gives the title all width the button leaves, so a long title wraps instead of
        // pushing the button out of the row.
        Text(
            text = manga.title,
            modifier = Modifier.weight(1f),
            fontSize = 12.sp
        )
        // Keyed on app and manga, so recomposition reuses the same action object until either
        // changes.
        val onClick = remember(app, manga) { AddPersonalTitleAction(app, manga) }
        // The button cannot be clicked while app.busy is true.
        TextButton(
            onClick = onClick,
            enabled = !app.busy
        ) {
            Text("Open")
        }
    }
}
