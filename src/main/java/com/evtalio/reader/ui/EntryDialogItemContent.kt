/*
 * Holds the chapter list, controller, current entry and dismiss callback, so each invocation draws
 * the chapter at index through SheetChapterRow.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.evtalio.reader.LibraryEntry
import com.evtalio.reader.MangaAppController
import com.evtalio.reader.MangaChapter

/** Item content of the chapter list: one row per chapter. */
class EntryDialogItemContent(
    private val items: List<MangaChapter>,
    private val app: MangaAppController,
    private val current: LibraryEntry,
    private val dismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The scope goes unused, and an index outside items throws IndexOutOfBoundsException.
        SheetChapterRow(app, current, items[index], dismiss)
    }
}
