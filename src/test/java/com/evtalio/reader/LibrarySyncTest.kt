/*
 * Simulates two phones on one account, each a Phone context whose preferences and databases carry
 * its own label prefix, inside one Robolectric application. Both phones point apiBase at the same
 * local AccountService. Phone a registers the account and phone b logs in to it before either
 * controller is built. syncNow clears the notice, requests a sync and idles the main looper in 2 s
 * steps until a new notice appears. The tests cover carrying an edit across, merging after a
 * conflict, removals as tombstones, website shortcuts, catalog refreshes and a session ended on
 * the server.
 */
package com.evtalio.reader

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.evtalio.stubs.AccountService
import com.evtalio.stubs.AndroidKeyStoreStub
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One phone: its own databases and preferences inside the test's application. */
private class Phone(base: Context, private val label: String) : ContextWrapper(base) {
    /**
     * Returning itself keeps code that calls getApplicationContext inside this phone's prefixed
     * storage.
     */
    override fun getApplicationContext(): Context = this
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        super.getSharedPreferences("$label.$name", mode)
    /**
     * Same directory as the real path, with the label added before the file name.
     */
    override fun getDatabasePath(name: String): File = File(super.getDatabasePath(name).parentFile, "$label.$name")
}

@RunWith(RobolectricTestRunner::class)
class LibrarySyncTest {
    private val service = AccountService().apply { start() }
    private val phoneA = Phone(ApplicationProvider.getApplicationContext(), "a")
    private val phoneB = Phone(ApplicationProvider.getApplicationContext(), "b")
    private lateinit var a: MangaAppController
    private lateinit var b: MangaAppController
    private val title = MangaTitle(stableId("https://asurascans.com/comics/night-garden"), "Night Garden", "https://asurascans.com/comics/night-garden", "asura")

    private fun Phone.signIn(register: Boolean) = runBlocking {
        // commit writes synchronously, so apiBase is saved before the controller reads it.
        getSharedPreferences("evtalio-settings", Context.MODE_PRIVATE).edit().putString("apiBase", service.base).commit()
        val body = JSONObject().put("email", "reader@example.com").put("password", "correct horse battery").put("name", "Reader")
        // Both calls use the same credentials, so a registers the account and b logs in to it.
        val answer = ApiClient().call(service.base, if (register) "/auth/register" else "/auth/login", "POST", body)
        AccountSessionSnapshot.persist(this@signIn, Account.fromJson(answer.getJSONObject("user")), answer.getString("token"), service.base)
    }

    // Runs main-thread work (and the sync debounce) until the condition holds, letting IO steps finish.
    private fun settleUntil(condition: () -> Boolean) {
        // At most 200 rounds of 2 s main-looper time with 20 ms sleeps, which covers the sync
        // debounce. It returns early once the condition holds.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
            if (condition()) return
            Thread.sleep(20)
        }
    }

    private fun MangaAppController.syncNow(): String? {
        // Clearing the notice first means the wait ends only on the notice this sync produces.
        notice = null
        sync()
        settleUntil { notice != null }
        return notice
    }

    @Before fun setUp() {
        AndroidKeyStoreStub.install()
        phoneA.signIn(register = true)
        phoneB.signIn(register = false)
        a = MangaAppController(phoneA)
        b = MangaAppController(phoneB)
        // Both controllers finish their start-up work before any test step runs.
        settleUntil { !a.busy && !b.busy }
    }

    @After fun tearDown() {
        a.release()
        b.release()
        service.stop()
    }

    @Test
    fun syncLibraryNowCarriesAnEditToTheOtherPhone() {
        a.addTitle(title)
        a.setStatus(title.id, "Paused")
        assertEquals("Library and reading progress synced.", a.syncNow())
        settleUntil { a.accountSyncStatus.startsWith("Synced") }
        assertTrue(a.accountSyncStatus, a.accountSyncStatus.startsWith("Synced · Last synced at"))
        b.syncNow()
        assertEquals("Paused", b.store.entry(b.accountId, title.id)?.status)
    }

    @Test
    fun editsMadeOnBothPhonesMergeAfterAConflict() {
        a.addTitle(title)
        a.syncNow()
        b.syncNow()
        a.setStatus(title.id, "Completed")
        // B's bookmark is written straight into its store, not through the controller.
        b.store.updateEntry(b.accountId, title.id) { it.copy(pageBookmarks = listOf("c2:5")) }
        a.syncNow()
        // B's row was based on the older revision: the account's copy is merged in and sent again.
        assertEquals("Library and reading progress synced.", b.syncNow())
        a.syncNow()
        for (phone in listOf(a, b)) {
            val merged = phone.store.entry(phone.accountId, title.id)!!
            // Bookmarks starting with "saved:" are left out, so only the status and B's own
            // bookmark are compared.
            assertEquals("Completed" to listOf("c2:5"), merged.status to merged.pageBookmarks.filterNot { it.startsWith("saved:") })
        }
    }

    @Test
    fun aRemovalReachesTheOtherPhoneAsATombstone() {
        a.addTitle(title)
        a.syncNow()
        b.syncNow()
        a.removeEntry(title.id)
        a.syncNow()
        // A successful sync leaves no unsent changes behind.
        assertEquals(0, a.store.dirtyCount(a.accountId))
        b.syncNow()
        assertNull(b.store.entry(b.accountId, title.id))
        // On b, the removal arrives as a recently removed record, not as an entry.
        assertEquals(listOf(title.id), b.store.recentlyRemoved(b.accountId).map { it.entry.manga.id })
    }

    @Test
    fun aWebsiteShortcutSavedOnOnePhoneIsListedOnTheOther() = runBlocking {
        // A bare host is saved as an https URL ending in a slash.
        val saved = a.accountSites(address = "manga-example.org").single()
        assertEquals("https://manga-example.org/", saved.url)
        assertEquals(listOf(saved.id), b.accountSites().map { it.id })
        assertEquals(emptyList<SourceSite>(), a.accountSites(remove = saved.id))
        assertEquals(emptyList<SourceSite>(), b.accountSites())
        // Once the shortcut is removed, phone b's locally cached list is empty too.
        assertEquals(emptyList<SourceSite>(), b.cachedPersonalSites())
    }

    @Test
    fun aCatalogRefreshKeepsAnUnsyncedEditPending() {
        a.addTitle(title)
        a.syncNow()
        a.setStatus(title.id, "Paused")
        val chapter = MangaChapter("c1", "Chapter 1", "${title.url}/chapter-1", 1.0)
        // The catalog merge touches the same entry as the unsynced status change, yet the dirty
        // count stays 1, so the edit is still sent.
        a.store.mergeReleaseCatalog(a.accountId, title.id, title.url, listOf(chapter), "", System.currentTimeMillis())
        assertEquals(1, a.store.dirtyCount(a.accountId))
        a.syncNow()
        b.syncNow()
        assertEquals("Paused", b.store.entry(b.accountId, title.id)?.status)
    }

    @Test
    fun anEndedSignInKeepsChangesPendingWithTheSignInMessage() {
        a.addTitle(title)
        // Logging out with a's token ends that session on the server, while a still holds the
        // token locally.
        runBlocking { ApiClient().call(service.base, "/auth/logout", "POST", token = AccountSessionSnapshot.capture(phoneA)!!.token) }
        assertEquals("Saved on this device. Account sync will retry: Sign in again.", a.syncNow())
        assertEquals("Sign in again to resume account sync.", AccountSyncState(phoneA).error(a.accountId, service.base))
        // The unsent addition stays marked dirty for a later retry.
        assertEquals(1, a.store.dirtyCount(a.accountId))
    }
}
