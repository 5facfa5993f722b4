/*
 * Exercises the anime features at the client and policy level against the AccountService started
 * by AccountTestSupport, with one account signed in per test instance. Requests go through
 * ApiClient or the library and provider clients, using the session's endpoint and token. Replies
 * are parsed by policy objects that also receive the user id and, where relevant, the title and
 * episode ids. Saved progress appears asynchronously, so awaitState polls the library state rather
 * than reading it once. The @After hook stops the service.
 */
package com.evtalio.reader

import android.net.Uri
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The anime jobs against the account-service stand-in, through the clients and policies the screens call. */
@RunWith(RobolectricTestRunner::class)
class AnimeServiceTest {
    private val support = AccountTestSupport()
    private val session = support.signIn()

    @After fun stop() = support.stop()

    // The requests AnimeHeavenScreen makes: search, open a title, resolve an episode.
    private suspend fun get(path: String) = ApiClient().call(session.endpoint, path, token = session.token, maxResponseBytes = AnimeHeavenPolicy.MAX_METADATA_BYTES)
    /**
     * POSTs an empty JSON body to the episode's resolve path with the MAX_STREAM_BYTES cap and a
     * trailing true flag. AnimeHeavenPolicy.stream then parses the reply for this user, title and
     * episode.
     */
    private suspend fun resolve(titleId: String, episodeId: String) = AnimeHeavenPolicy.stream(
        ApiClient().call(session.endpoint, "/anime/animeheaven/titles/$titleId/episodes/$episodeId/resolve", "POST", JSONObject(), session.token, AnimeHeavenPolicy.MAX_STREAM_BYTES, true),
        session.user.id, titleId, episodeId,
    )

    @Test
    fun animeHeavenSearchEpisodesAndAStreamWithItsBackup() = runBlocking<Unit> {
        // AnimeCatalogPolicy.query normalizes the padded, newline-split input, and the result is
        // cut to 100 characters and URL-encoded. It must still match exactly one title.
        val catalog = AnimeHeavenPolicy.catalog(get("/anime/animeheaven/search?q=${Uri.encode(AnimeCatalogPolicy.query(" Starlight\ncourier ").take(100))}"), session.user.id)
        assertEquals(listOf("Starlight Courier"), catalog.items.map { it.title })

        val id = catalog.items.single().id
        val title = AnimeHeavenPolicy.title(get("/anime/animeheaven/titles/$id"), session.user.id, id)
        // The episode labels fall into two seasons, in order.
        assertEquals(listOf("Season 1", "Season 2"), title.episodes.map { AnimeExperiencePolicy.season(it.label) }.distinct())
        // next after the third episode (index 2) is the fourth (index 3).
        assertEquals(title.episodes[3], AnimeExperiencePolicy.next(title.episodes, title.episodes[2].id))

        val stream = resolve(id, title.episodes[0].id)
        // Two candidate streams come back, and the primary url is the first of them.
        assertEquals(2, stream.streams.size)
        assertEquals(stream.url, stream.streams[0].url)
        // One media error moves the player to the backup stream; a second one ends the attempts.
        val attempts = AnimeHeavenPlaybackAttempts(stream.streams.size)
        assertEquals(AnimeHeavenAttemptResult.ADVANCED, attempts.mediaError(0, ownerCurrent = true))
        assertEquals(AnimeHeavenAttemptResult.EXHAUSTED, attempts.mediaError(1, ownerCurrent = true))
    }

