/*
 * Renders the library card at index as a recent reading row that opens that entry on click.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.evtalio.reader.LibraryCardDisplay
import com.evtalio.reader.MangaAppController

@Composable
internal fun LazyItemScope.HomeScreenItemContent(
    items: List<LibraryCardDisplay>,
    now: Long,
    app: MangaAppController,
    index: Int,
) {
    val item = items[index]
    // Keyed on app and item, so recomposition keeps the same action.
    val onClick = remember(app, item) { HomeScreenOpenEntryAction(app, item) }
    RecentReadingRow(item, now, onClick)
}
