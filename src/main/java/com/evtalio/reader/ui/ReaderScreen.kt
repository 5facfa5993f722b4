/*
 * Renders the full-screen manga reader: a vertical lazy list of chapter pages with zoom, a page
 * overview, auto-scroll, chapter changes, and dialogs for chapters, offline download, go-to-page,
 * bookmarks, preferences and problem reports. Most state is remembered with the page list as key,
 * so a new chapter starts with fresh scroll, decode and restore bookkeeping, while control and
 * dialog flags carry over. Pages report their size, decode and failure back through callbacks, and
 * these feed the initial scroll restore and retry anchoring. Progress is saved through latestSave
 * on pause, back, home, bookmark jumps and before any chapter change. advanceChapter and
 * retreatChapter block repeat taps with changingChapter, which an effect clears once the app is no
 * longer busy.
 */
package com.evtalio.reader.ui

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.evtalio.reader.ChapterImageDecoder
import com.evtalio.reader.ChapterImagePolicy
import com.evtalio.reader.ChapterListPolicy
import com.evtalio.reader.MangaAppController
import com.evtalio.reader.MangaChapter
import com.evtalio.reader.MangaTitle
import com.evtalio.reader.R
import com.evtalio.reader.ReaderPrefs
import com.evtalio.reader.ui.ComposableSingletons_ReaderScreenKt as S
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The full-screen manga reader, shown while `app.readerOpen`. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ReaderScreen(app: MangaAppController, onGoHome: () -> Unit) {
    val title = app.activeTitle
    val chapter = app.activeChapter
    // The identity of this list is the key for most remembered state below, so a new list instance
    // resets them.
    val pages = app.readerPages
    val prefs = app.prefs
    // Tied to this composition, so the restore job and the go-to-page and bookmark scrolls
    // launched here end when the reader leaves composition.
    val scope = rememberCoroutineScope()
    // A new page list (another chapter, or the same one reopened) starts at the saved page; the saved
    // offset within it is restored once that page is shown.
    val startPage = remember(pages) { app.readerPage.coerceAtLeast(0) }
    // Captured once per page list, so later saves of readerOffset do not move the restore target
    // mid-restore.
    val startFraction = remember(pages) { app.readerOffset }
    // A new LazyListState per page list, created at startPage so the first layout is already on
    // the saved page.
    val list = remember(pages) { LazyListState(startPage) }
    // Per-page retry counter; a missing entry reads as 0, and Retry page bumps it so the loaders
    // see a new generation.
    val refreshGenerations = remember(pages) { mutableStateMapOf<Int, Int>() }
    val loadingProblems = remember(pages) { mutableStateMapOf<Int, ReaderLoadIssue>() }
    // Indexes whose image has decoded; membership of startPage gates the initial restore.
    val decodedPages = remember(pages) { mutableStateOf(emptySet<Int>()) }
    val failedPages = remember(pages) { mutableStateOf(emptySet<Int>()) }
    // Stays false until the initial restore completes or a tap calls revealControls.
    val restored = remember(pages) { mutableStateOf(false) }
    // Not keyed on pages; advanceChapter clears it explicitly before a chapter change.
    val refreshAnchor = remember { mutableStateOf<ReaderRefreshAnchor?>(null) }
    // Holds the running restore so that it is launched once per page list and so that a tap can
    // cancel it.
    val initialRestoreJob = remember(pages) { mutableStateOf<Job?>(null) }
    val initialRestoreCancelledByUser = remember(pages) { mutableStateOf(false) }
    val pageGenerationActive = remember(pages) { AtomicBoolean(true) }
    // Set to wall-clock milliseconds on each reveal; the restore is also handed its value at
    // launch time.
    val interactionTick = remember { mutableLongStateOf(0L) }
    val controlsVisible = remember { mutableStateOf(true) }
    val playing = remember { mutableStateOf(false) }
    val changingChapter = remember { mutableStateOf(false) }
    // Keyed on pages, so a hidden chapter-end bar shows again in the next chapter.
    val chapterEndHidden = remember(pages) { mutableStateOf(false) }
    val chapterPicker = remember { mutableStateOf(false) }
    val latestFirst = remember { mutableStateOf(true) }
    val offlineDialog = remember { mutableStateOf(false) }
    // Null means the go-to-page dialog is closed; otherwise it holds the digits typed so far,
    // starting from an empty string.
    val goToPage = remember { mutableStateOf<String?>(null) }
    val bookmarksDialog = remember { mutableStateOf(false) }
    val prefsDialog = remember { mutableStateOf(false) }
    val reportDraft = remember { mutableStateOf<ReaderProblemDraft?>(null) }
    // Pinch zoom: the live zoom while fingers are down, a zoom below 1 (the page overview) once they lift.
    val horizontal = rememberScrollState()
    val pageDimensions = remember(pages) { mutableStateMapOf<Int, ReaderPageDimensions>() }
    val pinchPan = remember { mutableStateOf<ReaderPinchPan?>(null) }
    val pinchZoom = remember { mutableStateOf<Float?>(null) }
    val overviewZoom = remember(pages) { mutableStateOf<Float?>(null) }
    val overviewWindow = remember(pages) { mutableStateOf<ReaderOverviewWindow?>(null) }
    val overviewPinned = remember(pages) { mutableStateOf(false) }
    // Read by the auto-completion effect below and handed to the gesture handler; it is reset to
    // true for each page list.
    val allowAutoCompletion = remember(pages) { mutableStateOf(true) }
    val refreshMessage = remember { mutableStateOf("") }
    val refreshProblem = remember { mutableStateOf<ReaderLoadIssue?>(null) }
    val density = LocalDensity.current
    // rememberUpdatedState lets the gesture handler, which is remembered only per chapter, read
    // the current gap in pixels; for example 8 dp at density 2 gives 16 px.
    val gapPixels = rememberUpdatedState(with(density) { prefs.gap.dp.roundToPx() })
    val previousGestureReady = rememberUpdatedState(app.canRetreatChapter)
    // Both chapter gestures are built with 96 dp converted to pixels (252 px at density 2.625) and
    // are rebuilt only when the density changes.
    val chapterGesture = remember(density) { ForwardChapterGesture(with(density) { 96.dp.toPx() }) }
    val previousChapterGesture = remember(density) { PreviousChapterGesture(with(density) { 96.dp.toPx() }) }
    // Any open dialog blocks chapter changes in advanceChapter and retreatChapter.
    val dialogOpen = chapterPicker.value || offlineDialog.value || goToPage.value != null ||
        bookmarksDialog.value || prefsDialog.value || reportDraft.value != null

    // Returns the scroll offset into the first visible page divided by that page's height: 300 px
    // into a 1200 px page gives 0.25. It returns 0 when nothing is laid out or the size is 0,
    // which avoids a division by zero.
    fun fraction(): Float {
        val first = list.layoutInfo.visibleItemsInfo.firstOrNull() ?: return 0f
        return if (first.size > 0) list.firstVisibleItemScrollOffset.toFloat() / first.size else 0f
    }
    // Wrapped in rememberUpdatedState so the lifecycle observer, back handler and remembered
    // actions always call the version that sees the current pages and list; nothing is saved for
    // an empty chapter.
    val latestSave = rememberUpdatedState<() -> Unit> {
        if (pages.isNotEmpty()) app.saveProgress(list.firstVisibleItemIndex, fraction().coerceIn(0f, 1f))
    }
    val currentPage = list.firstVisibleItemIndex
    // True only when the list cannot scroll further and the last laid-out item is the last page;
    // with 20 pages, that last item must be index 19.
    val atEnd = pages.isNotEmpty() && !list.canScrollForward &&
        list.layoutInfo.visibleItemsInfo.lastOrNull()?.index == pages.lastIndex

    // collectLatest cancels an autosave still suspended for an earlier position, and the effect
    // restarts for a new list or chapter.
    LaunchedEffect(list, chapter?.id) {
        snapshotFlow { list.firstVisibleItemIndex to fraction() }
            .collectLatest { autosaveReaderProgress(app, chapter, title, it) }
    }
    // The restore waits for the start page to decode, so the page has its real height before the
    // saved fraction is applied.
    val startShown = startPage in decodedPages.value
    // Reruns when the start page decodes; the guards ensure at most one restore per page list, and
    // none after a tap has already marked it restored.
    LaunchedEffect(pages, startShown) {
        if (!startShown || restored.value || initialRestoreJob.value != null) return@LaunchedEffect
        // Launched in the composition scope rather than this effect's, so a later change of
        // startShown does not cancel it; only revealControls cancels it, through
        // initialRestoreJob.
        initialRestoreJob.value = scope.launch {
            restoreChapterScroll(
                list, startPage, startFraction, pages, pageGenerationActive, interactionTick.longValue, app, chapter,
                title, restored, initialRestoreCancelledByUser, refreshAnchor, interactionTick,
            )
        }
    }
    // Relaunches for each new pinch pan value; a null value does nothing.
    LaunchedEffect(pinchPan.value) { pinchPan.value?.let { scrollToPinchPan(it, horizontal, pinchPan) } }
    // allowAutoCompletion is read when the effect runs, not used as a key, so it only matters at
    // the moment atEnd or the chapter changes.
    LaunchedEffect(atEnd, chapter?.id) { markChapterReadIfCurrent(atEnd && allowAutoCompletion.value, app, chapter, title) }
    // Clears the chapter-change guard once the app stops being busy, which re-enables the chapter
    // buttons.
    LaunchedEffect(changingChapter.value, app.busy, chapter?.id) {
        if (changingChapter.value && !app.busy) changingChapter.value = false
    }
    // Scrolls autoSpeed × 3 px per frame, for example 1.5 gives 4.5 px per frame, and stops when
    // playing turns false or nothing scrolled at the end.
    LaunchedEffect(playing.value, prefs.autoSpeed, list) {
        while (playing.value) {
            withFrameNanos { }
            // At the end it stays on, so the chapter-end bar counts down to the next chapter.
            if (list.scrollBy(prefs.autoSpeed * 3f) == 0f && !list.canScrollForward) break
        }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Saves on pause, so progress survives the app being backgrounded; the observer and latestSave
    // are handed to ReaderLifecycleSaveDisposable.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) latestSave.value()
        }
        lifecycle.addObserver(observer)
        ReaderLifecycleSaveDisposable(lifecycle, observer, latestSave)
    }
    // Saves first so closeReader sees the final position.
    BackHandler {
        latestSave.value()
        app.closeReader()
    }
    val goHome = remember(app, onGoHome, latestSave) { ReaderSaveAndGoHome(app, onGoHome, latestSave) }
    // Rebuilt on each composition, so it captures the current dialog state, and an active overview
    // zoom counts as inOverview, which blocks advancing.
    val advance = AdvanceChapterAction(
        app, dialogOpen, pages, chapter, title, list, overviewZoom.value != null, changingChapter, restored, latestSave,
        playing, decodedPages, failedPages, refreshAnchor,
    )
    // Unlike advance, it has no overview check.
    val retreat = ReaderRetreatChapter(
        app, dialogOpen, pages, chapter, title, list, changingChapter, restored, latestSave, playing,
    )
    // The drag the page list leaves over at the chapter's end or top moves on as the chapter buttons do.
    val chapterSwipes = rememberUpdatedState(advance to retreat)
    val chapterOverflow = remember(chapterGesture, previousChapterGesture) {
        object : NestedScrollConnection {
            /**
             * Receives the drag the list could not consume, which is non-zero only past the last
             * or first page. Each gesture object decides whether the overflow, together with
             * readiness and whether it came from the user, triggers a chapter change. Returning
             * Zero leaves the delta for parent scrolls.
             */
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                val userInput = source == NestedScrollSource.UserInput
                if (chapterGesture.offerOverflow(available.y, app.canAdvanceChapter, userInput)) chapterSwipes.value.first()
                if (previousChapterGesture.offerOverflow(available.y, previousGestureReady.value, userInput)) chapterSwipes.value.second()
                return Offset.Zero
            }
        }
    }
    // Rebuilt on each composition over the same state holders.
    val reveal = RevealControlsAction(restored, refreshAnchor, initialRestoreJob, controlsVisible, interactionTick)

    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        val screenWidth = maxWidth
        // A live pinch wins over the overview zoom, which wins over the saved zoom clamped to
        // 0.5..3; for a 400 dp screen at zoom 1.5, pages are 600 dp wide.
        val pageWidth = screenWidth * (pinchZoom.value ?: overviewZoom.value ?: prefs.zoom.coerceIn(0.5f, 3f))
        // At least 1 px, so decode widths are never zero.
        val displayWidthPx = with(density) { pageWidth.roundToPx() }.coerceAtLeast(1)
        if (pages.isEmpty() || title == null || chapter == null) {
            ReaderChapterProblem(app, title, chapter, latestSave, chapterPicker, reportDraft)
        } else {
            // The image session is keyed by account, title and chapter, with the chapter URL given
            // alongside.
            val session = rememberReaderImageSession("${app.accountId}:${title.id}:${chapter.id}", chapter.url)
            // Rebuilt only per chapter and list; every other input is a state holder that the
            // handler reads live.
            val gestures = remember(pages, chapter, title, list) {
                ReaderPointerInputHandler(
                    chapterGesture, previousChapterGesture, list, pageDimensions, pageGenerationActive, app, chapter,
                    title, pinchPan, restored, refreshAnchor, initialRestoreJob, interactionTick, previousGestureReady,
                    pages, horizontal, playing, allowAutoCompletion, overviewPinned, initialRestoreCancelledByUser,
                    refreshMessage, overviewZoom, gapPixels, pinchZoom, overviewWindow,
                )
            }
            // pointerInput is keyed on the handler, so the gesture coroutine restarts with a new
            // chapter. A tap hides the controls directly, but showing them goes through reveal,
            // which also ends the restore.
            Box(
                Modifier.fillMaxSize().pointerInput(gestures, block = gestures).horizontalScroll(horizontal).clickable(
                    interactionSource = null, indication = null,
                ) { if (controlsVisible.value) controlsVisible.value = false else reveal() },
            ) {
                // The list is at least screen-wide; when zoomed it is wider, so the outer
                // horizontalScroll can pan, and below zoom 1 the pages stay centered.
                LazyColumn(
                    state = list,
                    modifier = Modifier.width(maxOf(pageWidth, screenWidth)).fillMaxSize().nestedScroll(chapterOverflow),
                    verticalArrangement = Arrangement.spacedBy(prefs.gap.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Overview pages and full pages are separate composables, so switching modes
                    // swaps the image loading path for every item.
                    items(pages.size) { index ->
                        // The overview shows several pages at once, so they draw from the overview decodes.
                        if (overviewZoom.value != null) ReaderOverviewPage(
                            pages[index], session, refreshGenerations[index] ?: 0,
                            ReaderPageLayoutPolicy.overviewDecodeWidth(displayWidthPx),
                            pageDimensions[index] ?: overviewWindow.value?.fallback, Modifier.width(pageWidth),
                        ) else {
                            // A page reloaded with Retry page keeps the reader's place on it and reports the result.
                            val refreshed = remember(index, pages) {
                                // This callback and the two below are remembered per index and
                                // page list, so a new chapter gets fresh callbacks bound to its
                                // state.
                                RestoreScrollCallback(
                                    index, scope, refreshAnchor, list, app, pageGenerationActive, interactionTick, chapter,
                                    title, restored, refreshMessage, refreshProblem,
                                )
                            }
                            val cleared = remember(index, pages) { ClearPageState(index, loadingProblems, decodedPages, failedPages) }
                            // It is handed app.readerPage as read when this item first composed.
                            val failed = remember(index, pages) {
                                PageLoadFailedHandler(
                                    index, loadingProblems, app.readerPage, scope, decodedPages, failedPages, restored,
                                    pageGenerationActive, app, chapter, title, list, interactionTick,
                                    initialRestoreCancelledByUser, refreshAnchor,
                                )
                            }
                            // A failure reports to both the failure handler and the refresh
                            // callback; a decode clears the page's problem state first.
                            ReaderPageView(
                                url = pages[index],
                                referer = chapter.url,
                                generation = refreshGenerations[index] ?: 0,
                                // A page the list composes off screen (ahead of a scroll) holds no decode permit.
                                visible = remember(list, index) { derivedStateOf { list.layoutInfo.visibleItemsInfo.any { it.index == index } } }.value,
                                session = session,
                                displayWidthPx = ReaderPageLayoutPolicy.decodeWidth(displayWidthPx),
                                modifier = Modifier.width(pageWidth),
                                onSize = { width, height -> pageDimensions[index] = ReaderPageDimensions(width, height) },
                                onDecoded = { cleared(); refreshed(true, "", true) },
                                onFailed = { failed(it); refreshed(false, it, true) },
                                onRetry = {
                                    val fraction = if (list.firstVisibleItemIndex == index) fraction() else 0f
                                    refreshAnchor.value = ReaderRefreshAnchor(index, fraction, interactionTick.longValue)
                                    refreshGenerations[index] = (refreshGenerations[index] ?: 0) + 1
                                },
                                onReport = ReaderPageLoadFailureHandler(index, title, chapter, reportDraft),
                            )
                        }
                    }
                }
            }
            // Shown only when a retry produced a message, and a tap dismisses both the message and
            // its problem.
            if (refreshMessage.value.isNotBlank()) Row(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 80.dp).background(panel.copy(alpha = 0.92f))
                    .clickable { refreshMessage.value = ""; refreshProblem.value = null }.padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(refreshMessage.value, color = Color.White, modifier = Modifier.weight(1f, fill = false))
                // The report button appears only when the refresh recorded a problem.
                refreshProblem.value?.let { issue ->
                    TextButton(onClick = { openProblemReport(title, chapter, reportDraft, issue) }, content = S.reportLoadingProblemText1093)
                }
            }
            val endVisible = atEnd && !chapterEndHidden.value
            // The bar counts down only while auto-scroll is playing and hides for the rest of the
            // chapter once closed.
            if (endVisible) ReaderChapterEnd(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(72.dp),
                visible = endVisible,
                canContinue = app.canAdvanceChapter,
                shouldCountDown = playing.value,
                onNext = advance,
                onHide = { chapterEndHidden.value = true },
            )
        }
        // Composed after the pages inside the same box, so it draws over them.
        if (controlsVisible.value && title != null && chapter != null) {
            ReaderControls(
                app, title, chapter, currentPage, pages.size, playing, goHome, advance, retreat, latestSave,
                chapterPicker, goToPage, bookmarksDialog, prefsDialog, reportDraft,
            )
        }
    }

    // Chapters come ordered newest or oldest first as chosen by the chips; the offline action
    // closes this dialog before opening its own.
    if (chapterPicker.value && title != null) {
        AlertDialog(
            onDismissRequest = { chapterPicker.value = false },
            confirmButton = { TextButton(onClick = { chapterPicker.value = false }, content = S.closeText868) },
            dismissButton = {
                TextButton(onClick = { chapterPicker.value = false; offlineDialog.value = true }) { S.saveChaptersOfflineText() }
            },
            title = {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    S.chaptersText()
                    FilterChip(latestFirst.value, onClick = { latestFirst.value = true }, label = S.latestText)
                    FilterChip(!latestFirst.value, onClick = { latestFirst.value = false }, label = S.oldestText)
                }
            },
            text = {
                val chapters = ChapterListPolicy.ordered(ChapterListPolicy.forTitle(title), latestFirst.value)
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    // Each row gets latestSave, so the position can be saved before opening
                    // another chapter.
                    items(chapters.size) { index ->
                        ReaderChapterItemContent(chapters, index, chapter, title, latestSave, app, chapterPicker)
                    }
                }
            },
        )
    }
    // Confirming closes the dialog and then starts a download of all chapters for the title.
    if (offlineDialog.value && title != null) {
        AlertDialog(
            onDismissRequest = { offlineDialog.value = false },
            confirmButton = {
                TextButton(onClick = { offlineDialog.value = false; app.downloadAllChapters(title) }, content = S.downloadAllAvailableChaptersText)
            },
            dismissButton = { TextButton(onClick = { offlineDialog.value = false }, content = S.closeText868) },
            title = S.saveChaptersOfflineText,
        )
    }
    // Typed numbers are 1-based: "12" goes to index 11, clamped to the last page, and text that
    // does not parse goes to the first page. reveal runs first, so the initial restore cannot
    // override the jump.
    goToPage.value?.let { typed ->
        AlertDialog(
            onDismissRequest = { goToPage.value = null },
            confirmButton = {
                TextButton(onClick = {
                    val target = typed.toIntOrNull()?.minus(1)?.coerceIn(0, pages.lastIndex.coerceAtLeast(0)) ?: 0
                    goToPage.value = null
                    reveal()
                    scope.launch { list.scrollToItem(target) }
                }, content = S.goText)
            },
            dismissButton = { TextButton(onClick = { goToPage.value = null }, content = S.cancelText893) },
            text = { OutlinedTextField(typed, { goToPage.value = it.filter(Char::isDigit).take(5) }, label = { Text("Page (1–${pages.size})") }) },
        )
    }
    // The bookmarks come from the library entry for this title and are empty when the title is not
    // in the library.
    if (bookmarksDialog.value && title != null) {
        val marks = app.library.firstOrNull { it.manga.id == title.id }?.pageBookmarks.orEmpty()
        AlertDialog(
            onDismissRequest = { bookmarksDialog.value = false },
            confirmButton = { TextButton(onClick = { bookmarksDialog.value = false }, content = S.closeText932) },
            dismissButton = {
                Row {
                    // The arrows step one page from the current page, clamped to the range of
                    // valid indexes.
                    TextButton(onClick = { scope.launch { list.scrollToItem((currentPage - 1).coerceAtLeast(0)) } }, content = S.previousPageText)
                    TextButton(onClick = { scope.launch { list.scrollToItem((currentPage + 1).coerceAtMost(pages.lastIndex.coerceAtLeast(0))) } }, content = S.nextPageText)
                }
            },
            title = S.pageBookmarksText,
            text = {
                Column {
                    if (marks.isEmpty()) Text("No page bookmarks yet.", color = muted)
                    // A marker is an optional "saved:" prefix, then the chapter id and a 0-based
                    // page: "saved:c42:7" means chapter c42, shown as Page 8; a missing or bad
                    // page reads as 0.
                    marks.forEach { marker ->
                        val chapterId = marker.removePrefix("saved:").substringBefore(':')
                        val page = marker.removePrefix("saved:").split(':').getOrNull(1)?.toIntOrNull() ?: 0
                        // Uses the title's chapter list first, then the open chapter if the ids
                        // match, otherwise an empty name.
                        val name = title.chapters.firstOrNull { it.id == chapterId }?.title ?: chapter?.takeIf { it.id == chapterId }?.title.orEmpty()
                        // Closes the dialog and saves the current position before jumping.
                        TextButton(onClick = {
                            bookmarksDialog.value = false
                            latestSave.value()
                            app.openBookmark(marker)
                        }) { Text("$name · Page ${page + 1}") }
                    }
                }
            },
        )
    }
    if (prefsDialog.value) {
        AlertDialog(
            onDismissRequest = { prefsDialog.value = false },
            confirmButton = { TextButton(onClick = { prefsDialog.value = false }, content = S.doneText) },
            title = S.readerPreferencesText,
            text = {
                Column {
                    // Zoom is shown as a truncated percentage: 1.25 shows 125%.
                    Text("Zoom ${(prefs.zoom * 100).toInt()}%")
                    // A chosen zoom leaves the page overview.
                    Slider(prefs.zoom, { app.changePrefs(prefs.copy(zoom = it)); overviewZoom.value = null }, valueRange = 0.5f..3f)
                    Text("Page gap ${prefs.gap} dp")
                    // toInt truncates the slider value, so 12.9 stores a gap of 12.
                    Slider(prefs.gap.toFloat(), { app.changePrefs(prefs.copy(gap = it.toInt())) }, valueRange = 0f..48f)
                    Text("Auto-scroll speed ${"%.1f".format(prefs.autoSpeed)}×")
                    // Shown with one decimal, so 1.25 reads as 1.3×.
                    Slider(prefs.autoSpeed, { app.changePrefs(prefs.copy(autoSpeed = it)) }, valueRange = 0.25f..4f)
                    Row {
                        // Fit width sets zoom 1, and reset restores the ReaderPrefs defaults; both
                        // leave the page overview.
                        TextButton(onClick = { app.changePrefs(prefs.copy(zoom = 1f)); overviewZoom.value = null }, content = S.fitWidthText)
                        TextButton(onClick = { app.changePrefs(ReaderPrefs()); overviewZoom.value = null }, content = S.resetPreferencesText)
                    }
                }
            },
        )
    }
    // Sending or dismissing clears the draft, which closes the dialog.
    reportDraft.value?.let { draft ->
        ReaderProblemDialog(draft, app.account?.id, onSent = { reportDraft.value = null }, onDismiss = { reportDraft.value = null })
    }
}

