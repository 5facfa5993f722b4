/*
 * Opens the chosen chapter of the current title, running the stored save callback first and
 * closing the chapter picker afterwards.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.evtalio.reader.MangaAppController
import com.evtalio.reader.MangaChapter
import com.evtalio.reader.MangaTitle

internal class OpenChapterAction(
    private val title: MangaTitle?,
    private val app: MangaAppController,
    private val chapter: MangaChapter,
    private val latestSaveState: State<() -> Unit>,
    private val chapterPickerState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // With no title set, nothing happens and the picker stays open.
        title?.let {
            // The callback is read from state at call time, so the most recently stored one runs,
            // and it runs before openChapter.
            latestSaveState.value()
            app.openChapter(it, chapter)
            chapterPickerState.value = false
        }
    }
}
