/*
 * Tests the library backup round trip through MangaAppController and LibraryBackupCodec's checks
 * on what it accepts. A content Uri is registered with Robolectric's content resolver so that
 * exports write to, and previews read from, one cache file. Each controller is built by started
 * after an account sign-in and kept for release in tearDown. settle alternates main-looper idling
 * with short sleeps until busy is false, because controller work passes between the main thread
 * and IO. The merge test checks the preview counts, the merged page and removed records, and then
 * that the sync the import schedules sends the merged entry to the account service.
 */
package com.evtalio.reader

import android.net.Uri
import android.os.Looper
import com.evtalio.stubs.library
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryBackupTest {
    private val account = AccountTestSupport()
    private val controllers = mutableListOf<MangaAppController>()
    /**
     * Title and URL both come from the slug, with the id taken from stableId of the URL.
     */
    private fun title(slug: String) = MangaTitle(stableId("https://asurascans.com/comics/$slug"), slug, "https://asurascans.com/comics/$slug", "asura")
    private val garden = title("night-garden")
    private val harbor = title("iron-harbor")
    private val file = File(account.context.cacheDir, "library-backup.json")
    // The document the system file picker hands back, kept in a file.
    private val document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Alibrary-backup.json").also { uri ->
        shadowOf(account.context.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
        shadowOf(account.context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
    }

    /**
     * Signs the given email in, then builds a controller, registers it for release and settles its
     * start-up work.
     */
    private fun started(email: String) = account.signIn(email).let { MangaAppController(account.context).also { controllers += it; settle(it) } }

    // Runs the controller's main-thread work, letting its IO steps finish in between.
    private fun settle(app: MangaAppController, seconds: Long = 0) {
        // At most 50 rounds with 20 ms sleeps in between. It returns early once busy is false, so
        // a call can still end while the controller is busy.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS)
            if (!app.busy) return
            Thread.sleep(20)
        }
    }

    @After fun tearDown() {
        controllers.forEach { it.release() }
        account.stop()
    }

    @Test
    fun aBackupIsExportedPreviewedAndMergedIntoAnotherLibrary() {
        val first = started("first@example.com")
        first.store.put(first.accountId, LibraryEntry(garden, page = 4, lastReadAt = 2_000L, pageBookmarks = listOf("saved:${stableId("c1")}:4:0.5")))
        first.store.put(first.accountId, LibraryEntry(harbor))
        // Harbor is removed after being saved, so the backup carries it as a removed record.
        first.store.delete(first.accountId, harbor.id)
        first.exportLibrary(document)
        settle(first)
        assertEquals("Library backup saved. Chapter files and passwords are not included.", first.notice)
        assertEquals("EvtaLio library backup", JSONObject(file.readText()).getString("format"))

        val second = started("second@example.com")
        val owner = second.accountId
        // The second library already holds garden at page 1 with an older lastReadAt, 1000 against
        // 2000, so the backup's page 4 is the newer reading place.
        second.store.put(owner, LibraryEntry(garden, page = 1, lastReadAt = 1_000L))
        second.previewBackup(document)
        settle(second)
        // Added, merged, newer reading places, bookmarks new to this library, removed records.
        assertEquals(BackupRestorePreview(0, 1, 1, 1, 1), second.backupRestorePreview)

        second.confirmBackupImport()
        settle(second)
        // The count of 2 covers garden and the removed harbor record.
        assertEquals("2 titles merged. Existing downloads are kept. Local archives must be imported separately on a new phone.", second.notice)
        assertEquals(4, second.store.entry(owner, garden.id)!!.page)
        // Harbor comes back as a recently removed record, not as a library title.
        assertEquals(listOf(harbor.id), second.store.recentlyRemoved(owner).map { it.entry.manga.id })
        // The merged title goes to the account with the sync the import schedules (1.8 s later).
        val rows = account.service.accountByEmail("second@example.com")!!.library.rows
        // Up to 100 rounds, each idling 2 s of main-looper time and sleeping 50 ms, until the
        // account's row shows page 4.
        repeat(100) { if (rows[garden.id]?.payload?.getInt("page") != 4) settle(second, seconds = 2).also { Thread.sleep(50) } }
        assertEquals(4, rows[garden.id]?.payload?.getInt("page"))
    }

    @Test
    fun aBackupCarryingCredentialsOrOfAnotherFormatIsRefused() {
        // A valid encoding for one entry, altered below in two ways to test decode's refusals.
        val text = LibraryBackupCodec.encode(listOf(LibraryEntry(garden)))
        val withToken = JSONObject(text).apply { getJSONArray("entries").getJSONObject(0).put("sessionToken", "abc") }.toString()
        // Any version other than 1 is refused, as the message names version 1.
        val newer = JSONObject(text).put("version", 2).toString()
        assertEquals("Credentials do not belong in a library backup.", runCatching { LibraryBackupCodec.decode(withToken) }.exceptionOrNull()?.message)
        assertEquals("This is not a supported EvtaLio library backup (version 1).", runCatching { LibraryBackupCodec.decode(newer) }.exceptionOrNull()?.message)
        // Encoding refuses a title whose URL is plain http.
        assertTrue(runCatching { LibraryBackupCodec.encode(listOf(LibraryEntry(garden.copy(url = "http://asurascans.com/comics/x")))) }.isFailure)
    }
}
