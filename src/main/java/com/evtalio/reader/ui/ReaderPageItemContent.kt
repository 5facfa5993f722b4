/*
 * Renders one reader page for a lazy list index by passing ReaderPage the page string, its
 * per-index values and callbacks that write back into shared state holders. The class keeps no
 * state of its own. Every map, set and flag it receives is owned by the caller and changed by the
 * callbacks, so anything else reading those holders sees the effects. Each callback is wrapped in
 * remember, so its identity stays the same across recompositions while its keys are unchanged.
 * Service calls run as coroutines launched on the supplied scope.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evtalio.reader.MangaAppController
import com.evtalio.reader.MangaChapter
import com.evtalio.reader.MangaTitle
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ReaderPageItemContent(
    private val items: List<String>,
    private val chapter: MangaChapter?,
    private val listState: LazyListState,
    private val refreshGenerations: SnapshotStateMap<Int, Int>,
    private val displayWidth: Int,
    private val decodeWidth: Int,
    private val imageSession: ReaderImageSession,
    private val pageDimensions: SnapshotStateMap<Int, ReaderPageDimensions>,
    private val pageWidth: Dp,
    private val inOverview: Boolean,
    private val startPage: Int,
    private val viewportHeight: Dp,
    private val restoredState: MutableState<Boolean>,
    private val refreshAnchorState: MutableState<RefreshScrollAnchor?>,
    private val initialRestoreJobState: MutableState<Job?>,
    private val decodedPagesState: MutableState<Set<Int>>,
    private val failedPagesState: MutableState<Set<Int>>,
    private val loadingProblems: SnapshotStateMap<Int, String>,
    private val scope: CoroutineScope,
    private val pageGenerationActive: AtomicBoolean,
    private val initialRestoreCancelledByUserState: MutableState<Boolean>,
    private val app: MangaAppController,
    private val title: MangaTitle,
    private val qualityMessages: SnapshotStateMap<Int, String>,
    private val latestSaveState: State<Int?>,
    private val refreshMessageState: MutableState<String?>,
    private val refreshProblemState: MutableState<String?>,
    private val overviewWindowState: MutableState<ReaderOverviewWindow?>,
    private val controlsVisibleState: MutableState<Boolean>,
    private val interactionTickState: MutableLongState,
    private val reportDraftState: MutableState<ReaderIssueDraft?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Index must lie within items, or the list lookup throws.
        val page = items[index]
        // A page with no refresh entry gets generation 0, and pageDimensions[index] is null until
        // onPageSize stores a size. Pages other than the unrestored start page use a 420 dp
        // minimum, and so does the start page when its viewport is shorter, e.g. 300 dp.
        ReaderPage(
            page = page,
            chapterUrl = chapter?.url.orEmpty(),
            index = index,
            listState = listState,
            refreshGeneration = refreshGenerations[index] ?: 0,
            displayWidth = displayWidth,
            decodeWidth = decodeWidth,
            imageSession = imageSession,
            pageDimensions = pageDimensions[index],
            onPageSize = remember(pageDimensions, index) {
                // Reports with a zero or negative side are ignored, so a bad measurement never
                // replaces a known size.
                lambda@{ imageWidth, imageHeight ->
                    if (imageWidth > 0 && imageHeight > 0) {
                        val existing = pageDimensions[index]
                        // When existing is null the first comparison is already true, so
                        // existing.height is never read on null. Otherwise the map is written only
                        // when a side differs, e.g. 800x1200 replacing 800x1100.
                        if (existing?.width != imageWidth || existing.height != imageHeight) {
                            pageDimensions[index] = ReaderPageDimensions(imageWidth, imageHeight)
                        }
                    }
                }
            },
            modifier = Modifier.width(pageWidth),
            overviewMode = inOverview,
            overviewFallbackHeight = overviewWindowState.value?.fallback,
            // Until the position is restored, the start page is at least as tall as the viewport.
            pageMinHeight = if (!restoredState.value && index == startPage) maxOf(
                420.dp,
                viewportHeight,
            ) else 420.dp,
            onTap = remember(restoredState, refreshAnchorState, initialRestoreJobState) {
                {
                    // A tap marks the position restored, drops any refresh anchor, and cancels the
                    // pending initial restore job before clearing its reference.
                    restoredState.value = true
                    refreshAnchorState.value = null
                    initialRestoreJobState.value?.cancel()
                    initialRestoreJobState.value = null
                    // Shows the controls and records the interaction time in epoch milliseconds.
                    controlsVisibleState.value = true
                    interactionTickState.longValue = System.currentTimeMillis()
                }
            },
            onNearVisible = remember(
                decodedPagesState,
                index,
                failedPagesState,
                loadingProblems,
                restoredState,
                startPage,
                scope,
                pageGenerationActive,
                initialRestoreCancelledByUserState,
                refreshAnchorState,
                app,
                chapter,
                title,
                listState,
            ) {
                { imageUrl ->
                    if (index !in decodedPagesState.value) {
                        // Only pages not yet decoded get here. The page leaves the failed set and
                        // its loading problem is cleared before the service is told, so an earlier
                        // failure does not linger.
                        failedPagesState.value = failedPagesState.value - index
                        loadingProblems.remove(index)
                        // With a null image URL the failure state is still cleared, but no service
                        // call is launched.
                        imageUrl?.let { url ->
                            scope.launch {
                                // The total page count is read from the list layout when the
                                // coroutine runs, and favorite is read from the current app state.
                                ServiceLocator.overlay.onPageNearVisible(
                                    pageIndex = index,
                                    totalPages = listState.layoutInfo.totalItemsCount,
                                    imageUrl = url,
                                    favorite = app.state.value.isFavorite(title),
                                    activeChapterUrl = chapter?.url,
                                )
                            }
                        }
                    }
                }
            },
            onDecoded = remember(decodedPagesState, index) {
                {
                    // Adding to a set is idempotent, so repeated decode reports leave it
                    // unchanged.
                    decodedPagesState.value = decodedPagesState.value + index
                }
            },
            onQuality = remember(qualityMessages, index) {
                { message ->
                    if (message == null) qualityMessages.remove(index) else qualityMessages[index] = message
                }
            },
            onSave = remember(app, chapter, latestSaveState) {
                {
                    // Saves with whatever latestSaveState holds at the moment of the call, which
                    // may be null.
                    app.saveCurrentPage(chapter, latestSaveState.value)
                }
            },
            onRefresh = remember(refreshAnchorState, index, scope, app, pageGenerationActive, listState, chapter, title, restoredState, refreshMessageState, refreshProblemState) {
                { imageUrl, pageUrl, authenticatedClient ->
                    refreshAnchorState.value = RefreshScrollAnchor(index)
                    // The anchor is already set before this coroutine starts, so it is in place
                    // for the whole time refreshPage runs.
                    scope.launch {
                        when (
                            val outcome = ServiceLocator.images.refreshPage(
                                imageUrl = imageUrl,
                                chapterUrl = pageUrl,
                                authenticatedClient = authenticatedClient,
                            )
                        ) {
                            is PageRefreshResult.Success -> {
                                // On success, the flag is cleared and the interaction time
                                // recorded before huntereye.rescanPage receives the replacement
                                // URL.
                                pageGenerationActive.set(false)
                                interactionTickState.longValue = System.currentTimeMillis()
                                huntereye.rescanPage(
                                    title = title,
                                    chapterUrl = chapter?.url.orEmpty(),
                                    pageIndex = index,
                                    totalPages = listState.layoutInfo.totalItemsCount,
                                    imageUrl = outcome.replacementUrl,
                                )
                                // Marks the position restored and shows the success message while
                                // clearing any earlier problem. The anchor set above is left as it
                                // is.
                                restoredState.value = true
                                refreshMessageState.value = outcome.message
                                refreshProblemState.value = null
                            }
                            is PageRefreshResult.Failure -> {
                                // On failure the anchor is dropped and the message is replaced by
                                // the reason, so after a refresh at most one of message and
                                // problem is set.
                                refreshAnchorState.value = null
                                refreshMessageState.value = null
                                refreshProblemState.value = outcome.reason
                            }
                        }
                    }
                }
            },
            onReport = remember(title, chapter, index) {
                {
                    // Opens an issue draft for this page. The chapter may be null.
                    title?.let { reportDraftState.value = ReaderIssueDraft(pageIndex = index, title = it, chapter = chapter) }
                }
            },
            onRetry = remember(index, decodedPagesState, failedPagesState, loadingProblems) {
                {
                    // Retry removes the page from the decoded set, the failed set and the problem
                    // map, so onNearVisible no longer skips it through the decoded check.
                    decodedPagesState.value = decodedPagesState.value - index
                    failedPagesState.value = failedPagesState.value - index
                    loadingProblems.remove(index)
                }
            },
        )
    }
}
