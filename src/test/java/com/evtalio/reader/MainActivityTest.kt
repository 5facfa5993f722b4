/*
 * Drives MainActivity under Robolectric through AppTestSupport, which launches and closes the
 * activity and provides the signed-in owner, the context and the replacement website. Each test
 * either starts signed out or calls signIn before launching. It then reads the screen through the
 * compose rule, and stop runs after every test. Registration, session restore and the release
 * lookup finish asynchronously, so the tests wait up to 10 s for a screen before checking it.
 */
package com.evtalio.reader

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start: the welcome gate, registration, a restored session and a chapter alert. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty compose rule starts no activity of its own, so nodes can be found only after
     * app.launch has started MainActivity.
     */
    @get:Rule val screen = createEmptyComposeRule()
    private val app = AppTestSupport()

    @After fun stop() = app.stop()

    @Test
    fun signedOutShowsTheWelcomeGateAndRegisteringOpensHome() {
        app.launch()
        screen.onNodeWithText("Create your account").assertExists()
        screen.onNode(hasSetTextAction() and hasText("Display name")).performTextInput("Reader")
        screen.onNode(hasSetTextAction() and hasText("Email address")).performTextInput("new@example.com")
        screen.onNode(hasSetTextAction() and hasText("Password")).performTextInput(AccountTestSupport.PASSWORD)
        screen.onNodeWithText("Create account").performClick()
        // Account creation goes through the account stub asynchronously, so the setup screen is
        // waited for rather than asserted at once.
        screen.waitUntilExactlyOneExists(hasText("Set up this phone"), 10_000)
        // Skipping phone setup leads to home, and its search field shows that registration
        // completed.
        screen.onNodeWithText("Continue for now").performClick()
        screen.onNodeWithText("Search web or enter website").assertExists()
    }

    @Test
    fun aNewActivityRestoresTheSession() {
        app.signIn()
        app.launch()
        screen.waitUntilExactlyOneExists(hasText("Search web or enter website"), 10_000)
        app.close()
        // A second, fresh activity: with no registration form on screen, the session must have
        // been restored from stored state.
        app.launch()
        screen.waitUntilExactlyOneExists(hasText("Search web or enter website"), 10_000)
        screen.onNodeWithText("Create your account").assertDoesNotExist()
    }

    @Test
    fun anAlertOpensThatTitlesLibraryOptions() {
        val owner = app.signIn()
        val title = app.website.addTitle("night-walker", chapters = 2)
        // The title is saved under stableId of its URL, and the intent below names that same id
        // and the owner, so the activity can find the entry in that owner's library.
        val manga = MangaTitle(stableId(title.url), title.name, title.url, "Asura Scans")
        LocalStore(app.context).use { it.addSourceTitle(owner, manga, System.currentTimeMillis()) }
        app.launch(
            Intent("com.evtalio.reader.SHOW_LIBRARY_RELEASE")
                .putExtra("evtalio.release.owner", owner)
                .putExtra("evtalio.release.mangaId", manga.id),
        )
        // Matched as a substring because the status line carries more text than the label.
        screen.waitUntilExactlyOneExists(hasText("Series status", substring = true), 10_000)
        screen.onNodeWithText("Source page").assertExists()
    }
}
