/*
 * Adapts the reader's gesture handling to Compose's PointerInputEventHandler interface by passing
 * the reader's state holders into ReaderGestureAwaiter. Most constructor values are MutableState,
 * State, ScrollState, LazyListState or shared maps and flags, so the awaiter can read and write
 * them while the composition observes the changes. The chapter, title, pages, gesture objects and
 * controller are fixed when the handler is built, so the awaiter sees them as they were at that
 * moment.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.evtalio.reader.MangaAppController
import com.evtalio.reader.MangaChapter
import com.evtalio.reader.MangaTitle
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job

// Hands every pointer gesture to the reader's gesture awaiter.
internal class ReaderPointerInputHandler(
    private val chapterGesture: ForwardChapterGesture,
    private val previousChapterGesture: PreviousChapterGesture,
    private val list: LazyListState,
    private val pageDimensions: SnapshotStateMap<Int, ReaderPageDimensions>,
    private val pageGenerationActive: AtomicBoolean,
    private val app: MangaAppController,
    private val chapter: MangaChapter?,
    private val title: MangaTitle?,
    private val pinchPan: androidx.compose.runtime.MutableState<ReaderPinchPan?>,
    private val restored: androidx.compose.runtime.MutableState<Boolean>,
    private val refreshAnchor: androidx.compose.runtime.MutableState<ReaderRefreshAnchor?>,
    private val initialRestoreJob: androidx.compose.runtime.MutableState<Job?>,
    private val interactionTick: androidx.compose.runtime.MutableLongState,
    private val previousGestureReady: androidx.compose.runtime.State<Boolean>,
    private val pages: List<String>,
    private val horizontal: ScrollState,
    private val playing: androidx.compose.runtime.MutableState<Boolean>,
    private val allowAutoCompletion: androidx.compose.runtime.MutableState<Boolean>,
    private val overviewPinned: androidx.compose.runtime.MutableState<Boolean>,
    private val initialRestoreCancelledByUser: androidx.compose.runtime.MutableState<Boolean>,
    private val refreshMessage: androidx.compose.runtime.MutableState<String>,
    private val overviewZoom: androidx.compose.runtime.MutableState<Float?>,
    private val gapPixels: androidx.compose.runtime.State<Int>,
    private val pinchZoom: androidx.compose.runtime.MutableState<Float?>,
    private val overviewWindow: androidx.compose.runtime.MutableState<ReaderOverviewWindow?>
) : PointerInputEventHandler {
    // Each call builds one ReaderGestureAwaiter and hands it to awaitEachGesture, so any state the
    // awaiter keeps in its own fields carries over from one gesture to the next within that call.
    override suspend fun PointerInputScope.invoke() {
        // awaitEachGesture runs the awaiter once per gesture and waits until every pointer is
        // lifted before it starts the next round. Each field is forwarded under its own name, so
        // adding a parameter to the awaiter means adding a matching constructor property here.
        awaitEachGesture(
            ReaderGestureAwaiter(
                chapterGesture = chapterGesture,
                previousChapterGesture = previousChapterGesture,
                list = list,
                pageDimensions = pageDimensions,
                pageGenerationActive = pageGenerationActive,
                app = app,
                chapter = chapter,
                title = title,
                pinchPan = pinchPan,
                restored = restored,
                refreshAnchor = refreshAnchor,
                initialRestoreJob = initialRestoreJob,
                interactionTick = interactionTick,
                previousGestureReady = previousGestureReady,
                pages = pages,
                horizontal = horizontal,
                playing = playing,
                allowAutoCompletion = allowAutoCompletion,
                overviewPinned = overviewPinned,
                initialRestoreCancelledByUser = initialRestoreCancelledByUser,
                refreshMessage = refreshMessage,
                overviewZoom = overviewZoom,
                gapPixels = gapPixels,
                pinchZoom = pinchZoom,
                overviewWindow = overviewWindow
            )
        )
    }
}
