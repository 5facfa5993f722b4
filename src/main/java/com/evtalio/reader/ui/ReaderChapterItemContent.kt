/*
 * Draws one entry of a lazy chapter list as a full-width button at least 48dp tall. It marks the
 * row whose id matches the selected chapter and disables locked chapters. The chapter is taken
 * from items by index, and its semantics and click handler are built inside remember blocks, so
 * recomposition reuses them until their keys change.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.evtalio.reader.MangaAppController
import com.evtalio.reader.MangaChapter
import com.evtalio.reader.MangaTitle

// One row of the chapter list; locked chapters are shown but cannot be opened.
@Composable
fun LazyItemScope.ReaderChapterItemContent(
    items: List<MangaChapter>,
    index: Int,
    selectedChapter: MangaChapter?,
    title: MangaTitle,
    latestSave: State<() -> Unit>,
    app: MangaAppController,
    chapterPicker: MutableState<Boolean>
) {
    // index must lie within items, or this lookup throws.
    val chapter = items[index]
    // With no selected chapter the comparison is false, so no row is current.
    val isCurrent = chapter.id == selectedChapter?.id
    val enabled = !chapter.locked
    val semanticsAction = remember(chapter, isCurrent) { ChapterContentDescription(chapter, isCurrent) }
    val modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 48.dp)
        .semantics(properties = semanticsAction)
    // Rebuilt whenever the title, save callback state, controller or chapter changes.
    val clickAction = remember(title, latestSave, app, chapter) {
        OpenChapterAction(title, app, chapter, latestSave, chapterPicker)
    }
    TextButton(
        onClick = clickAction,
        modifier = modifier,
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)
    ) {
        with(ChapterButtonContent(chapter, isCurrent)) { invoke() }
    }
}
