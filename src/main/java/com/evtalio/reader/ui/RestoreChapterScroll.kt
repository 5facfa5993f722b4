/*
 * Restores a saved scroll position in a chapter in two steps: jump to the start page, wait for
 * layout, then scroll to an offset inside that page based on the page's measured size. Before each
 * scroll and before setting restored it rechecks that generation is active and no newer
 * interaction tick, user cancel or refresh anchor exists, and that chapter and title still match
 * the app. If any check fails, it returns and leaves restored false.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.evtalio.reader.MangaAppController
import com.evtalio.reader.MangaChapter
import com.evtalio.reader.MangaTitle

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.delay
import kotlin.math.roundToInt

internal suspend fun restoreChapterScroll(
    list: LazyListState,
    startPage: Int,
    startFraction: Float,
    pages: List<String>,
    pageGenerationActive: AtomicBoolean,
    interaction: Long,
    app: MangaAppController,
    chapter: MangaChapter?,
    title: MangaTitle?,
    restored: MutableState<Boolean>,
    initialRestoreCancelledByUser: MutableState<Boolean>,
    refreshAnchor: MutableState<ReaderRefreshAnchor?>,
    interactionTick: MutableLongState,
) {
    // The wait gives the list time to lay out, and the checks after it see any state that changed
    // during the suspension.
    delay(150)
    if (!pageGenerationActive.get() || interaction != interactionTick.longValue ||
        restored.value || initialRestoreCancelledByUser.value || refreshAnchor.value != null ||
        app.activeChapter?.id != chapter?.id || app.activeTitle?.id != title?.id
    ) return
    list.scrollToItem(startPage)
    // Waits so the start page is laid out and appears in visibleItemsInfo with a real size.
    delay(80)
    if (!pageGenerationActive.get() || interaction != interactionTick.longValue ||
        restored.value || initialRestoreCancelledByUser.value || refreshAnchor.value != null ||
        app.activeChapter?.id != chapter?.id || app.activeTitle?.id != title?.id
    ) return
    val pageSize = list.layoutInfo.visibleItemsInfo.firstOrNull { it.index == startPage }?.size ?: 0
    // If the start page is not visible or has no size, the offset cannot be computed, so restored
    // stays false.
    if (pageSize <= 0) return
    // Example: a 2000 px page with fraction 0.25 gives an offset of 500.
    val offset = (pageSize * startFraction).roundToInt()
    val viewport = list.layoutInfo.viewportEndOffset - list.layoutInfo.viewportStartOffset
    // On the last page the offset may not scroll past the end of the list.
    val maxOffset = if (startPage == pages.lastIndex) (pageSize - viewport).coerceAtLeast(0) else pageSize
    // Example: on a 2000 px last page with a 1500 px viewport, the offset is capped at 500.
    list.scrollToItem(startPage, offset.coerceIn(0, maxOffset))
    // scrollToItem suspends, so all conditions are checked again before the restore is marked
    // done.
    if (pageGenerationActive.get() && !restored.value && !initialRestoreCancelledByUser.value &&
        refreshAnchor.value == null &&
        interaction == interactionTick.longValue && app.activeChapter?.id == chapter?.id &&
        app.activeTitle?.id == title?.id
    ) restored.value = true
}
