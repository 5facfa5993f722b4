/*
 * Brings the list back to a saved refresh anchor after a page refresh, then publishes how the
 * refresh went. Each step that follows a suspension first checks, through mayRestore, that page
 * generation is still active, the anchor is still current, the interaction tick is unchanged and
 * the same title and chapter are open. Any failed check skips the rest of the scrolling. The final
 * state updates run only while this anchor is still current, so a stale call leaves newer refresh
 * state alone.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.evtalio.reader.MangaAppController
import com.evtalio.reader.MangaChapter
import com.evtalio.reader.MangaTitle
import kotlinx.coroutines.delay
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

/**
 * Compares ids of the controller's active chapter and title with the given ones; a null on both
 * sides counts as a match.
 */
private fun sameReader(
    controller: MangaAppController,
    chapter: MangaChapter?,
    title: MangaTitle?,
) = controller.activeChapter?.id == chapter?.id && controller.activeTitle?.id == title?.id

/**
 * All four conditions must hold; a tick that differs from the one stored in the anchor stops the
 * restore.
 */
private fun mayRestore(
    pageGenerationActive: AtomicBoolean,
    anchor: ReaderRefreshAnchor,
    refreshAnchorState: MutableState<ReaderRefreshAnchor?>,
    interactionTickState: MutableLongState,
    controller: MangaAppController,
    chapter: MangaChapter?,
    title: MangaTitle?,
): Boolean =
    pageGenerationActive.get() &&
        refreshAnchorState.value == anchor &&
        anchor.interaction == interactionTickState.longValue &&
        sameReader(controller, chapter, title)

internal suspend fun restoreScrollAction(
    canRestore: Boolean,
    list: LazyListState,
    anchor: ReaderRefreshAnchor,
    app: MangaAppController,
    pageGenerationActive: AtomicBoolean,
    success: Boolean,
    index: Int,
    error: String,
    refreshAnchorState: MutableState<ReaderRefreshAnchor?>,
    interactionTickState: MutableLongState,
    chapter: MangaChapter?,
    title: MangaTitle?,
    restoredState: MutableState<Boolean>,
    refreshMessageState: MutableState<String>,
    refreshProblemState: MutableState<ReaderLoadIssue?>,
) {
    // delay suspends, and state can change meanwhile, which is why the same check is repeated
    // after every wait and scroll.
    if (
        canRestore &&
        mayRestore(
            pageGenerationActive,
            anchor,
            refreshAnchorState,
            interactionTickState,
            app,
            chapter,
            title,
        )
    ) {
        // Bring the anchored page into view, then restore the offset within it.
        delay(50)
        if (
            mayRestore(
                pageGenerationActive,
                anchor,
                refreshAnchorState,
                interactionTickState,
                app,
                chapter,
                title,
            )
        ) {
            // Scrolls only when the anchored page is off screen; scrollToItem with no offset puts
            // the page's top at the top of the list.
            if (list.layoutInfo.visibleItemsInfo.none { it.index == anchor.page })
                list.scrollToItem(anchor.page)
            // This second wait gives the list time to lay out the page before its size is read.
            delay(50)
            if (
                mayRestore(
                    pageGenerationActive,
                    anchor,
                    refreshAnchorState,
                    interactionTickState,
                    app,
                    chapter,
                    title,
                )
            ) {
                // If the page is still not visible, the height falls back to 0 and the offset step
                // is skipped.
                val placeholderHeight =
                    list.layoutInfo.visibleItemsInfo.firstOrNull { it.index == anchor.page }?.size
                        ?: 0
                if (placeholderHeight > 0) {
                    // Example: a height of 1200 px and fraction 0.25 give an offset of 300 px; the
                    // offset is never negative.
                    list.scrollToItem(
                        anchor.page,
                        (placeholderHeight * anchor.fraction).roundToInt().coerceAtLeast(0),
                    )
                    if (
                        mayRestore(
                            pageGenerationActive,
                            anchor,
                            refreshAnchorState,
                            interactionTickState,
                            app,
                            chapter,
                            title,
                        )
                    ) {
                        // Progress is saved only after the offset scroll, and only if the anchor
                        // is still valid.
                        app.saveProgress(anchor.page, anchor.fraction)
                    }
                }
            }
        }
    }
    // Only the callback for the current refresh anchor clears the refresh state.
    if (!pageGenerationActive.get() || refreshAnchorState.value != anchor) {
        return
    }
    // This flag is set even when a scroll step was skipped, as long as restoring was allowed and
    // the reader is unchanged.
    if (canRestore && sameReader(app, chapter, title)) {
        restoredState.value = true
    }
    // Clearing the anchor makes any later call for it return at the check above.
    refreshAnchorState.value = null
    // The message uses one-based numbering, so index 4 reads "page 5"; the error text is cut to
    // 120 characters.
    refreshMessageState.value =
        if (success) {
            "Page ${index + 1} refreshed."
        } else {
            "Could not refresh page ${index + 1}. ${error.take(120)}"
        }
    // Success clears any earlier refresh problem, while failure records one carrying the full,
    // untrimmed error.
    refreshProblemState.value =
        if (success) {
            null
        } else {
            ReaderLoadIssue(index, "PAGE_REFRESH_FAILED", error)
        }
}
