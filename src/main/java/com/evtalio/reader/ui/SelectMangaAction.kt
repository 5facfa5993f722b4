/*
 * When invoked, writes its group's id into the shared selection state and sets the chapter filter
 * to zero.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SelectMangaAction(
    private val manga: MangaDownloadGroup,
    private val selectedManga: MutableState<String?>,
    private val chapterFilter: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        selectedManga.value = manga.id
        chapterFilter.intValue = 0
    }
}
