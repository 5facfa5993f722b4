/*
 * Click handler that writes the chapter's id into the given selection state, with the same body as
 * SourceMigrationSelectFirst.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.MutableState

import com.evtalio.reader.MangaChapter

internal class SourceMigrationSelectSecond(
    private val chapter: MangaChapter,
    private val selected: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selected.value = chapter.id
    }
}