/**
 * Overlay with a top row (back, the chapter title that opens the picker, the page counter that
 * opens go-to-page, and report) and an icon row for home, previous chapter, bookmark, auto-scroll,
 * preferences and next chapter. Bookmark state is looked up by a "chapterId:page" marker in the
 * library entry for this title.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ReaderControls(
    app: MangaAppController,
    title: MangaTitle,
    chapter: MangaChapter,
    currentPage: Int,
    pageCount: Int,
    playing: MutableState<Boolean>,
    goHome: () -> Unit,
    advance: () -> Unit,
    retreat: () -> Unit,
    latestSave: State<() -> Unit>,
    chapterPicker: MutableState<Boolean>,
    goToPage: MutableState<String?>,
    bookmarksDialog: MutableState<Boolean>,
    prefsDialog: MutableState<Boolean>,
    reportDraft: MutableState<ReaderProblemDraft?>,
) {
    // Same marker shape that the bookmarks dialog parses, with the 0-based page.
    val marker = "${chapter.id}:$currentPage"
    val bookmarked = app.library.firstOrNull { it.manga.id == title.id }?.pageBookmarks.orEmpty().contains(marker)
    Column(Modifier.fillMaxWidth().background(panel.copy(alpha = 0.92f)).padding(horizontal = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { latestSave.value(); app.closeReader() }, content = S.chevronLeftText)
            Column(Modifier.weight(1f).clickable { chapterPicker.value = true }) {
                Text(title.title, color = Color.White, maxLines = 1)
                Text(chapter.title, color = readerMuted, maxLines = 1)
            }
            // An empty string opens the go-to-page dialog with a blank field.
            TextButton(onClick = { goToPage.value = "" }) { Text("${currentPage + 1} / $pageCount", color = muted) }
            TextButton(onClick = {
                openProblemReport(title, chapter, reportDraft, ReaderLoadIssue(null, "CHAPTER_PROBLEM", "Reported from the reader."))
            }, content = S.reportText743)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceEvenly, modifier = Modifier.fillMaxWidth()) {
            ReaderIcon(R.drawable.ic_reader_home, "Home", onClick = goHome)
            ReaderIcon(R.drawable.ic_reader_previous, "Previous chapter", enabled = app.canRetreatChapter, onClick = retreat)
            // A tap toggles the bookmark on this page, and a long press opens the bookmark list.
            Box(
                Modifier.size(48.dp).combinedClickable(
                    onClickLabel = "Bookmark page",
                    onLongClick = { bookmarksDialog.value = true },
                    onClick = { app.togglePageBookmark(currentPage) },
                ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painterResource(if (bookmarked) R.drawable.ic_reader_bookmarked else R.drawable.ic_reader_bookmark),
                    contentDescription = if (bookmarked) "Remove page bookmark" else "Bookmark page",
                    tint = if (bookmarked) orange else Color.White,
                )
            }
            ReaderIcon(if (playing.value) R.drawable.ic_reader_pause else R.drawable.ic_reader_play, if (playing.value) "Pause auto-scroll" else "Auto-scroll") {
                playing.value = !playing.value
            }
            ReaderIcon(R.drawable.ic_reader_settings, "Reader preferences") { prefsDialog.value = true }
            ReaderIcon(R.drawable.ic_reader_next, "Next chapter", enabled = app.canAdvanceChapter, onClick = advance)
        }
    }
}

/**
 * A disabled icon is tinted readerMuted so it reads as unavailable.
 */
