package com.evtalio.reader.ui

import android.content.Context
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evtalio.reader.AccountTestSupport
import com.evtalio.reader.LibraryEntry
import com.evtalio.reader.LocalStore
import com.evtalio.reader.MainActivity
import com.evtalio.reader.MangaChapter
import com.evtalio.reader.MangaTitle
import com.evtalio.reader.stableId
import com.evtalio.stubs.Website
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The reader from MainActivity against the replacement website: a library title of two 3-page chapters. */
@RunWith(RobolectricTestRunner::class)
class ReaderScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val account = AccountTestSupport()
    private val site = Website().open()
    private val title = site.addTitle("night-harbor", chapters = 2, pages = 3)

    @Before fun library() {
        val owner = account.signIn().user.id
        val manga = MangaTitle(stableId(title.url), title.name, title.url, "asurascans.com", "",
            (1..title.chapters).map { MangaChapter(stableId(title.chapterUrl(it)), "Chapter $it", title.chapterUrl(it), it.toDouble()) })
        LocalStore(context).use { it.updateEntry(owner, manga.id, LibraryEntry(manga)) { entry -> entry } }
    }

    @After fun stop() { site.stop(); account.stop() }

    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Opens the title from Library and waits for the reader at its first page. */
    private fun openFromLibrary() {
        compose.onNodeWithText("Library").performClick()
        compose.onAllNodesWithText(title.name)[0].performClick()
        waitForText("1 / 3")
    }

    private fun goToPage(page: Int) {
        compose.onNodeWithText(" / 3", substring = true).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("$page")
        compose.onNodeWithText("Go").performClick()
    }

    private fun waitForBookmark() = compose.waitUntil(5_000) {
        compose.onAllNodes(hasContentDescription("Remove page bookmark")).fetchSemanticsNodes().isNotEmpty()
    }

    /** The width and height of the first page the reader lays out; a decoded page keeps the picture's 2:3 shape. */
    private fun firstPageSize() = compose.onNode(hasScrollToIndexAction(), useUnmergedTree = true).onChildAt(0).fetchSemanticsNode().size

    private fun waitForDecodedPage() = compose.waitUntil(20_000) {
        runCatching { firstPageSize().let { it.height * 2 == it.width * 3 } }.getOrDefault(false)
    }

    @Test
    fun readsALibraryTitleAndContinueReadingReturnsToThePage() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openFromLibrary()
            compose.onNodeWithText("Chapter 1").assertExists()
            waitForDecodedPage()
            goToPage(2)
            waitForText("2 / 3")
            compose.onNodeWithText("‹").performClick()
            compose.onAllNodesWithText(title.name)[0].performTouchInput { longClick() }
            compose.onNodeWithText("Continue reading").performClick()
            waitForText("2 / 3")
        }
    }

    @Test
    fun theEndOfAChapterMovesToTheNext() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openFromLibrary()
            goToPage(3)
            waitForText("Next chapter")
            compose.onNodeWithText("Next chapter").performClick()
            waitForText("Chapter 2")
            waitForText("1 / 3")
        }
    }

    @Test
    fun aPreferenceChangeApplies() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openFromLibrary()
            waitForDecodedPage()
            val full = firstPageSize().width
            compose.onNodeWithContentDescription("Reader preferences").performClick()
            compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(1f, 0.5f..3f)))
                .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
            compose.onNode(hasText("Done") and hasClickAction()).performClick()
            compose.waitUntil(20_000) { firstPageSize().width == full / 2 }
        }
        // Kept for this title: the next reader opens at the same zoom.
        ActivityScenario.launch(MainActivity::class.java).use {
            openFromLibrary()
            compose.onNodeWithContentDescription("Reader preferences").performClick()
            waitForText("Zoom 50%")
        }
    }

    @Test
    fun aPageBookmarkSurvivesARestart() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openFromLibrary()
            goToPage(2)
            waitForText("2 / 3")
            compose.onNodeWithContentDescription("Bookmark page").performClick()
            waitForBookmark()
            goToPage(1)
            waitForText("1 / 3")
            compose.onNodeWithText("‹").performClick()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            openFromLibrary()
            compose.onNodeWithContentDescription("Bookmark page").performTouchInput { longClick() }
            compose.onNodeWithText("Chapter 1 · Page 2").performClick()
            waitForText("2 / 3")
            waitForBookmark()
        }
    }

    @Test
    fun aPageThatFailsOffersReload() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openFromLibrary()
            waitForDecodedPage()
            site.stop()
            goToPage(3)
            waitForText("Retry page")
            site.open()
            compose.onNodeWithText("Retry page").performClick()
            compose.waitUntil(20_000) { compose.onAllNodesWithText("Retry page").fetchSemanticsNodes().isEmpty() }
            waitForDecodedPage()
        }
    }
}
