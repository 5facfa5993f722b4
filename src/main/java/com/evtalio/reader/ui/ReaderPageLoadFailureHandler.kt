/*
 * Turns a page load error into a problem report draft by passing the page index, the code
 * PAGE_LOAD_FAILED and the error text to openProblemReport with the title and chapter.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.MutableState
import com.evtalio.reader.MangaChapter
import com.evtalio.reader.MangaTitle

internal class ReaderPageLoadFailureHandler(
    private val index: Int,
    private val title: MangaTitle,
    private val chapter: MangaChapter,
    private val reportDraftState: MutableState<ReaderProblemDraft?>,
) : (String) -> Unit {
    override fun invoke(error: String) {
        openProblemReport(title, chapter, reportDraftState, ReaderLoadIssue(index, "PAGE_LOAD_FAILED", error))
    }
}