@Composable
private fun ReaderIcon(icon: Int, description: String, enabled: Boolean = true, onClick: () -> Unit) {
    IconButton(onClick = onClick, enabled = enabled) {
        Icon(painterResource(icon), contentDescription = description, tint = if (enabled) Color.White else readerMuted)
    }
}

/** One page: its tiles once decoded, a spinner while loading, Retry page / Report on failure. */
@Composable
private fun ReaderPageView(
    url: String,
    referer: String,
    generation: Int,
    visible: Boolean,
    session: ReaderImageSession,
    displayWidthPx: Int,
    modifier: Modifier,
    onSize: (Int, Int) -> Unit,
    onDecoded: () -> Unit,
    onFailed: (String) -> Unit,
    onRetry: () -> Unit,
    onReport: (String) -> Unit,
) {
    // Reloads when the URL, generation, width or visibility changes; a page that is not visible
    // holds no decode permit.
    val image by rememberReaderPageImage(url, referer, generation, visible = visible, displayWidthPx = displayWidthPx, session = session)
    val handle = image.handle
    // Runs once per error or handle change; an error takes precedence, and a handle reports the
    // source size before the decode callback.
    LaunchedEffect(image.error, handle) {
        if (image.error.isNotBlank()) onFailed(image.error) else if (handle != null) {
            onSize(handle.image.plan.sourceWidth, handle.image.plan.sourceHeight)
            onDecoded()
        }
    }
    Column(modifier) {
        when {
            image.error.isNotBlank() -> PageProblem(image.error, onRetry, onReport)
            // Tiles draw only once a handle exists and loading has finished; until then the
            // spinner holds 420 dp.
            handle != null && !image.loading -> {
                val plan = handle.image.plan
                for (index in 0 until plan.tileCount) {
                    val tile by rememberReaderTile(handle, index)
                    val part = plan.tile(index)
                    // Each tile box takes its decoded aspect ratio, so a 1080 × 1600 tile is
                    // 0.675; coerceAtLeast(1) avoids dividing by zero.
                    Box(Modifier.fillMaxWidth().aspectRatio(part.decodedWidth.toFloat() / part.decodedHeight.coerceAtLeast(1))) {
                        // A recycled bitmap is skipped rather than drawn.
                        tile.bitmap?.takeUnless { it.isRecycled }?.let {
                            Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
                        }
                        if (tile.error.isNotBlank()) PageProblem(tile.error, onRetry, onReport)
                    }
                }
            }
            else -> Box(Modifier.fillMaxWidth().height(420.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = orange)
            }
        }
    }
}

