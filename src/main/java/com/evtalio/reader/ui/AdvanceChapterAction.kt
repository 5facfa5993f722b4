/*
 * Packages the reader's chapter, page list, scroll state and shared state holders into a
 * no-argument function object that forwards them all to advanceChapter on each invoke. The
 * MutableState and State fields are held by reference, so advanceChapter sees their live values at
 * call time. By contrast, dialogOpen, inOverview, pages, chapter and title are fixed when the
 * object is built.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.evtalio.reader.MangaAppController
import com.evtalio.reader.MangaChapter
import com.evtalio.reader.MangaTitle

internal class AdvanceChapterAction(
    private val app: MangaAppController,
    private val dialogOpen: Boolean,
    private val pages: List<String>,
    private val chapter: MangaChapter?,
    private val title: MangaTitle?,
    private val list: LazyListState,
    private val inOverview: Boolean,
    private val changingChapter: MutableState<Boolean>,
    private val restored: MutableState<Boolean>,
    private val latestSave: State<() -> Unit>,
    private val playing: MutableState<Boolean>,
    private val decodedPages: MutableState<Set<Int>>,
    private val failedPages: MutableState<Set<Int>>,
    private val refreshAnchor: MutableState<ReaderRefreshAnchor?>,
) : () -> Unit {
    override fun invoke() {
        advanceChapter(
            app, dialogOpen, pages, chapter, title, list,
            inOverview, changingChapter, restored, latestSave,
            playing, decodedPages, failedPages, refreshAnchor
        )
    }
}
