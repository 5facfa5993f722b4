/*
 * Draws one manga group from a lazy list by index: it reads the group's size from the shared size
 * map, draws a row, then draws a divider inset further on the left than on the right. The row's
 * change callback is a SelectMangaAction built over the same shared selection and filter states.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class MangaGroupItem(
    private val items: List<MangaDownloadGroup>,
    private val selectedManga: MutableState<String?>,
    private val chapterFilter: MutableIntState,
    private val sizes: State<Map<String, Long>?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val manga = items[index]
        // Null when the map itself is null or has no entry for this group's id.
        val size = sizes.value?.get(manga.id)
        // Kept across recompositions until one of the states or the group changes, so the row
        // keeps the same callback.
        val change = remember(selectedManga, manga, chapterFilter) {
            SelectMangaAction(manga, selectedManga, chapterFilter)
        }
        MangaDownloadRow(manga, size, change)
        HorizontalDivider(
            Modifier.padding(start = 108.dp, end = 22.dp),
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f),
        )
    }
}
