/*
 * Runs SourceEngine against the Website stub, which serves titles in several page shapes and can
 * refuse, damage or stop serving URLs. Engine calls go through run, which keeps the main looper
 * going while they work off the main thread. failure pulls out the SourceException whose
 * failureKind, statusCode and isImage the failure tests check. Titles come back as JSON with a
 * chapters array, and chapters with imageUrls. Native graphics mode makes validateImage decode
 * real bytes. The MangaHub browser test instead uses runTest with a test Main dispatcher, and
 * SourceCatalog is checked without the site.
 */
package com.evtalio.reader.source

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.evtalio.reader.MangaChapter
import com.evtalio.reader.MangaTitle
import com.evtalio.reader.SourceCatalog
import com.evtalio.reader.SourceMode
import com.evtalio.reader.SourceReaderFallback
import com.evtalio.reader.SupportReportContext
import com.evtalio.stubs.Website
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

// Real image decoding: the legacy shadows take any bytes for a picture.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class SourceEngineTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own site, which close stops
     * afterwards.
     */
    private val site = Website().open()
    private val engine = SourceEngine(ApplicationProvider.getApplicationContext<Context>())

    @After fun close() = site.stop()

    /** Runs [block] off the main thread while the main looper runs (the engine reads cookies there). */
    private fun <T> run(block: suspend () -> T): T {
        // The block runs on the IO dispatcher. Awaiting it on the test thread straight away would
        // leave the main looper unrun while the engine waits on work posted there.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        // The deferred has already completed, so the await returns at once and rethrows any
        // exception the block ended with.
        return runBlocking { result.await() }
    }

    private fun failure(block: suspend () -> Any): SourceException =
        runCatching { run(block) }.exceptionOrNull().let { it as? SourceException ?: throw AssertionError("expected a SourceException", it) }

    /**
     * Reads each chapter's number as a double, in the order the engine listed the chapters.
     */
    private fun JSONObject.numbers() = getJSONArray("chapters").let { list -> (0 until list.length()).map { list.getJSONObject(it).getDouble("number") } }

    @Test
    fun titleGivesItsChaptersInOrder() {
        val title = site.addTitle("solo-climber", chapters = 12)


        val parsed = run { engine.loadTitle(title.url) }

        assertEquals("title", parsed.getString("kind"))
        assertEquals("Solo Climber", parsed.getString("title"))
        // Twelve chapters come back numbered 1.0 to 12.0 in ascending order, and the first entry
        // links to chapter 1.
        assertEquals((1..12).map(Int::toDouble), parsed.numbers())
        assertEquals(title.chapterUrl(1), parsed.getJSONArray("chapters").getJSONObject(0).getString("url"))
        assertEquals("Ongoing", parsed.getString("seriesStatus"))
        assertTrue(parsed.getBoolean("catalogComplete"))
    }

    @Test
    fun wordPressChapterListIsReadAcrossItsPages() {
        // With 23 chapters, the WordPress-shaped list spans more than one page of the site's
        // chapter listing.
        val title = site.addTitle("grave-keeper", chapters = 23, shape = Website.Shape.WordPress)

        val parsed = run { engine.loadTitle(title.url) }

        assertEquals((1..23).map(Int::toDouble), parsed.numbers())
        // Index 22, the last entry, is chapter 23, so the entries from every page are present and
        // in order.
        assertEquals(title.chapterUrl(23), parsed.getJSONArray("chapters").getJSONObject(22).getString("url"))
    }

    @Test
    fun publicEndpointGivesTheChapterPagesAndItsTitle() {
        val title = site.addTitle("moon-ledger", chapters = 4, shape = Website.Shape.PublicJson, pages = 2)

        // Loading a chapter through the public JSON shape also yields the title name and its full
        // chapter list.
        val chapter = run { engine.loadChapter(title.chapterUrl(3)) }

        assertEquals("Moon Ledger", chapter.getString("title"))
        assertEquals((1..4).map(Int::toDouble), chapter.numbers())
        val pages = chapter.getJSONArray("imageUrls")
        assertEquals(listOf(title.imageUrl(3, 0), title.imageUrl(3, 1)), (0 until pages.length()).map(pages::getString))
        // The second page of chapter 3 is fetched with the chapter URL as the referring page and
        // must decode as an image.
        assertTrue(SourceEngine.validateImage(run { engine.fetchImage(pages.getString(1), title.chapterUrl(3)) }))
    }

    @Test
    fun mangaHubTitleComesFromItsApi() {
        val title = site.addTitle("tide-walker", chapters = 5, shape = Website.Shape.MangaHub)

        val parsed = run { engine.loadTitle(title.url) }

        assertEquals("Tide Walker", parsed.getString("title"))
        assertEquals((1..5).map(Int::toDouble), parsed.numbers())
        assertEquals(title.chapterUrl(5), parsed.getJSONArray("chapters").getJSONObject(4).getString("url"))
    }

    @Test
    fun chapterGivesItsPagesWhichLoadAsImages() {
        val title = site.addTitle("night-lamp", chapters = 3, pages = 4)

        val chapter = run { engine.loadChapter(title.chapterUrl(2)) }

        assertEquals("chapter", chapter.getString("kind"))
        assertEquals(title.url, chapter.getString("titleUrl"))
        assertEquals(2.0, chapter.getDouble("chapterNumber"), 0.0)
        val pages = chapter.getJSONArray("imageUrls")
        assertEquals((0 until 4).map { title.imageUrl(2, it) }, (0 until pages.length()).map(pages::getString))
        // Only the first two of the four pages are fetched and decoded.
        for (page in 0 until 2) assertTrue(SourceEngine.validateImage(run { engine.fetchImage(pages.getString(page), title.chapterUrl(2)) }))
    }

    @Test
    fun refusedImageIsAnAccessFailureOfThatImage() {
        val title = site.addTitle("iron-bloom", chapters = 1)
        // Only the second image of chapter 1 is refused, with status 403.
        site.refuse(title.imageUrl(1, 1), 403)

        val refused = failure { engine.fetchImage(title.imageUrl(1, 1), title.chapterUrl(1)) }

        assertEquals(403, refused.statusCode)
        assertTrue(refused.isImage)
        // A 403 on an image is classed as an access failure, and the status code is kept.
        assertEquals("access", refused.failureKind)
    }

    @Test
    fun unreachableSiteIsANetworkFailure() {
        val title = site.addTitle("far-shore", chapters = 1)
        // The site is stopped before any request, so the connection itself fails.
        site.stop()

        assertEquals("network", failure { engine.loadChapter(title.chapterUrl(1)) }.failureKind)
    }

    @Test
    fun undeliveredMangaHubChapterOffersItsWebsiteReader() = runTest {
        // SourceEngine hands MangaHub chapters to this loader's hidden WebView; no website serves this chapter, so
        // its reader never delivers and the loader's 35 s wait runs out on virtual time.
        Dispatchers.setMain(StandardTestDispatcher(testScheduler))
        try {
            val url = "https://mangahub.io/chapter/tide-walker/chapter-3"
            val loader = MangaHubBrowserLoader(ApplicationProvider.getApplicationContext())
            // A null result or an exception of another type fails the cast.
            val failure = runCatching { loader.loadChapter(url) }.exceptionOrNull() as SourceException

            assertEquals("browser_required", failure.failureKind)
            assertTrue(failure.sourceReaderRequired)
            val manga = MangaTitle("m1", "Tide Walker", "https://mangahub.io/manga/tide-walker", "mangahub.io")
            // Given a failure that requires the source reader, confirmed returns a fallback that
            // opens the chapter's own URL.
            val fallback = SourceReaderFallback.confirmed("owner", "https://accounts.example/v1", manga, MangaChapter("c3", "#3", url), failure, SupportReportContext())
            assertNotNull(fallback)
            assertEquals(url, fallback!!.url)
        } finally {
            // Restored even when an assertion fails, so no later test runs with the test Main
            // dispatcher.
            Dispatchers.resetMain()
        }
    }

    @Test
    fun changedPageFormatSendsTheReaderToTheBrowser() {
        val title = site.addTitle("salt-road", chapters = 2)
        // One damaged chapter page and one damaged image, from different chapters.
        site.damage(title.chapterUrl(2))
        site.damage(title.imageUrl(1, 0))

        val chapter = failure { engine.loadChapter(title.chapterUrl(2)) }
        val image = failure { engine.fetchImage(title.imageUrl(1, 0), title.chapterUrl(1)) }

        assertEquals("browser_required", chapter.failureKind)
        assertEquals("browser_required", image.failureKind)
        // The image failure is also marked as concerning an image.
        assertTrue(image.isImage)
    }

    @Test
    fun catalogTellsNativeSitesFromWebsiteOnlyOnes() {
        val asura = SourceCatalog.forUrl("https://www.asurascans.com/comics/solo-climber")!!
        val webtoon = SourceCatalog.forUrl("https://m.webtoons.com/en/fantasy/x/list?title_no=1")!!

        assertEquals("asura", asura.id)
        // Both the www host and the bare host are recognised as the asura source.
        assertTrue(SourceCatalog.nativeAllowed("https://asurascans.com/comics/solo-climber"))
        assertEquals(SourceMode.OFFICIAL_READER, webtoon.mode)
        assertEquals("Website reader", webtoon.statusLabel)
        assertFalse(SourceCatalog.nativeAllowed("https://www.webtoons.com/en/fantasy/x/ep-1/viewer"))
        // Sites outside the catalog are read with the generic parser.
        assertTrue(SourceCatalog.nativeAllowed("https://comics.example/title/1"))
        // The engine refuses website-only sources before asking them anything.
        assertEquals("source_policy", failure { engine.loadChapter("https://www.webtoons.com/en/fantasy/x/ep-1/viewer") }.failureKind)
    }
}
