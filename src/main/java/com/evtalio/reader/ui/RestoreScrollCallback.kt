/*
 * Receives the result of a page refresh for one list index. Only when that index is the page the
 * current refresh anchor points to does it start restoreScrollAction in the given scope. The
 * anchor is read once here and passed on, so the later checks in restoreScrollAction compare live
 * state against this snapshot. Any newer anchor set meanwhile makes those checks fail.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.evtalio.reader.MangaAppController
import com.evtalio.reader.MangaChapter
import com.evtalio.reader.MangaTitle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

internal class RestoreScrollCallback(
    private val index: Int,
    private val scope: CoroutineScope,
    private val refreshAnchorState: MutableState<ReaderRefreshAnchor?>,
    private val list: LazyListState,
    private val app: MangaAppController,
    private val pageGenerationActive: AtomicBoolean,
    private val interactionTickState: MutableLongState,
    private val chapter: MangaChapter?,
    private val title: MangaTitle?,
    private val restoredState: MutableState<Boolean>,
    private val refreshMessageState: MutableState<String>,
    private val refreshProblemState: MutableState<ReaderLoadIssue?>,
) : (Boolean, String, Boolean) -> Unit {
    /**
     * Arguments arrive as success, error, canRestore; restoreScrollAction takes canRestore first.
     */
    override fun invoke(success: Boolean, error: String, canRestore: Boolean) {
        val anchor = refreshAnchorState.value
        // Callbacks for other pages, or with no refresh pending, do nothing.
        if (anchor == null || anchor.page != index) return
        // A coroutine is needed because the restore waits between scroll steps; invoke itself
        // returns at once.
        scope.launch {
            restoreScrollAction(
                canRestore,
                list,
                anchor,
                app,
                pageGenerationActive,
                success,
                index,
                error,
                refreshAnchorState,
                interactionTickState,
                chapter,
                title,
                restoredState,
                refreshMessageState,
                refreshProblemState,
            )
        }
    }
}
