/*
 * Renders one row of a lazy list: it looks up the entry at the given position and draws it inside
 * a surface with 14 dp rounded corners, passing the saving marker and the three callbacks through
 * to AnimeLibraryEntryContent unchanged.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.evtalio.reader.AnimeLibraryEntry

internal class AnimeLibraryItemContent(
    private val items: List<AnimeLibraryEntry>,
    private val saving: String?,
    private val onShelf: (AnimeLibraryEntry, Boolean) -> Unit,
    private val onSave: (AnimeLibraryEntry) -> Unit,
    private val onOpen: (AnimeLibraryEntry, String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // The index is not range-checked here, so it must be below items.size or the lookup
            // throws.
            val entry = items[index]
                Surface(shape = RoundedCornerShape(14.dp), color = panel) {
                    AnimeLibraryEntryContent(entry, saving, onShelf, onSave, onOpen)
                }
        }
    }
}
