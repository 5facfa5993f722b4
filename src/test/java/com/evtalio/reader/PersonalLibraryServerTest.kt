/*
 * Runs the app's personal-server code against PersonalLibraryServer stubs that serve a sample
 * folder of series, chapters and page images, so fetched bytes can be compared with the files on
 * disk. server starts a stub of the given kind and records it, so tearDown stops every stub
 * started. config builds a validated PersonalServerConfig whose id is the first 32 characters of
 * stableId over kind and base. The Komga test steps MangaAppController through connect, browse,
 * add and download, polling with settleUntil. The Kavita test calls PersonalLibraryClient directly
 * inside runBlocking.
 */
package com.evtalio.reader

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.evtalio.reader.source.SourceException
import com.evtalio.stubs.AndroidKeyStoreStub
import com.evtalio.stubs.PersonalLibraryServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PersonalLibraryServerTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Both tests read the same sample folder in the cache directory, series "Series 1" and "Series
     * 2" with chapters of PNG pages.
     */
    private val folder = PersonalLibraryServer.sampleFolder(File(app.cacheDir, "library"))
    private val servers = mutableListOf<PersonalLibraryServer>()

    private fun server(kind: String, apiKey: String = "", username: String = "", password: String = "") =
        PersonalLibraryServer(folder, kind, apiKey, username, password).apply { start(); servers += this }

    private fun config(server: PersonalLibraryServer, apiKey: String = "", username: String = "", password: String = "") =
        PersonalServerConfig(stableId("${server.kind}:${server.base}").take(32), "Home shelf", server.kind, server.base + "/", apiKey, username, password).validated()

    /**
     * The key store stub is installed before each test because stored server credentials are
     * encrypted with a key from it.
     */
    @Before fun setUp() = AndroidKeyStoreStub.install()
    @After fun tearDown() = servers.forEach { it.stop() }

    /** Runs the app's main-thread work, handing DownloadService each command it was sent, until [done]. */
    private fun settleUntil(done: () -> Boolean) {
        // Lazy, so DownloadService is created only once a command for it has actually been
        // started.
        val downloads = lazy { Robolectric.buildService(DownloadService::class.java).create() }
        // Up to 1500 rounds with a 20 ms sleep each, about 30 s. If done never holds, it returns
        // without failing and leaves the next assertion to fail.
        repeat(1500) {
            // Robolectric only records started services; each recorded intent is taken off in turn
            // and handed to the one DownloadService instance, with its hashCode as the start id.
            shadowOf(app as Application).nextStartedService?.let { downloads.value.withIntent(it).startCommand(0, it.hashCode()) }
            // Running the main looper delivers posted state updates such as notice, which the done
            // check reads.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun aKomgaServerIsConnectedBrowsedATitleAddedAndAChapterDownloaded() {
        val komga = server("Komga", username = "reader", password = "pages-please")
        val config = config(komga, username = "reader", password = "pages-please")
        val controller = MangaAppController(app)
        try {
            controller.connectPersonalServer(config)
            settleUntil { controller.notice == "Personal server connected." }
            // Kept encrypted: the password is not in the stored preferences.
            val stored = app.getSharedPreferences("private-personal-servers", Context.MODE_PRIVATE).all.values.single() as String
            assertFalse(stored.contains("pages-please"))

            controller.browsePersonalServer(config.id)
            settleUntil { controller.personalTitles?.isNotEmpty() == true }
            assertEquals(listOf("Series 1", "Series 2"), controller.personalTitles!!.map { it!!.title })
            controller.addPersonalTitle(controller.personalTitles!![1]!!)
            settleUntil { controller.notice == "Saved in your library." }
            // The added title is looked up in the account's library by the same id it had in the
            // browse list.
            val manga = controller.store.entry(controller.accountId, controller.personalTitles!![1]!!.id)!!.manga
            assertEquals(listOf("Chapter 1", "Chapter 2", "Chapter 3"), manga.chapters.map { it.title })

            controller.downloadChapter(manga, manga.chapters[2])
            // The download record is keyed by stableId of the manga id and the chapter id joined
            // by a colon; here that is the third chapter.
            val id = stableId("${manga.id}:${manga.chapters[2].id}")
            settleUntil { controller.store.download(controller.accountId, id)?.state == "complete" }
            val pages = controller.store.download(controller.accountId, id)!!.localPages.map { File(it).readBytes() }
            // The pages are compared as lists because ByteArray equality compares identity, not
            // contents.
            assertEquals(listOf("001.png", "002.png").map { File(folder, "Series 2/Chapter 3/$it").readBytes().toList() }, pages.map { it.toList() })
        } finally {
            controller.release()
        }
    }

    @Test
    fun aKavitaServerAnswersToItsApiKeyAndRefusesAnother() = runBlocking {
        val kavita = server("Kavita", apiKey = "kv-1234")
        val config = config(kavita, apiKey = "kv-1234")
        val client = PersonalLibraryClient(app)
        // Saved first because loadTitle, loadChapter and fetchImage take only the owner, a URL or
        // the config id, so the connection details must come from this store.
        PersonalServerStore(app).save("owner-2", config)
        val title = client.loadTitle("owner-2", client.listTitles(config, 0).first().url)
        assertEquals(listOf(1.0, 2.0, 3.0), title.chapters.map { it.number })
        val pages = client.loadChapter("owner-2", title.chapters[0]).getJSONArray("imageUrls")
        assertArrayEquals(File(folder, "Series 1/Chapter 1/001.png").readBytes(), client.fetchImage("owner-2", config.id, pages.getString(0)))

        // Same id, but with a wrong key. If the result is null or not a SourceException, the cast
        // throws and the test fails.
        val refused = runCatching { client.testConnection(config(kavita, apiKey = "wrong")) }.exceptionOrNull() as SourceException
        assertEquals(401, refused.statusCode)
    }
}
