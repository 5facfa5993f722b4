/*
 * Drives the whole app through its Compose UI from a signed-in start, with a browser reached from
 * Home's address field. Each test first adds a title to app.website, then launches the app, then
 * calls browseTo with that title's page or one of its chapters. One test detects the title and
 * adds it to the library, then checks that Home lists it. The other opens a MangaHub-shaped
 * chapter page in the app's own reader. Every step waits up to 10 s for its text, because the UI
 * settles asynchronously, and AppTestSupport is stopped after each test.
 */
package com.evtalio.reader

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.evtalio.stubs.Website
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The website browser from Home: a title detected on its page and added to the library; MangaHub's own reader. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeBrowseTest {
    @get:Rule val screen = createEmptyComposeRule()
    private val app = AppTestSupport()

    @After fun stop() = app.stop()

    /** Types [url] into Home's address field and goes there. */
    private fun browseTo(url: String) {
        screen.waitUntilExactlyOneExists(hasText("Search web or enter website"), 10_000)
        // The address field is found by its hint text together with an editable-text action, so
        // any other node that shows the same words is not matched.
        screen.onNode(hasSetTextAction() and hasText("Search web or enter website")).performTextInput(url)
        screen.onNodeWithText("Go").performClick()
    }

    @Test
    fun aTitleDetectedOnItsWebsiteIsAddedToTheLibrary() {
        app.signIn()
        val title = app.website.addTitle("solo-climber", 12)
        app.launch()
        browseTo(title.url)
        screen.waitUntilExactlyOneExists(hasText("Detect"), 10_000)
        screen.onNodeWithText("Detect").performClick()
        // The card's count must equal the 12 chapters passed to addTitle, which shows the
        // detection read them from the page.
        screen.waitUntilExactlyOneExists(hasText("12 chapters · Open in EvtaLio"), 10_000)
        // The sign-in's sync notice covers the card's buttons until it times out.
        screen.waitUntilDoesNotExist(hasText("Library and reading progress synced."), 10_000)
        screen.onNodeWithText("+ Add to library").performClick()
        screen.waitUntilExactlyOneExists(hasText("In library"), 10_000)
        screen.onNodeWithText("Home").performClick()
        // The title is shown as "Solo Climber", built from the slug "solo-climber" by the website
        // helper.
        screen.waitUntilExactlyOneExists(hasText("Solo Climber"), 10_000)
        // Home's empty-library hint must be gone once one title is saved.
        screen.onNodeWithText("Titles you add from a source appear here.").assertDoesNotExist()
    }

    @Test
    fun aMangaHubChapterOpensInItsWebsiteReader() {
        app.signIn()
        val title = app.website.addTitle("tide-walker", 3, shape = Website.Shape.MangaHub)
        app.launch()
        // This opens the chapter page, not the title page, so the reader should start at chapter
        // 2.
        browseTo(title.chapterUrl(2))
        screen.waitUntilExactlyOneExists(hasText("Open MangaHub Reader"), 10_000)
        screen.onNodeWithText("Open MangaHub Reader").performClick()
        screen.waitUntilExactlyOneExists(hasContentDescription("Reader options"), 10_000)
        // "Chapter 2" matches the chapterUrl(2) that was opened, and the options button shows the
        // reader screen is up.
        screen.onNodeWithText("Chapter 2").assertExists()
    }
}
