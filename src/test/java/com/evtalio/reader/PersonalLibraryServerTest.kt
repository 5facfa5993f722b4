package com.evtalio.reader

import android.content.Context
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
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PersonalLibraryServerTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val folder = PersonalLibraryServer.sampleFolder(File(app.cacheDir, "library"))
    private val servers = mutableListOf<PersonalLibraryServer>()

    private fun server(kind: String, apiKey: String = "", username: String = "", password: String = "") =
        PersonalLibraryServer(folder, kind, apiKey, username, password).apply { start(); servers += this }

    private fun config(server: PersonalLibraryServer, apiKey: String = "", username: String = "", password: String = "") =
        PersonalServerConfig(stableId("${server.kind}:${server.base}").take(32), "Home shelf", server.kind, server.base + "/", apiKey, username, password).validated()

    @Before fun setUp() = AndroidKeyStoreStub.install()
    @After fun tearDown() = servers.forEach { it.stop() }

    @Test
    fun aKomgaServerIsConnectedBrowsedAndAChaptersPagesFetched() = runBlocking {
        val komga = server("Komga", username = "reader", password = "pages-please")
        val config = config(komga, username = "reader", password = "pages-please")
        val client = PersonalLibraryClient(app)
        assertEquals(2, client.testConnection(config))
        PersonalServerStore(app).save("owner-1", config)
        // Kept encrypted: the password is not in the stored preferences.
        val stored = app.getSharedPreferences("private-personal-servers", Context.MODE_PRIVATE).all.values.single() as String
        assertFalse(stored.contains("pages-please"))

        val titles = client.listTitles(config, 0)
        assertEquals(listOf("Series 1", "Series 2"), titles.map { it.title })
        val title = client.loadTitle("owner-1", titles[1].url)
        assertEquals(titles[1].id to listOf("Chapter 1", "Chapter 2", "Chapter 3"), title.id to title.chapters.map { it.title })
        val pages = client.loadChapter("owner-1", title.chapters[2]).getJSONArray("imageUrls")
        assertEquals(2, pages.length())
        val image = client.fetchImage("owner-1", config.id, pages.getString(1))
        assertArrayEquals(File(folder, "Series 2/Chapter 3/002.png").readBytes(), image)
    }

    @Test
    fun aKavitaServerAnswersToItsApiKeyAndRefusesAnother() = runBlocking {
        val kavita = server("Kavita", apiKey = "kv-1234")
        val config = config(kavita, apiKey = "kv-1234")
        val client = PersonalLibraryClient(app)
        PersonalServerStore(app).save("owner-2", config)
        val title = client.loadTitle("owner-2", client.listTitles(config, 0).first().url)
        assertEquals(listOf(1.0, 2.0, 3.0), title.chapters.map { it.number })
        val pages = client.loadChapter("owner-2", title.chapters[0]).getJSONArray("imageUrls")
        assertArrayEquals(File(folder, "Series 1/Chapter 1/001.png").readBytes(), client.fetchImage("owner-2", config.id, pages.getString(0)))

        val refused = runCatching { client.testConnection(config(kavita, apiKey = "wrong")) }.exceptionOrNull() as SourceException
        assertEquals(401, refused.statusCode)
    }
}