/** One page of the overview: a small picture decoded under the overview permits. */
@Composable
private fun ReaderOverviewPage(
    url: String,
    session: ReaderImageSession,
    generation: Int,
    decodeWidthPx: Int,
    size: ReaderPageDimensions?,
    modifier: Modifier,
) {
    // Keyed on URL, generation and width, and the initial value carries the generation for the new
    // load.
    val image by produceState(ReaderOverviewImage(generation = generation), url, generation, decodeWidthPx) {
        // Passed to readerPageArtwork; on cancellation any bitmap left in it is recycled.
        val unpublished = AtomicReference<Bitmap?>()
        value = try {
            val page = session.load(url, generation)
            // Unreadable bounds become an error message shown in place of the page.
            val bounds = ChapterImageDecoder.bounds(page.bytes) ?: throw IOException("The page could not be read.")
            val target = ChapterImagePolicy.overviewTarget(bounds.width, bounds.height, decodeWidthPx)
                ?: throw IOException("The page exceeds the overview image limit.")
            // Decoding runs on the Default dispatcher, off the main thread.
            ReaderOverviewImage(withContext(Dispatchers.Default) { readerPageArtwork(page, bounds, target, unpublished) }, false, generation)
        } catch (error: CancellationException) {
            unpublished.get()?.recycle()
            throw error
        } catch (error: Exception) {
            ReaderOverviewImage(loading = false, generation = generation, error = error.message ?: "Could not load this page.")
        }
    }
    val bitmap = image.artwork?.bitmap
    // The previous bitmap is recycled when a new one replaces it or the page leaves composition.
    DisposableEffect(bitmap) { onDispose { bitmap?.recycle() } }
    // The decoded bitmap sets the shape, then the known page size, otherwise a 420 dp placeholder.
    val shape = bitmap?.let { ReaderPageDimensions(it.width, it.height) } ?: size
    Box(
        modifier.then(if (shape != null) Modifier.aspectRatio(shape.width.toFloat() / shape.height.coerceAtLeast(1)) else Modifier.height(420.dp)),
        contentAlignment = Alignment.Center,
    ) {
        when {
            bitmap != null -> Image(bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
            image.error.isNotBlank() -> Text(image.error, color = muted)
            else -> CircularProgressIndicator(color = orange)
        }
    }
}

/**
 * Error text with Retry page and Report, at least 220 dp tall so it stays tappable within a list
 * of tall pages.
 */
@Composable
private fun PageProblem(error: String, onRetry: () -> Unit, onReport: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().heightIn(min = 220.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(error, color = muted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onRetry, content = S.retryPageText1148)
            OutlinedButton(onClick = { onReport(error) }, content = S.reportLoadingProblemText1148)
        }
    }
}

