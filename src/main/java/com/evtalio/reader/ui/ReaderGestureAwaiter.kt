package com.evtalio.reader.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.evtalio.reader.MangaAppController
import com.evtalio.reader.MangaChapter
import com.evtalio.reader.MangaTitle
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job

// One gesture of the reader's pointer input: the handler's states handed to awaitReaderPinchGesture.
// A lambda, since the gesture scope's suspending calls run only inside its own extension blocks.
@Suppress("FunctionName")
internal fun ReaderGestureAwaiter(
    chapterGesture: ForwardChapterGesture,
    previousChapterGesture: PreviousChapterGesture,
    list: LazyListState,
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
): suspend AwaitPointerEventScope.() -> Unit = {
    awaitReaderPinchGesture(
        chapterGesture,
        previousChapterGesture,
        list,
        pageDimensions,
        pageGenerationActive,
        app,
        chapter,
        title,
        pinchPan,
        restored,
        refreshAnchor,
        initialRestoreJob,
        interactionTick,
        previousGestureReady,
        pages,
        horizontal,
        playing,
        allowAutoCompletion,
        overviewPinned,
        initialRestoreCancelledByUser,
        refreshMessage,
        overviewZoom,
        gapPixels,
        pinchZoom,
        overviewWindow,
    )
}
