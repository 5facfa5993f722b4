package com.evtalio.reader

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.evtalio.stubs.HostTunnel
import com.evtalio.stubs.VideoEngine
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Anime tab from the app's start, against the account-service stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AnimeScreenTest {
    @get:Rule val screen = createEmptyComposeRule()
    private val app = AppTestSupport()

    @After fun stop() = app.stop()

    private fun waitFor(text: String, substring: Boolean = false) = screen.waitUntilAtLeastOneExists(hasText(text, substring), 15_000)
    private fun tap(text: String) = screen.onAllNodesWithText(text).onFirst().performClick()

    private fun launchToAnime() {
        app.launch()
        waitFor("Anime")
        tap("Anime")
    }

    private fun openAnime(): String {
        val owner = app.signIn()
        launchToAnime()
        waitFor("AnimeHeaven")
        return owner
    }

    /** Opens AnimeHeaven, searches for a title and opens its episodes. */
    private fun openHeavenTitle(name: String): SemanticsNodeInteraction {
        tap("AnimeHeaven")
        waitFor("Starlight Courier")
        screen.onNode(hasSetTextAction() and hasText("Search AnimeHeaven")).performTextInput(name.substringBefore(' '))
        tap("Search")
        screen.waitUntilDoesNotExist(hasText("Starlight Courier"), 15_000)
        tap(name)
        waitFor("episodes · AnimeHeaven · Streaming only", substring = true)
        return screen.onNodeWithText(name)
    }

    @Test
    fun searchAndPlayAnAnimeHeavenEpisode() {
        openAnime()
        openHeavenTitle("Harbor Lights")
        tap("Play")
        // The resolved stream opens the episode player.
        waitFor("Episode 1 · ", substring = true)
        screen.onNodeWithText("Close").assertExists()
    }

    @Test
    fun aSavedTitleIsInMyAnime() {
        openAnime()
        openHeavenTitle("Clockwork Garden")
        tap("Save")
        waitFor("Saved ✓")
        tap("‹ Results")
        tap("‹ Sources")
        tap("My Anime")
        waitFor("Clockwork Garden")
    }

    @Test
    fun continueWatchingOpensTheSavedPlace() {
        val owner = app.signIn()
        runBlocking {
            val session = AccountSessionSnapshot.capture(app.context, owner)!!
            val episode = AnimeHeavenPolicy.title(ApiClient().call(session.endpoint, "/anime/animeheaven/titles/kD3q8Z", token = session.token), owner, "kD3q8Z").episodes[1]
            val stream = AnimeHeavenPolicy.stream(
                ApiClient().call(session.endpoint, "/anime/animeheaven/titles/kD3q8Z/episodes/${episode.id}/resolve", "POST", JSONObject(), session.token, AnimeHeavenPolicy.MAX_STREAM_BYTES, true),
                owner, "kD3q8Z", episode.id,
            )
            AnimeProgressReporter(session, stream).record(95_000, 600_000, completed = false)
            repeat(50) { if (AnimeLibraryClient().state(session, "kD3q8Z")?.positionMs == 95_000L) return@runBlocking; Thread.sleep(100) }
        }
        launchToAnime()
        tap("My Anime")
        tap("Watched")
        waitFor("Starlight Courier")
        tap("Resume")
        // The title opens at the saved episode and place.
        waitFor("Continue Watching")
        waitFor("Season 1 · 1:35", substring = true)
        tap("Resume Episode")
        waitFor("Season 1 Episode 2 · ", substring = true)
    }

    @Test
    @Config(shadows = [VideoEngine::class, VideoEngine.Player::class])
    fun aProviderEpisodeWithEnglishSubtitlesPlays() {
        openAniZone()
        screen.onNode(hasSetTextAction() and hasText("Search AniZone")).performTextInput("lantern")
        tap("Search")
        screen.waitUntilDoesNotExist(hasText("Northern Rail"), 15_000)
        tap("Paper Lantern Festival")
        waitFor("episodes · AniZone · Streaming only", substring = true)
        tap("Play")
        // The connector player opens only for a softsub stream with an English track.
        waitFor("Episode 1 · AniZone")
        screen.onNodeWithText("Source: AniZone · Online only").assertExists()
        // A few seconds of play keep the place; the episode is not watched.
        screen.waitUntilDoesNotExist(hasText("Opening episode…"), 15_000)
        advance(5)
        tap("Close")
        // The list shows the account's state from its next refresh (once a minute at the latest).
        advance(60)
        waitFor("Episodes · 0:05")
        screen.onNodeWithText("0 of 4 watched").assertExists()
        // Played to its end (two minutes), it is.
        play()
        advance(120)
        tap("Close")
        advance(60)
        waitFor("1 of 4 watched")
    }

    @Test
    @Config(shadows = [VideoEngine::class, VideoEngine.Player::class])
    fun aSpeedChoicePlaysTheEpisodeFaster() {
        openAniZone()
        tap("Northern Rail")
        waitFor("episodes · AniZone · Streaming only", substring = true)
        play()
        tap("1.0× · Settings")
        tap("2.0×")
        waitFor("2.0× · Settings")
        tap("Done")
        // Five seconds of the phone's time play ten of the episode.
        advance(5)
        tap("Close")
        advance(60)
        waitFor("Episodes · 0:10")
    }

    /** Opens AniZone's titles, its stream host served by the account-service stand-in as the start command routes it. */
    private fun openAniZone() {
        HostTunnel.route(app.account.service.port, listOf("seiryuu.vid-cdn.xyz"))
        openAnime()
        tap("AniZone")
        waitFor("Northern Rail")
    }

    /** Plays the title's first episode and waits until the video is ready. */
    private fun play() {
        tap("Play")
        waitFor("Episode 1 · AniZone")
        screen.waitUntilDoesNotExist(hasText("Opening episode…"), 15_000)
    }

    /** Runs [seconds] of the phone's time (the video plays, the screen's timers fire), with short real pauses for its requests. */
    private fun advance(seconds: Int) = repeat(seconds * 4) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        screen.mainClock.advanceTimeBy(250)
        Thread.sleep(10)
    }

    @Test
    fun playAFreeClassic() {
        openAnime()
        tap("Free classics")
        waitFor("Namakura Gatana")
        screen.onNode(hasSetTextAction() and hasText("Search anime classics")).performTextInput("1917")
        screen.waitUntilDoesNotExist(hasText("Katsudō Shashin", substring = true), 5_000)
        tap("Play")
        waitFor("Wikimedia Commons · ", substring = true)
    }

    @Test
    fun reconnectAfterTheSessionExpires() {
        val owner = app.signIn()
        // Another device ends this phone's session on the service.
        val other = app.account.otherDevice()
        runBlocking { ApiClient().call(app.account.base, "/account/sign-out-others", "POST", JSONObject().put("password", AccountTestSupport.PASSWORD), other) }
        launchToAnime()
        waitFor("Reconnect this phone to your EvtaLio account to load anime sources.")
        tap("Reconnect account")
        waitFor("Sign in as reader@example.com to keep using Anime on this phone.")
        val password = screen.onNode(hasSetTextAction() and hasText("Password"))
        password.performTextInput("not my password")
        tap("Sign in")
        waitFor("Check your password and try again.")
        password.performTextClearance()
        password.performTextInput(AccountTestSupport.PASSWORD)
        tap("Sign in")
        waitFor("AnimeHeaven")
        screen.onNodeWithText("Reconnect account").assertDoesNotExist()
        check(AccountSessionSnapshot.capture(app.context, owner) != null)
    }
}