/** Shown when the open chapter has no pages: still loading, offered to the website reader, or failed. */
@Composable
private fun ReaderChapterProblem(
    app: MangaAppController,
    title: MangaTitle?,
    chapter: MangaChapter?,
    latestSave: State<() -> Unit>,
    chapterPicker: MutableState<Boolean>,
    reportDraft: MutableState<ReaderProblemDraft?>,
) {
    // A busy app shows only a spinner, an offered source reader comes next, and everything else is
    // treated as a load failure.
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
        // The report carries the app's current notice as its detail.
        val report = { openProblemReport(title, chapter, reportDraft, ReaderLoadIssue(null, "CHAPTER_LOAD_FAILED", app.notice.orEmpty())) }
        // Retry does nothing when no title or chapter is set.
        val retry = { if (title != null && chapter != null) app.openChapter(title, chapter) }
        when {
            app.busy -> CircularProgressIndicator(color = orange)
            app.offeredSourceReader != null -> {
                Text("This chapter reads on its website.", color = Color.White)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = retry, content = S.retryText1059)
                    OutlinedButton(onClick = report, content = S.reportText1060)
                }
                Button(onClick = AcceptOfferedSourceAction(app), content = S.openSourceReaderText)
            }
            else -> {
                app.notice?.let { Text(it, color = muted) }
                Button(onClick = retry, content = S.retryInEvtaLioButtonText)
                OutlinedButton(onClick = { chapterPicker.value = true }, content = S.chooseAnotherChapterText)
                // Offered only when the app accepts this chapter's URL for that reader.
                if (chapter != null && app.canOpenMangaHubReader(chapter.url)) {
                    OutlinedButton(onClick = { app.openMangaHubReader(chapter.url) }, content = S.openMangaHubReaderText)
                }
                OutlinedButton(onClick = CloseAndBrowseAction(app, chapter, latestSave), content = S.openInSourceBrowserText)
                OutlinedButton(onClick = report, content = S.reportLoadingProblemText629)
            }
        }
        // Saves before closing, as the back handler does.
        TextButton(onClick = { latestSave.value(); app.closeReader() }, content = S.chevronLeftText)
    }
}

