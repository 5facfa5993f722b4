package com.evtalio.reader.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.ApiClient
import com.evtalio.reader.AppTestSupport
import com.evtalio.reader.LibraryEntry
import com.evtalio.reader.LocalStore
import com.evtalio.reader.MangaChapter
import com.evtalio.reader.MangaTitle
import com.evtalio.reader.stableId
import com.evtalio.stubs.Website
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The reader from MainActivity against the replacement website: a library title of two 3-page chapters. */
// A page (2:3 at full width) is taller than this screen, so each page can be the first one shown.
@Config(qualifiers = "w320dp-h470dp-mdpi")
@RunWith(RobolectricTestRunner::class)
class ReaderScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppTestSupport()
    private val site = app.website
    private val title = site.addTitle("night-harbor", chapters = 2, pages = 3)

    private lateinit var owner: String

    @Before fun library() {
        owner = app.signIn()
        shelve(title)
    }

    private fun shelve(title: Website.Title) {
        val manga = MangaTitle(stableId(title.url), title.name, title.url, title.shape.host, "",
            (1..title.chapters).map { MangaChapter(stableId(title.chapterUrl(it)), "Chapter $it", title.chapterUrl(it), it.toDouble()) })
        LocalStore(app.context).use { it.updateEntry(owner, manga.id, LibraryEntry(manga)) { entry -> entry } }
    }

    @After fun stop() = app.stop()

    private fun waitForText(text: String) = compose.waitUntil(20_000) { shown(text) }

    /**
     * Opens the title from Library once the launch's sync has ended, and waits for the reader at its first page with the
     * pages on screen loaded and the reader's opening restore done.
     */
    private fun openFromLibrary(name: String = title.name) {
        waitForText("Library and reading progress synced.")
        compose.onNodeWithText("Library").performClick()
        compose.onAllNodesWithText(name)[0].performClick()
        waitForText("1 / 3")
        waitForPages()
    }

    private fun scrollTo(index: Int) = pageList.performScrollToIndex(index)

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Scrolls until the counter shows [page]; pages still loading are taller than decoded ones. */
    private fun goToPage(page: Int) = compose.waitUntil(20_000) { scrollTo(page - 1); shown("$page / 3") }

    /** The account's library row [id] as another phone signed in to it reads it. */
    private fun serverRow(id: String): JSONObject? = runBlocking { ApiClient().call(app.account.base, "/library", token = otherPhone) }
        .getJSONArray("rows").let { rows -> (0 until rows.length()).map(rows::getJSONObject).firstOrNull { it.getString("id") == id } }

    private val otherPhone by lazy { app.account.otherDevice() }

    private val pageList get() = compose.onNode(hasScrollToIndexAction(), useUnmergedTree = true)

    /** The page list's scroll place as accessibility reads it (page and offset within it). */
    private fun place() = pageList.fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange].value()

    private fun loaded() = compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()

    /**
     * Waits until no page on screen is loading, then runs the reader's clock past the restore of the saved place that
     * starts once the saved page shows (150 + 80 ms): a scroll that is not a touch does not cancel that restore, so a
     * scroll made before it is undone by it.
     */
    private fun waitForPages() {
        compose.waitUntil(20_000) { loaded() }
        compose.mainClock.advanceTimeBy(300)
    }

    /**
     * Scrolls (not by a finger, which would pull on to the next chapter), each time once the pages on screen have loaded,
     * until the list can scroll no further, where the reader shows its chapter-end bar.
     */
    private fun goToChapterEnd() = compose.waitUntil(20_000) {
        val loaded = loaded()
        val there = loaded && atChapterEnd()
        if (loaded && !there) pageList.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 2_000f) }
        there
    }

    private fun atChapterEnd() = compose.onAllNodes(hasText("Next chapter") and hasClickAction()).fetchSemanticsNodes().isNotEmpty()

    /** Two fingers on the middle of the screen, moving from [from] to [to] px apart. */
    private fun pinch(from: Float, to: Float) = compose.onRoot().performTouchInput {
        pinch(center - Offset(from / 2, 0f), center - Offset(to / 2, 0f), center + Offset(from / 2, 0f), center + Offset(to / 2, 0f))
    }

    private fun waitForBookmark() = compose.waitUntil(5_000) {
        compose.onAllNodes(hasContentDescription("Remove page bookmark")).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun readsALibraryTitleAndContinueReadingReturnsToThePage() {
        app.launch()
        openFromLibrary()
        compose.onNodeWithText("Chapter 1").assertExists()
        goToPage(2)
        compose.onNodeWithText("‹").performClick()
        compose.onAllNodesWithText(title.name)[0].performTouchInput { longClick() }
        compose.onNodeWithText("Continue reading").performClick()
        waitForText("2 / 3")
    }

    @Test
    fun theResumeChoiceOffersThisPhoneOrTheAccount() {
        app.launch()
        openFromLibrary()
        val id = stableId(title.url)
        compose.waitUntil(20_000) { serverRow(id) != null }
        // This phone reads on while it can't reach the account service ...
        val phone = app.account.service.device(AccountSessionSnapshot.capture(app.context)!!.token)!!
        phone.unreachable = true
        goToPage(2)
        compose.onNodeWithText("‹").performClick()
        // ... and meanwhile another phone moves the account's place to chapter 2.
        val row = serverRow(id)!!
        val other = LibraryEntry.fromJson(row.getJSONObject("payload"), row.getLong("revision")).copy(
            resumeChapterId = stableId(title.chapterUrl(2)), resumeChapterUrl = title.chapterUrl(2), resumeChapterTitle = "Chapter 2", page = 0)
        val rows = JSONArray().put(JSONObject().put("id", id).put("baseRevision", other.revision).put("deleted", false).put("payload", other.toJson()))
        val answer = runBlocking { ApiClient().call(app.account.base, "/library", "POST", JSONObject().put("rows", rows), otherPhone) }
        assertEquals("applied", answer.getJSONArray("rows").getJSONObject(0).getString("status"))
        phone.unreachable = false
        compose.onNode(hasText("Account") and hasClickAction()).performClick()
        compose.onNodeWithText("Sync library now").performClick()
        // The sync finds both places and keeps this phone's as a choice.
        compose.waitUntil(20_000) { LocalStore(app.context).use { it.readerResumeChoice(owner, it.entry(owner, id)!!) } != null }
        compose.onNode(hasText("Library") and hasClickAction()).performClick()
        compose.onAllNodesWithText(title.name)[0].performClick()
        waitForText("EvtaLio account")
        compose.onNodeWithText("EvtaLio account").performClick()
        waitForText("Chapter 2")
        waitForText("1 / 3")
    }

    @Test
    fun theEndOfAChapterMovesToTheNext() {
        app.launch()
        openFromLibrary()
        goToChapterEnd()
        // The launch's sync notice stands over the chapter-end bar while it shows.
        compose.waitUntil(20_000) { !shown("Library and reading progress synced.") }
        compose.onNode(hasText("Next chapter") and hasClickAction()).performClick()
        waitForText("Chapter 2")
        waitForText("1 / 3")
    }

    @Test
    fun aPinchZoomsThePageAndAFarPinchOutShowsTheOverview() {
        app.launch()
        openFromLibrary()
        // Fingers apart: the page zooms in, up to twice its width, and the zoom is kept.
        pinch(40f, 160f)
        compose.onNodeWithContentDescription("Reader preferences").performClick()
        waitForText("Zoom 200%")
        compose.onNode(hasText("Done") and hasClickAction()).performClick()
        // Fingers together: the pages shrink until the chapter's three pages stand on one screen.
        pinch(160f, 10f)
        compose.waitUntil(20_000) { atChapterEnd() }
        compose.onNodeWithText("1 / 3").assertExists()
    }

    @Test
    fun aChapterReopensAtThePlaceInsideItsPage() {
        app.launch()
        openFromLibrary()
        // A slow drag that holds still before the finger lifts, so the list stops there and does not fling on.
        pageList.performTouchInput {
            down(Offset(centerX, centerY + 100f))
            repeat(20) { moveBy(Offset(0f, -10f), delayMillis = 100) }
            advanceEventTime(200)
            up()
        }
        compose.waitForIdle()
        val place = place()
        assertNotEquals(0f, place)
        compose.onNodeWithText("‹").performClick()
        compose.onAllNodesWithText(title.name)[0].performTouchInput { longClick() }
        waitForText("Continue reading")
        compose.onNodeWithText("Continue reading").performClick()
        waitForText("1 / 3")
        compose.waitUntil(20_000) { place() == place }
    }

    @Test
    fun aPullPastTheChaptersEndOrTopMovesToTheNextOrPreviousChapter() {
        app.launch()
        openFromLibrary()
        goToChapterEnd()
        // A pull short of the threshold at the end keeps the chapter.
        pageList.performTouchInput { swipeUp(centerY + 40f, centerY - 40f, 500) }
        compose.waitForIdle()
        compose.onNodeWithText("Chapter 1").assertExists()
        pageList.performTouchInput { swipeUp(centerY + 150f, centerY - 150f, 500) }
        waitForText("Chapter 2")
        waitForText("1 / 3")
        waitForPages()
        pageList.performTouchInput { swipeDown(centerY - 150f, centerY + 150f, 500) }
        waitForText("Chapter 1")
        compose.waitUntil(20_000) { atChapterEnd() }
    }

    @Test
    fun aPreferenceChangeApplies() {
        app.launch()
        openFromLibrary()
        compose.onNodeWithContentDescription("Reader preferences").performClick()
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(1f, 0.5f..3f)))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        waitForText("Zoom 50%")
        compose.onNode(hasText("Done") and hasClickAction()).performClick()
        // Kept for this title: after a restart the reader opens at the same zoom.
        app.close()
        app.launch()
        openFromLibrary()
        compose.onNodeWithContentDescription("Reader preferences").performClick()
        waitForText("Zoom 50%")
    }

    @Test
    fun aPageBookmarkSurvivesARestart() {
        app.launch()
        openFromLibrary()
        goToPage(2)
        compose.onNodeWithContentDescription("Bookmark page").performClick()
        waitForBookmark()
        goToPage(1)
        compose.onNodeWithText("‹").performClick()
        app.close()
        app.launch()
        openFromLibrary()
        compose.onNodeWithContentDescription("Bookmark page").performTouchInput { longClick() }
        compose.onNodeWithText("Chapter 1 · Page 2").performClick()
        waitForText("2 / 3")
        waitForBookmark()
    }

    @Test
    fun aPageThatFailsOffersReloadAndAReport() {
        val second = title.imageUrl(1, 1)
        site.refuse(second, 503)
        app.launch()
        openFromLibrary()
        scrollTo(1)
        waitForText("Retry page")
        compose.onNodeWithText("Report loading problem").performClick()
        compose.onNodeWithText("Send").performClick()
        compose.waitUntil(20_000) { !shown("Report problem") }
        val token = AccountSessionSnapshot.capture(app.context)!!.token
        val reports = runBlocking { ApiClient().call(app.account.base, "/support/reports", token = token) }.getJSONArray("reports")
        assertEquals("This chapter page could not load.", reports.getJSONObject(0).getString("message"))
        site.allow(second)
        compose.onNodeWithText("Retry page").performClick()
        compose.waitUntil(20_000) { !shown("Retry page") }
        goToPage(2)
    }

    @Test
    fun aMangaHubChapterItsApiWithholdsOpensInTheWebsiteReader() {
        val hub = site.addTitle("tide-walker", chapters = 2, shape = Website.Shape.MangaHub)
        shelve(hub)
        app.launch()
        // Read through MangaHub's own reader script in a hidden WebView.
        openFromLibrary(hub.name)
        site.refuse("https://api.mghcdn.com/graphql", 403)
        compose.onNodeWithContentDescription("Next chapter").performClick()
        // The website's own reader, under the source-reader toolbar.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Reader options")).fetchSemanticsNodes().isNotEmpty() }
        waitForText("Chapter 2")
        compose.onNodeWithContentDescription("Reader options").performClick()
        waitForText("Reload chapter")
    }
}
