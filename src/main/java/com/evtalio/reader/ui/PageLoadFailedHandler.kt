/*
 * Reacts to a page load failure by moving the page from the decoded set to the failed set and
 * recording a PAGE_LOAD_FAILED issue with the error text. When the failed page is the start page
 * and restoration has not finished, it also launches a coroutine that may scroll the list back to
 * that page.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.evtalio.reader.MangaAppController
import com.evtalio.reader.MangaChapter
import com.evtalio.reader.MangaTitle

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PageLoadFailedHandler(
    private val index: Int,
    private val loadingProblems: SnapshotStateMap<Int, ReaderLoadIssue>,
    private val startPage: Int,
    private val scope: CoroutineScope,
    private val decodedPages: MutableState<Set<Int>>,
    private val failedPages: MutableState<Set<Int>>,
    private val restored: MutableState<Boolean>,
    private val pageGenerationActive: AtomicBoolean,
    private val app: MangaAppController,
    private val chapter: MangaChapter?,
    private val title: MangaTitle?,
    private val list: LazyListState,
    private val interactionTick: MutableLongState,
    private val initialRestoreCancelledByUser: MutableState<Boolean>,
    private val refreshAnchor: MutableState<ReaderRefreshAnchor?>,
) : (String) -> Unit {
    override fun invoke(error: String) {
        decodedPages.value = decodedPages.value - index
        failedPages.value = failedPages.value + index
        // Keyed by index, so a repeated failure overwrites the earlier issue and only the latest
        // error text is kept.
        loadingProblems[index] = ReaderLoadIssue(index, "PAGE_LOAD_FAILED", error)
        // Only the start page matters here, and only before restoration completes; failures on
        // other pages or after restore never trigger a scroll.
        if (!restored.value && index == startPage) {
            scope.launch {
                // Jump to the start page only if the user stayed idle and the same chapter is still open.
                val settledTick = interactionTick.longValue
                delay(600)
                // Every condition must still hold after the wait: generation active, not restored,
                // not cancelled by the user, no refresh anchor, unchanged tick, same chapter and
                // title. For example, if the tick moves from 5 to 6 during the 600 ms delay, no
                // jump happens. Two null chapter ids also count as a match.
                if (pageGenerationActive.get() &&
                    !restored.value &&
                    !initialRestoreCancelledByUser.value &&
                    refreshAnchor.value == null &&
                    settledTick == interactionTick.longValue &&
                    app.activeChapter?.id == chapter?.id &&
                    app.activeTitle?.id == title?.id
                ) {
                    list.scrollToItem(startPage)
                }
            }
        }
    }
}