/**
 * Saves before closing the reader, then hands control to the caller's navigation.
 */
internal fun saveAndGoHome(app: MangaAppController, onGoHome: () -> Unit, latestSave: State<() -> Unit>) {
    latestSave.value()
    app.closeReader()
    onGoHome()
}

/** Saves and moves to the next chapter; ignored while a dialog is open or an advance is running. */
internal fun advanceChapter(
    app: MangaAppController,
    dialogOpen: Boolean,
    pages: List<String>,
    chapter: MangaChapter?,
    title: MangaTitle?,
    list: LazyListState,
    inOverview: Boolean,
    changingChapter: MutableState<Boolean>,
    restored: MutableState<Boolean>,
    latestSave: State<() -> Unit>,
    playing: MutableState<Boolean>,
    decodedPages: MutableState<Set<Int>>,
    failedPages: MutableState<Set<Int>>,
    refreshAnchor: MutableState<ReaderRefreshAnchor?>,
) {
    // These guards block taps during dialogs, during the overview, during a running change, and
    // while no chapter is loaded.
    if (dialogOpen || inOverview || changingChapter.value || pages.isEmpty() || title == null) return
    // Also ignored when the app has already moved to another chapter or has none to advance to.
    if (chapter == null || app.activeChapter?.id != chapter.id || !app.canAdvanceChapter) return
    playing.value = false
    latestSave.value()
    changingChapter.value = true
    // Resets the restore and decode bookkeeping, so the next chapter's restore waits for its own
    // start page.
    restored.value = false
    refreshAnchor.value = null
    decodedPages.value = emptySet()
    failedPages.value = emptySet()
    // The chapter counts as completed only if its last page is visible.
    app.advanceToNextChapter(completed = list.layoutInfo.visibleItemsInfo.lastOrNull()?.index == pages.lastIndex)
}

