package com.evtalio.reader

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.evtalio.reader.source.DownloadEngine
import com.evtalio.stubs.Website
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Downloads through DownloadService against the replacement website, then offline reading, repair and archive import. */
@RunWith(RobolectricTestRunner::class)
class DownloadJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A fixed owner id under which every record in these tests is stored.
     */
    private val owner = "reader-1"
    private val site = Website().open()
    private val store = LocalStore(context)
    /**
     * One service instance receives every command, so work begun by one start command is seen by
     * later ones.
     */
    private val service = Robolectric.buildService(DownloadService::class.java).create()
    /**
     * Incremented for each delivered command, so every startCommand gets a fresh start id.
     */
    private var startId = 0

    @After fun close() {
        site.stop()
        store.close()
    }

    private fun manga(title: Website.Title) = MangaTitle(
        stableId(title.url), title.name, title.url, "asurascans.com", "",
        (1..title.chapters).map { MangaChapter(stableId(title.chapterUrl(it)), "Chapter $it", title.chapterUrl(it), it.toDouble()) },
    )

    /** Hands DownloadService each command the app sent it and lets it work until [done]. */
    private fun runService(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!done()) {
            // Takes the next started-service intent queued on the shadow context and hands it to
            // the single service instance, as Android would deliver it.
            shadowOf(context).nextStartedService?.let { service.withIntent(it).startCommand(0, ++startId) }
            shadowOf(Looper.getMainLooper()).idle()
            // The deadline is checked after each idle, so a stuck download fails the test after 60
            // seconds rather than hanging it.
            check(System.currentTimeMillis() < deadline) { "The downloads did not settle." }
            Thread.sleep(5)
        }
    }

    private fun downloadChapter(manga: MangaTitle, chapter: MangaChapter): DownloadRecord {
        // The record id is derived from the manga and chapter ids, so the same chapter always maps
        // to the same download record.
        val id = stableId("${manga.id}:${chapter.id}")
        store.putDownload(owner, DownloadRecord(id, manga.id, manga.title, chapter, "queued"))
        DownloadService.start(context, owner, id)
        // Until its job has ended too: a command for the chapter sent while the job still runs joins that job.
        runService { store.download(owner, id)?.state in setOf("complete", "paused", "failed") && !DownloadService.hasLiveWork(owner) }
        // The record's error text is the assertion message, so a failed download shows its reason.
        return store.download(owner, id)!!.also { assertEquals(it.error, "complete", it.state) }
    }

    @Test
    fun chapterIsSavedAndReadBackOffline() {
        val manga = manga(site.addTitle("night-harbor", chapters = 2, pages = 4))

        val record = downloadChapter(manga, manga.chapters[0])
        // The site is stopped before the checks, so they can only pass with files already on disk.
        site.stop()

        assertEquals(4, record.localPages.size)
        assertEquals(record.localPages, DownloadEngine(context).completedFiles(owner, manga.id, manga.chapters[0].id))
        assertTrue(record.localPages.all { ChapterImageDecoder.validate(File(it).readBytes()) })
    }

    @Test
    fun seriesBatchTransfersTwoChaptersAtOnce() {
        val manga = manga(site.addTitle("long-road", chapters = 5, pages = 6))

        val batch = store.enqueueBatch(owner, manga, manga.chapters)!!
        DownloadService.startBatch(context, owner, batch.id)
        var most = 0
        runService {
            // Counts chapters in "downloading" at every poll. The highest count seen must be
            // exactly 2, so two transfers run together and never more.
            most = maxOf(most, store.downloadsForIds(owner, batch.downloadIds).count { it.state == "downloading" })
            store.batch(owner, batch.id)?.state in setOf("complete", "attention", "paused")
        }

        assertEquals("complete", store.batch(owner, batch.id)!!.state)
        assertEquals(List(5) { "complete" }, store.downloadsForIds(owner, batch.downloadIds).map { it.state })
        assertEquals(2, most)
    }

    @Test
    fun pausedSeriesStopsAndResumesWhereItWas() {
        val manga = manga(site.addTitle("slow-tide", chapters = 4, pages = 8))
        val batch = store.enqueueBatch(owner, manga, manga.chapters)!!
        val states = { store.downloadsForIds(owner, batch.downloadIds).map { it.state } }
        DownloadService.startBatch(context, owner, batch.id)
        runService { "complete" in states() }

        DownloadService.pauseBatch(context, owner, batch.id)
        runService { store.batch(owner, batch.id)!!.state == "paused" && !DownloadService.hasLiveWork(owner) }
        val paused = states()
        // The pause can land after one to three of the four chapters finish. The check therefore
        // allows any count in that range, with the rest paused.
        assertTrue(paused.toString(), paused.count { it == "complete" } in 1..3 && paused.all { it == "complete" || it == "paused" })

        DownloadService.resumeBatch(context, owner, batch.id)
        runService { store.batch(owner, batch.id)!!.state == "complete" }
        assertEquals(List(4) { "complete" }, states())
    }

    @Test
    fun healthCheckFindsADamagedPageAndRepairRestoresIt() {
        val manga = manga(site.addTitle("cracked-glass", chapters = 1, pages = 3))
        val record = downloadChapter(manga, manga.chapters[0])
        val good = File(record.localPages[1]).readBytes()
        // Overwrites page index 1 with 64 bytes of 7, so the health check must report index 1 as
        // damaged.
        File(record.localPages[1]).writeBytes(ByteArray(64) { 7 })
        val engine = DownloadEngine(context)

        assertEquals(listOf(1), runBlocking { engine.inspect(owner, record) }.damagedPages)

        // The record is reset to queued, with its error, status and failure time cleared, before
        // repair is requested.
        store.putDownload(owner, record.copy(state = "queued", error = "", httpStatus = 0, failedAt = 0L))
        DownloadService.repair(context, owner, record.id)
        runService { store.download(owner, record.id)!!.state == "complete" }
        assertEquals(emptyList<Int>(), runBlocking { engine.inspect(owner, store.download(owner, record.id)!!) }.damagedPages)
        assertTrue(File(record.localPages[1]).readBytes().contentEquals(good))
    }

    @Test
    fun aFetchedPageThatFailsItsCheckIsFetchedAgain() {
        val valid = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val manifest = JSONObject().put("chapterUrl", "https://personal.example/chapter-1").put("imageUrls", JSONArray(listOf("https://personal.example/1.png")))
        var attempts = 0
        // The fetch function counts its calls. The first returns an empty array, which fails the
        // page check; the second returns the valid PNG, which is the one kept.
        val pages = runBlocking { DownloadEngine(context).download(owner, "m", "c", manifest, { _, _ -> if (attempts++ == 0) ByteArray(0) else valid }) }
        assertEquals(valid.toList(), File(pages.single()).readBytes().toList())
    }

    @Test
    fun cbzArchiveIsImportedIntoTheLibrary() {
        // Names are written out of order, and each picture's first pixel differs (0x102030 times
        // 1, 2 and 3). The pages therefore differ in bytes, and their saved order can be checked.
        val pages = listOf("page10.png", "page2.png", "page1.png").mapIndexed { index, name ->
            val picture = BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 0x102030 * (index + 1)) }
            name to ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
        }.toMap()
        val archive = File(context.cacheDir, "forest.cbz")
        ZipOutputStream(archive.outputStream()).use { zip ->
            pages.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
        }

        val imported = runBlocking { LocalArchiveManager(context).importArchive(Uri.fromFile(archive), owner) }
        store.putImportedArchive(owner, imported)

        val entry = store.entry(owner, imported.manga.id)!!
        assertEquals(1, entry.manga.chapters.size)
        val saved = store.downloads(owner).single()
        assertEquals("complete", saved.state)
        // The saved pages must follow natural order, page1, page2, page10, each matching its
        // source bytes.
        assertEquals(listOf("page1.png", "page2.png", "page10.png").map { pages.getValue(it).toList() }, saved.localPages.map { File(it).readBytes().toList() })
    }
}
