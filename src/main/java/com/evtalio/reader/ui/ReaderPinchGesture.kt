/*
 * Runs one touch gesture on the reader's page list, from the first finger down until no finger is
 * pressed. The movement of the starting pointer goes to the forward and previous chapter swipe
 * trackers. Once two fingers are held, the pinch is turned into a zoom and a scroll position. The
 * first pinch frame fixes a ReaderPinchAnchor on the page under the fingers, and later frames
 * scale from it, writing pinchZoom, pinchPan and overviewWindow for the caller to read. The
 * finally block commits the zoom only if the same chapter and title are still active, then ends
 * both chapter gestures.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import com.evtalio.reader.MangaAppController
import com.evtalio.reader.MangaChapter
import com.evtalio.reader.MangaTitle
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import kotlinx.coroutines.Job

internal suspend fun AwaitPointerEventScope.awaitReaderPinchGesture(
    chapterGesture: ForwardChapterGesture,
    previousChapterGesture: PreviousChapterGesture,
    listState: LazyListState,
    pageDimensions: SnapshotStateMap<Int, ReaderPageDimensions>,
    pageGenerationActive: AtomicBoolean,
    app: MangaAppController,
    chapter: MangaChapter?,
    title: MangaTitle?,
    pinchPan: MutableState<ReaderPinchPan?>,
    restored: MutableState<Boolean>,
    refreshAnchor: MutableState<ReaderRefreshAnchor?>,
    initialRestoreJob: MutableState<Job?>,
    interactionTick: MutableLongState,
    previousGestureReady: State<Boolean>,
    pages: List<String>,
    horizontal: ScrollState,
    playing: MutableState<Boolean>,
    allowAutoCompletion: MutableState<Boolean>,
    overviewPinned: MutableState<Boolean>,
    initialRestoreCancelledByUser: MutableState<Boolean>,
    refreshMessage: MutableState<String>,
    overviewZoom: MutableState<Float?>,
    gapPixels: State<Int>,
    pinchZoom: MutableState<Float?>,
    overviewWindow: MutableState<ReaderOverviewWindow?>,
) {
    // The Initial pass with requireUnconsumed = false lets the reader see every touch before its
    // children, even one they already consumed.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // Drops the horizontal pan left by an earlier pinch, so each gesture starts unshifted.
    pinchPan.value = null
    // While the saved place is still pending, any touch stops the restore job, but unlike
    // cancelInitialRestoreForNavigation it does not mark the restore as cancelled by the user.
    if (!restored.value && refreshAnchor.value == null) {
        initialRestoreJob.value?.cancel()
        initialRestoreJob.value = null
    }
    interactionTick.longValue += 1L
    chapterGesture.begin()
    // Arms the previous-chapter swipe only when it is ready and the list shows the first page from
    // its top edge.
    previousChapterGesture.begin(previousGestureReady.value && listState.isAtChapterTop())
    var previousPosition = down.position
    var pinchAnchor: ReaderPinchAnchor? = null
    try {
        var multiTouchSeen = false
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // Counts pressed pointers so both chapter trackers can tell a one-finger swipe from
            // multi-touch.
            val fingerCount = event.changes.count { it.pressed }
            // Track the pointer that started the gesture for chapter swipes.
            event.changes.firstOrNull { it.id == down.id }?.let { change ->
                val delta = change.position - previousPosition
                chapterGesture.move(delta.x, delta.y, fingerCount)
                previousChapterGesture.move(delta.x, delta.y, fingerCount)
                previousPosition = change.position
            }
            if (fingerCount >= 2) {
                multiTouchSeen = true
            }
            // After two fingers have been down once, the gesture stays in pinch mode even if one
            // lifts, and all changes are consumed so the list does not scroll underneath.
            if (multiTouchSeen) {
                event.changes.forEach { it.consume() }
                // Requires two pointers pressed in both this event and the previous one, so the
                // frame where the second finger lands is skipped and zoom compares like with like.
                val heldPointers = event.changes.count { change -> change.pressed && change.previousPressed }
                if (heldPointers >= 2) {
                    val activeCentroid = event.calculateCentroid()
                    if (pinchAnchor == null) {
                        // Uses the previous positions, so the anchor sits where the pinch started
                        // rather than where this frame moved it.
                        val startCentroid = event.calculateCentroid(useCurrent = false)
                        // Only a visible page item whose vertical span holds the centroid can
                        // anchor; over a gap or a non-page item the anchor stays null and is
                        // retried on the next frame.
                        pinchAnchor = listState.layoutInfo.visibleItemsInfo
                            .firstOrNull { item ->
                                val itemBottom = item.offset + item.size
                                item.index in pages.indices &&
                                    startCentroid.y >= item.offset &&
                                    startCentroid.y < itemBottom
                            }
                            ?.let { item ->
                                playing.value = false
                                allowAutoCompletion.value = false
                                overviewPinned.value = false
                                cancelInitialRestoreForNavigation(
                                    restored = restored,
                                    initialRestoreCancelledByUser = initialRestoreCancelledByUser,
                                    initialRestoreJob = initialRestoreJob,
                                )
                                refreshAnchor.value = null
                                refreshMessage.value = ""
                                // With no overview zoom, prefs.zoom 0.8 and width 1000, the
                                // centring margin is 1000 × 0.2 / 2 = 100.
                                val targetZoom = overviewZoom.value ?: app.prefs.zoom
                                val targetMargin = (
                                    size.width * (1f - targetZoom).coerceAtLeast(0f)
                                ) / 2f
                                // Unmeasured pages fall back to the zoomed screen width and the
                                // item's current height.
                                val estimate = pageDimensions[item.index]
                                    ?: ReaderPageDimensions(
                                        width = (size.width * targetZoom).roundToInt().coerceAtLeast(1),
                                        height = item.size,
                                    )
                                val overview = ReaderOverviewWindow(
                                    pages = ReaderPageLayoutPolicy.overviewPages(item.index, pages.size),
                                    fallback = estimate,
                                    width = size.width.coerceAtLeast(1),
                                    height = size.height.coerceAtLeast(1),
                                    gap = gapPixels.value,
                                )
                                // horizontalOffset puts the centroid in content coordinates by
                                // adding the horizontal scroll and removing the centring margin.
                                ReaderPinchAnchor(
                                    page = item.index,
                                    pageOffset = startCentroid.y - item.offset,
                                    horizontalOffset = startCentroid.x +
                                        horizontal.value - targetMargin,
                                    zoom = targetZoom,
                                    overview = overview,
                                )
                            }
                    }
                    pinchAnchor?.let { anchor ->
                        val baseZoom = pinchZoom.value ?: anchor.zoom
                        val requestedZoom = event.calculateZoom() * baseZoom
                        val minimumZoom = minOf(
                            anchor.zoom,
                            anchor.overview.minimumZoom(pageDimensions),
                        )
                        // The zoom stays between the smaller of the anchor zoom and the overview's
                        // minimum, and 2.
                        val nextZoom = requestedZoom.coerceIn(
                            minimumValue = minimumZoom,
                            maximumValue = 2f,
                        )
                        // With anchor zoom 1 and an overview minimum of 0.4, a request of 0.35
                        // clamps to 0.4 and reaches the overview.
                        val reachesOverview = requestedZoom < 1f && requestedZoom <= minimumZoom
                        if (requestedZoom < 1f) {
                            overviewWindow.value = anchor.overview
                        }
                        // Nothing is written while the clamped zoom is unchanged, except once on
                        // entering the overview while it is not yet pinned.
                        if (nextZoom != baseZoom || (reachesOverview && !overviewPinned.value)) {
                            overviewPinned.value = reachesOverview
                            val scale = nextZoom / anchor.zoom
                            // With anchor zoom 1, pageOffset 300, next zoom 1.5 and centroid y
                            // 400, the offset is 450 − 400 = 50, which keeps the same page point
                            // under the fingers.
                            val nextPageOffset = (anchor.pageOffset * scale - activeCentroid.y).roundToInt()
                            val nextHorizontalMargin = (
                                size.width * (1f - nextZoom).coerceAtLeast(0f)
                            ) / 2f
                            // At width 1000 and zoom 1.5 the margin is 0 and the pan range is 500;
                            // at zoom 1 or less the range is 0.
                            pinchPan.value = ReaderPinchPan(
                                offset = (
                                    anchor.horizontalOffset * scale +
                                        nextHorizontalMargin - activeCentroid.x
                                    ).roundToInt(),
                                range = ((size.width * nextZoom).roundToInt() - size.width)
                                    .coerceAtLeast(0),
                            )
                            pinchZoom.value = nextZoom
                            if (reachesOverview) {
                                // In the overview the list shows its first overview page from the
                                // top instead of following the anchor.
                                listState.requestScrollToItem(
                                    anchor.overview.pages.first,
                                    0,
                                )
                            } else {
                                listState.requestScrollToItem(anchor.page, nextPageOffset)
                            }
                        }
                    }
                }
            }
            // The gesture ends only when every pointer has lifted.
            if (event.changes.none { it.pressed }) {
                break
            }
        }
    } finally {
        // Also runs on cancellation; only a gesture that produced a pinch zoom commits anything.
        pinchZoom.value?.let { finalZoom ->
            if (
                pageGenerationActive.get() &&
                app.activeChapter?.id == chapter?.id &&
                app.activeTitle?.id == title?.id
            ) {
                // A final zoom below 1 is kept as the overview zoom; at 1 or above, the overview
                // and its window are cleared.
                overviewZoom.value = finalZoom.takeIf { it < 1f }
                if (overviewZoom.value == null) {
                    overviewWindow.value = null
                }
                // The stored preference never drops below 1, so a final zoom of 0.6 stores 1 while
                // the overview keeps 0.6.
                val fitZoom = finalZoom.coerceAtLeast(1f)
                if (app.prefs.zoom != fitZoom) {
                    app.changePrefs(app.prefs.copy(zoom = fitZoom))
                }
            }
        }
        // Cleared so the next pinch starts again from its anchor zoom.
        pinchZoom.value = null
        // Ending in finally closes both trackers even when the gesture is cancelled.
        chapterGesture.end()
        previousChapterGesture.end()
    }
}

// The list shows the chapter's first page from its top edge.
private fun LazyListState.isAtChapterTop() = firstVisibleItemIndex == 0 && firstVisibleItemScrollOffset == 0

// A pinch moves the reader away from the saved place, so a pending initial restore may no longer scroll.
private fun cancelInitialRestoreForNavigation(
    restored: MutableState<Boolean>,
    initialRestoreCancelledByUser: MutableState<Boolean>,
    initialRestoreJob: MutableState<Job?>,
) {
    // The user flag is set only while the restore has not finished; the job is cancelled either
    // way.
    if (!restored.value) initialRestoreCancelledByUser.value = true
    initialRestoreJob.value?.cancel()
    initialRestoreJob.value = null
}