/** Saves and moves to the previous chapter, which opens at its last page. */
internal fun retreatChapter(
    app: MangaAppController,
    dialogOpen: Boolean,
    pages: List<String>,
    chapter: MangaChapter?,
    title: MangaTitle?,
    list: LazyListState,
    changingChapter: MutableState<Boolean>,
    restored: MutableState<Boolean>,
    latestSave: State<() -> Unit>,
    playing: MutableState<Boolean>,
) {
    // Unlike advancing, it is allowed during the overview and leaves the decode sets and refresh
    // anchor untouched.
    if (dialogOpen || changingChapter.value || pages.isEmpty() || title == null) return
    if (chapter == null || app.activeChapter?.id != chapter.id || !app.canRetreatChapter) return
    playing.value = false
    latestSave.value()
    changingChapter.value = true
    restored.value = false
    app.advanceToPreviousChapter()
}

/** A tap ends the initial restore and shows the controls. */
internal fun revealControls(
    restored: MutableState<Boolean>,
    refreshAnchor: MutableState<ReaderRefreshAnchor?>,
    initialRestoreJob: MutableState<Job?>,
    controlsVisible: MutableState<Boolean>,
    interactionTick: MutableLongState,
) {
    // Marks the restore finished before cancelling it, so the launch effect will not start another
    // one.
    restored.value = true
    refreshAnchor.value = null
    initialRestoreJob.value?.cancel()
    initialRestoreJob.value = null
    controlsVisible.value = true
    // Timestamp of this interaction, read by the restore and gesture helpers.
    interactionTick.longValue = System.currentTimeMillis()
}

/**
 * Setting a non-null draft opens the problem dialog in ReaderScreen.
 */
internal fun openProblemReport(
    title: MangaTitle?,
    chapter: MangaChapter?,
    reportDraftState: MutableState<ReaderProblemDraft?>,
    issue: ReaderLoadIssue,
) {
    reportDraftState.value = ReaderProblemDraft(title, chapter, issue)
}
