/*
 * Checks the path of a support report from the app to the account service stub held by
 * AccountTestSupport. The first test submits through MangaAppController and polls until the report
 * is sent, then lists it back from the service. The second test queues a report in
 * SupportReportStore and flushes it with SupportReportClient under three tokens: none, a
 * logged-out one and a fresh one. tearDown stops the stub after every test.
 */
package com.evtalio.reader

import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SupportReportDeliveryTest {
    private val account = AccountTestSupport()
    private val service = account.service
    private val app = account.context

    /**
     * With register, AccountTestSupport creates the account; otherwise /auth/login is called with
     * the fixed email. This works only once an account with that email exists, as the second test
     * arranges by registering first.
     */
    private fun signIn(register: Boolean = false): Pair<Account, String> =
        if (register) account.signIn().let { it.user to it.token } else runBlocking {
            val body = JSONObject().put("email", "reader@example.com").put("password", AccountTestSupport.PASSWORD)
            val answer = ApiClient().call(service.base, "/auth/login", "POST", body)
            Account.fromJson(answer.getJSONObject("user")) to answer.getString("token")
        }

    /**
     * Only queues the report locally for that user and endpoint; nothing is sent until a flush.
     * use closes the store afterwards.
     */
    private fun queue(user: Account) = SupportReportStore(app).use {
        it.queue(user.id, service.base, "manga_load", "Chapter 3 pages stay blank.", SupportReportContext(title = "Night Garden", chapter = "Chapter 3"))
    }

    @After fun tearDown() = account.stop()

    @Test
    fun aReportSubmittedInTheAppIsDeliveredAndTheServiceListsItBack() {
        // The controller picks up the registered session itself; the token is kept only for
        // listing reports from the service.
        val (_, token) = signIn(register = true)
        val app = MangaAppController(this.app)
        try {
            app.submitSupport("manga_load", "Chapter 3 pages stay blank.", SupportReportContext(title = "Night Garden", chapter = "Chapter 3"))
            // return@repeat ends only the current round, so once the report is sent the remaining
            // of the 200 rounds just idle the looper without sleeping.
            repeat(200) {
                shadowOf(Looper.getMainLooper()).idle()
                if (app.supportReports.any { it.state == "sent" }) return@repeat
                Thread.sleep(20)
            }
            // single() also asserts that the controller holds exactly one report.
            val delivered = app.supportReports.single()
            assertEquals("sent" to "Sent to account service", delivered.state to delivered.statusLabel)
            assertTrue(delivered.receivedAt > 0L)
            // The service lists the reports of the account that the token belongs to.
            val listed = runBlocking { ApiClient().call(service.base, "/support/reports", token = token) }.getJSONArray("reports").getJSONObject(0)
            assertEquals(delivered.clientId to "Chapter 3 pages stay blank.", listed.getString("clientId") to listed.getString("message"))
            assertEquals("Night Garden", listed.getJSONObject("details").getString("title"))
        } finally {
            app.release()
        }
    }

    @Test
    fun signedOutTheReportWaitsAsNeedsSignInAndGoesOutAfterSigningIn() {
        val (user, token) = signIn(register = true)
        val report = queue(user)
        val client = SupportReportClient(app)
        // No sign-in on this phone.
        val held = runBlocking { client.flush(service.base, user, null) }.single { it.clientId == report.clientId }
        assertEquals("needs_sign_in" to "Sign in to send", held.state to held.statusLabel)
        // A sign-in the service has ended.
        runBlocking { ApiClient().call(service.base, "/auth/logout", "POST", token = token) }
        // A token the service has ended also leaves the report held.
        assertEquals("needs_sign_in", runBlocking { client.flush(service.base, user, token) }.single().state)
        val (_, fresh) = signIn()
        // A new login token sends the same queued report.
        assertEquals("sent", runBlocking { client.flush(service.base, user, fresh) }.single().state)
    }
}