    @Test
    fun progressIsAcceptedThenRefusedOnceANewerPlaybackStarted() = runBlocking<Unit> {
        val title = AnimeHeavenPolicy.title(get("/anime/animeheaven/titles/Pm52Xa"), session.user.id, "Pm52Xa")
        val episode = title.episodes[1]
        val first = AnimeProgressReporter(session, resolve("Pm52Xa", episode.id))
        // 30 s of a 600 s episode is recorded, and awaitState waits until the library shows 30 000
        // ms.
        first.record(30_000, 600_000, completed = false)
        val saved = awaitState("Pm52Xa") { it?.positionMs == 30_000L }
        assertEquals(episode.id, saved.lastEpisodeId)
        assertEquals(listOf("Pm52Xa"), AnimeLibraryClient().load(session).history.map { it.titleId })

        // Playing the title again (another player or device) makes the first player's reports stale.
        val second = AnimeProgressReporter(session, resolve("Pm52Xa", episode.id))
        // Subscribes before the stale report is sent. UNDISPATCHED runs the coroutine up to
        // first() at once, so the confirmation for that report cannot be missed, and the 5 s
        // timeout fails the test if none arrives.
        val answered = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { AnimeLibraryChanges.confirmed.first() } }
        first.record(45_000, 600_000, completed = false)
        answered.await()
        // The 45 s report was answered but not applied, so the position stays at 30 000 ms.
        assertEquals(30_000L, AnimeLibraryClient().state(session, "Pm52Xa")!!.positionMs)
        // The newer reporter's 50 s report is accepted, which the following poll confirms.
        second.record(50_000, 600_000, completed = false)
        awaitState("Pm52Xa") { it?.positionMs == 50_000L }
    }

    @Test
    fun watchlistSaveAndUnsave() = runBlocking<Unit> {
        val library = AnimeLibraryClient()
        // One title is saved under the default provider and one under anizone. Items are keyed as
        // provider:id.
        assertTrue(library.bookmark(session, "Wn7Rt4", desired = true).bookmarked)
        assertTrue(library.bookmark(session, "r8vn3wle", desired = true, providerId = "anizone").bookmarked)
        assertEquals(setOf("anizone:r8vn3wle", "animeheaven:Wn7Rt4"), library.load(session).items.map { it.key }.toSet())

        // Unsaving reports bookmarked false and leaves only the anizone item.
        assertFalse(library.bookmark(session, "Wn7Rt4", desired = false).bookmarked)
        assertEquals(listOf("anizone:r8vn3wle"), library.load(session).items.map { it.key })
    }

    @Test
    fun aProvidersEnglishSubtitlesBecomeCues() = runBlocking<Unit> {
        val client = AdditionalAnimeClient()
        val found = client.catalog(session, "anizone", "lantern").items.single()
        val title = client.title(session, "anizone", found.id)
        // Resolves the title's second episode, whose English track is parsed below.
        val stream = client.resolve(session, "anizone", title.item.id, title.episodes[1].id)
        // The connector player only opens a softsub stream that carries an "en" track.
        val english = stream.subtitles.single { it.language == "en" }
        // The VTT is normalized before parsing. The two cues start at 1 000 and 4 000 ms.
        val cues = AnimeCaptionPolicy.parse(AdditionalAnimeSubtitlePolicy.normalizedVtt(english.vtt))
        assertEquals(listOf(1_000L, 4_000L), cues.map { it.startMs })
        // At 5 000 ms the second cue's text is shown.
        assertEquals("Episode 2 begins.", AnimeCaptionPolicy.at(cues, 5_000, 0))
        // null at 3 700 ms means the first cue has ended by then and the second has not yet begun.
        assertEquals(null, AnimeCaptionPolicy.at(cues, 3_700, 0))
    }

    @Test
    fun eachOtherConnectorSearchesListsEpisodesAndResolvesAStreamItAccepts() = runBlocking<Unit> {
        val client = AdditionalAnimeClient()
        // Kurono's proxy leads to AniZone's host (Velvet Compass) or MegaPlay's (Silent Comet).
        for ((provider, query) in listOf("animeparadise" to "tidal", "anistream" to "ember", "kurono" to "velvet", "kurono" to "comet")) {
            val found = client.catalog(session, provider, query).items.single()
            val title = client.title(session, provider, found.id)
            // Resolving the last episode must echo that episode's label.
            val stream = client.resolve(session, provider, found.id, title.episodes.last().id)
            assertEquals(title.episodes.last().label, stream.episodeLabel)
        }
    }

    @Test
    fun freeClassicsCatalogSearchAndWatchlist() = runBlocking<Unit> {
        // The classics load in this id order.
        val catalog = AnimeCatalogPolicy.parse(get("/anime/classics"), session.user.id)
        assertEquals(listOf("katsudo-shashin-1907", "namakura-gatana-1917"), catalog.items.map { it.id })
        // Search ignores accents and punctuation: "Kōuchi" is found as "kouchi".
        assertEquals(listOf("Namakura Gatana"), catalog.search("kouchi 1917", savedOnly = false).map { it.title })

        // The PUT saves the classic, and acknowledgeBookmark checks that the reply matches this
        // user, id and saved state.
        val reply = ApiClient().call(session.endpoint, "/anime/classics/namakura-gatana-1917/bookmark", "PUT", JSONObject().put("bookmarked", true), session.token)
        assertTrue(AnimeCatalogPolicy.acknowledgeBookmark(reply, session.user.id, "namakura-gatana-1917", saved = true))
        val reloaded = AnimeCatalogPolicy.parse(get("/anime/classics"), session.user.id)
        // After a fresh load, an empty query with savedOnly returns only the saved classic.
        assertEquals(listOf("namakura-gatana-1917"), reloaded.search("", savedOnly = true).map { it.id })
    }

    /**
     * Polls up to 50 times with 100 ms sleeps and returns the first entry that done accepts.
     * entry!! relies on every caller's check rejecting null. If no entry matches, error fails the
     * test naming the title id.
     */
    private fun awaitState(titleId: String, done: (AnimeLibraryEntry?) -> Boolean): AnimeLibraryEntry = runBlocking {
        repeat(50) {
            val entry = AnimeLibraryClient().state(session, titleId)
            if (done(entry)) return@runBlocking entry!!
            Thread.sleep(100)
        }
        error("The library state of $titleId never changed.")
    }
}
