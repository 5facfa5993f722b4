package com.evtalio.reader

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.evtalio.stubs.AndroidRelease
import com.evtalio.stubs.PersonalLibraryServer
import com.evtalio.stubs.library
import com.evtalio.stubs.publishAndroid
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Account tab, run from MainActivity against the account-service stand-in: one test a job. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    @get:Rule val screen = createEmptyComposeRule()
    private val app = AppTestSupport()
    private val service get() = app.account.service
    private val password = AccountTestSupport.PASSWORD

    @After fun stop() = app.stop()

    private fun wait(text: String, seconds: Long = 15) = screen.waitUntilAtLeastOneExists(hasText(text), seconds * 1000)
    // Clicks through the node's own click action, as accessibility does: a notice snackbar may lie over it.
    private fun tap(text: String) {
        val enabled = hasText(text) and hasClickAction() and isEnabled()
        screen.waitUntilAtLeastOneExists(enabled, 15_000)
        val node = screen.onAllNodes(enabled).onLast()
        if (node.fetchSemanticsNode().parent?.let { hasScrollAncestor(it) } == true) node.performScrollTo()
        node.performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun hasScrollAncestor(node: androidx.compose.ui.semantics.SemanticsNode): Boolean =
        SemanticsActions.ScrollBy in node.config || node.parent?.let(::hasScrollAncestor) == true
    private fun type(label: String, value: String) = screen.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)

    /** Starts the app signed in and opens the Account tab. */
    private fun openAccount(): MainActivity {
        val activity = app.launch()
        wait("Search web or enter website")
        screen.onNode(hasText("Account") and hasClickAction()).performClick()
        wait("Sync library now")
        return activity
    }

    /** Waits for app state outside the screen, letting the app's main-thread work run in between. */
    private fun until(millis: Long = 15_000, condition: () -> Boolean) = screen.waitUntil(timeoutMillis = millis) { screen.waitForIdle(); condition() }

    private fun security(token: String): Int = runBlocking {
        runCatching { ApiClient().call(service.base, "/account/security", token = token); 200 }.getOrElse { (it as? ApiException)?.code ?: 0 }
    }

    private fun signInOnGate(email: String, secret: String) {
        tap("Login")
        type("Email address", email)
        type("Password", secret)
        tap("Sign in")
        wait("Search web or enter website")
    }

    @Test
    fun signOutThenSignInAgain() {
        app.signIn()
        openAccount()
        tap("Sign out")
        wait("Create account")
        signInOnGate("reader@example.com", password)
    }

    @Test
    fun aRecoveryCodeResetsTheForgottenPassword() {
        app.signIn()
        openAccount()
        tap("Create recovery code")
        wait("Save your recovery code")
        val shape = Regex("[0-9A-F]{6}(-[0-9A-F]{6}){3}")
        val code = screen.onNode(SemanticsMatcher("the recovery code") { node ->
            node.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { shape.matches(it.text) }
        }).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        tap("I saved it")
        tap("Sign out")
        wait("Create account")
        // The password is forgotten later, on the next start.
        app.close()
        app.launch()
        tap("Login")
        tap("Account password recovery")
        type("Account email", "reader@example.com")
        type("Saved recovery code", code)
        type("New password (10+ characters)", "a brand new secret")
        tap("Reset password")
        screen.waitUntilDoesNotExist(hasText("Recover account"), 15_000)
        signInOnGate("reader@example.com", "a brand new secret")
    }

    @Test
    fun signingOutOtherDevicesEndsTheirSignIn() {
        app.signIn()
        val other = app.account.otherDevice()
        openAccount()
        tap("Security & devices")
        wait("Signed-in devices")
        tap("Sign out other devices")
        type("Current password", password)
        tap("Sign out other devices")
        until(15_000) { security(other) == 401 }
        // This phone stays signed in.
        assertEquals(200, security(AccountSessionSnapshot.capture(app.context)!!.token))
    }

    @Test
    fun removingTheAccountClearsItsDataOnThePhone() {
        val owner = app.signIn()
        val title = app.website.addTitle("night-walker", chapters = 2)
        val manga = MangaTitle(stableId(title.url), title.name, title.url, "Asura Scans")
        LocalStore(app.context).use { it.addSourceTitle(owner, manga, System.currentTimeMillis()) }
        openAccount()
        tap("Remove account")
        type("Current password", password)
        type("Type DELETE", "DELETE")
        tap("Remove account")
        wait("Create account")
        assertNull(service.accountByEmail("reader@example.com"))
        until(15_000) { LocalStore(app.context).use { it.entries(owner).isEmpty() } }
    }

    @Test
    fun aBackupIsExportedThroughThePickerAndMergedBack() {
        val owner = app.signIn()
        val manga = MangaTitle(stableId("https://asurascans.com/comics/night-garden"), "Night Garden", "https://asurascans.com/comics/night-garden", "Asura Scans")
        LocalStore(app.context).use { it.put(owner, LibraryEntry(manga, page = 4, lastReadAt = 2_000L)) }
        // The document the system file picker hands back, kept in a file.
        val file = File(app.context.cacheDir, "backup.json")
        val document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Abackup.json")
        shadowOf(app.context.contentResolver).registerOutputStreamSupplier(document) { file.outputStream() }
        shadowOf(app.context.contentResolver).registerInputStreamSupplier(document) { file.inputStream() }
        val activity = openAccount()
        fun pick() = shadowOf(activity).let { it.receiveResult(it.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(document)) }

        tap("Library backup")
        tap("Export library backup")
        pick()
        until(15_000) { file.length() > 0 && JSONObject(file.readText()).optString("format") == "EvtaLio library backup" }
        LocalStore(app.context).use { it.put(owner, LibraryEntry(manga, page = 1, lastReadAt = 1_000L)) }
        tap("Import library backup")
        pick()
        wait("Merge library backup")
        tap("Merge backup")
        until(15_000) { LocalStore(app.context).use { it.entry(owner, manga.id)?.page == 4 } }
    }

    @Test
    fun titlesSavedBeforeSignInAreBroughtIntoTheAccount() {
        val manga = MangaTitle(stableId("https://asurascans.com/comics/night-garden"), "Night Garden", "https://asurascans.com/comics/night-garden", "Asura Scans")
        LocalStore(app.context).use { it.put("device", LibraryEntry(manga, page = 6, lastReadAt = 3_000L)) }
        val owner = app.signIn()
        openAccount()
        tap("This phone's earlier library")
        wait("Bring this phone's library into your account")
        screen.onNode(hasText("New titles: 1", substring = true)).assertExists()
        tap("Merge backup")
        until(15_000) { LocalStore(app.context).use { it.entry(owner, manga.id)?.page == 6 } }
    }

    @Test
    fun aPersonalServerIsConnectedAndATitleAdded() {
        val owner = app.signIn()
        val folder = PersonalLibraryServer.sampleFolder(File(app.context.cacheDir, "shelf"))
        val komga = PersonalLibraryServer(folder, "Komga", "", "reader", "pages-please").apply { start() }
        try {
            openAccount()
            tap("Personal libraries · Komga / Kavita")
            tap("Connect Komga / Kavita")
            type("Connection name", "Home shelf")
            type("HTTPS server address", komga.base + "/")
            type("Komga username", "reader")
            type("Komga password", "pages-please")
            tap("Test and save")
            wait("Home shelf · Komga")
            tap("Browse")
            wait("Series 2")
            screen.waitUntil(15_000) { screen.onAllNodes(hasText("Open") and isEnabled()).fetchSemanticsNodes().size == 2 }
            screen.onAllNodes(hasText("Open") and isEnabled())[1].performSemanticsAction(SemanticsActions.OnClick)
            until(15_000) { LocalStore(app.context).use { store -> store.entries(owner).any { it.manga.title == "Series 2" } } }
        } finally {
            komga.stop()
        }
    }

    @Test
    fun aSupportRequestReachesTheAccountService() {
        app.signIn()
        openAccount()
        tap("Need help?")
        type("Message", "Chapters stop loading after page three.")
        tap("Send")
        // The app lists it under My reports once the account service has it.
        screen.waitUntilAtLeastOneExists(hasText("Sent to account service", substring = true), 15_000)
        val token = AccountSessionSnapshot.capture(app.context)!!.token
        val listed = runBlocking { ApiClient().call(service.base, "/support/reports", token = token) }.getJSONArray("reports")
        assertEquals(listOf("help" to "Chapters stop loading after page three."), (0 until listed.length()).map { listed.getJSONObject(it).let { r -> r.getString("category") to r.getString("message") } })
    }

    @Test
    fun checkingForAnUpdateShowsThePublishedBuild() {
        service.publishAndroid(AndroidRelease("0.4.0", 70, ByteArray(2048) { it.toByte() }, listOf("Faster covers")))
        app.signIn()
        openAccount()
        tap("App updates & release notes")
        wait("EvtaLio 0.4.0 is available")
        wait("• Faster covers")
    }

    @Test
    fun alertSettingsAreSavedAndScheduled() {
        app.signIn()
        openAccount()
        tap("Library updates & alerts")
        tap("12 hours")
        tap("Save settings")
        assertEquals(720, ReleaseAlertPreferences(app.context).read().intervalMinutes)
        val jobs = app.context.getSystemService(JobScheduler::class.java)!!
        until(15_000) { jobs.getPendingJob(ReleaseAlertScheduler.PERIODIC_JOB_ID)?.intervalMillis == 12 * 3_600_000L }
    }

    @Test
    fun connectorStatusRefreshesFromTheHostedChecks() {
        val owner = app.signIn()
        val title = app.website.addTitle("night-walker", chapters = 2)
        val manga = MangaTitle(stableId(title.url), title.name, title.url, "Asura Scans")
        LocalStore(app.context).use { it.put(owner, LibraryEntry(manga, resumeChapterId = stableId(title.chapterUrl(2)), resumeChapterUrl = title.chapterUrl(2))) }
        openAccount()
        // The hosted service checks what the library synced.
        val rows = service.accountByEmail("reader@example.com")!!.library.rows
        until(20_000) { synchronized(rows) { rows.isNotEmpty() } }
        tap("Connector status")
        fun source(status: String) {
            screen.waitUntilExactlyOneExists(hasText("Refresh") and hasClickAction(), 20_000)
            screen.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Asura Scans"))
            wait(status)
        }
        source("Working")
        app.website.refuse(title.chapterUrl(2), 403)
        tap("Refresh")
        source("Needs access")
    }

    @Test
    fun connectorStatusSyncsTheLibraryForASourceWithoutAReport() {
        val owner = app.signIn()
        val url = "https://tapas.io/series/quiet-harbor"
        LocalStore(app.context).use { it.put(owner, LibraryEntry(MangaTitle(stableId(url), "Quiet Harbor", url, "Tapas"))) }
        openAccount()
        val synced = "Library and reading progress synced."
        screen.waitUntilDoesNotExist(hasText(synced), 20_000)
        tap("Connector status")
        wait(ConnectorStatusPolicy.SYNC_NOTE)
        screen.onNode(hasText("Sync library now") and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        wait(synced)
    }

    @Test
    fun theFaqIsSearched() {
        app.signIn()
        openAccount()
        tap("Help & FAQ")
        type("Search Android help", "recovery code")
        screen.waitUntilAtLeastOneExists(hasText("recovery code", substring = true, ignoreCase = true), 5_000)
        screen.onNode(hasSetTextAction() and hasText("Search Android help")).performTextInput(" zzqx")
        wait("No answers match this search.")
        tap("Reset search & topic")
        screen.waitUntilDoesNotExist(hasText("No answers match this search."), 5_000)
    }
}
