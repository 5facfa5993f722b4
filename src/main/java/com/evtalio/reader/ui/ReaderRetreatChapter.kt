/*
 * Packs the arguments for retreatChapter into an object that works as a plain () -> Unit callback,
 * so invoking it runs retreatChapter with the values captured at construction.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import com.evtalio.reader.MangaAppController
import com.evtalio.reader.MangaChapter
import com.evtalio.reader.MangaTitle

/**
 * dialogOpen, pages, chapter and title are snapshots taken when the object is built, while the
 * MutableState and State fields are read or written through their holders when invoke runs.
 */
internal class ReaderRetreatChapter(
    private val app: MangaAppController,
    private val dialogOpen: Boolean,
    private val pages: List<String>,
    private val chapter: MangaChapter?,
    private val title: MangaTitle?,
    private val list: LazyListState,
    private val changingChapter: androidx.compose.runtime.MutableState<Boolean>,
    private val restored: androidx.compose.runtime.MutableState<Boolean>,
    private val latestSave: State<() -> Unit>,
    private val playing: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        retreatChapter(
            app = app,
            dialogOpen = dialogOpen,
            pages = pages,
            chapter = chapter,
            title = title,
            list = list,
            changingChapter = changingChapter,
            restored = restored,
            latestSave = latestSave,
            playing = playing
        )
    }
}
