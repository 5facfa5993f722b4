/*
 * Exercises account sign-in, session storage, device security, recovery, account removal, rate
 * limiting and endpoint migration under Robolectric, against the AccountService that
 * AccountTestSupport starts and writes into the app's apiBase setting. Each test signs in through
 * support.signIn, which registers and persists a session. It then drives the service either with
 * direct ApiClient calls or through AccountSecurityClient and AccountSessionSnapshot. Failures are
 * read from the ApiException that the failure helper extracts, so assertions check its code,
 * message or response body.
 */
package com.evtalio.reader

import android.content.Context
import java.time.OffsetDateTime
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class AccountServiceTest {
    /**
     * Built once per test instance, so each test gets its own running service, AndroidKeyStoreStub
     * install and apiBase pointing at that service.
     */
    private val support = AccountTestSupport()
    private val context = support.context
    private val api = ApiClient()
    private val password = AccountTestSupport.PASSWORD

    @After fun stop() = support.stop()

    /**
     * Posts credentials straight to /auth/login without persisting anything, so the returned token
     * never replaces the stored session; it serves as a second device or a failure probe.
     */
    private fun login(email: String, password: String) =
        runBlocking { api.call(support.base, "/auth/login", "POST", JSONObject().put("email", email).put("password", password)) }

    /**
     * Returns the exception thrown by block cast to ApiException. If block succeeds, the null
     * result fails the cast and so fails the test, and any other exception type fails the cast as
     * well.
     */
    private fun failure(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException

    @Test
    fun registerSignInAndRestoreTheSessionFromStorage() {
        val registered = support.signIn(name = "Mina")
        val restored = AccountSessionSnapshot.capture(context)!!
        assertEquals(Account(registered.user.id, "reader@example.com", "Mina"), restored.user)
        assertEquals(registered.token, restored.token)
        assertEquals(support.base, restored.endpoint)
        assertTrue(restored.isCurrent())
        // A capture for an owner id other than the stored user yields null.
        assertNull(AccountSessionSnapshot.capture(context, "someone-else"))

        // Signing in again stores a new session: the old snapshot stops being current.
        val again = login("Reader@Example.com ", password)
        // The email differs in case and has a trailing space, yet the assertion requires the
        // service to resolve it to the same user id.
        assertEquals(registered.user.id, again.getJSONObject("user").getString("id"))
        AccountSessionSnapshot.persist(context, Account.fromJson(again.getJSONObject("user")), again.getString("token"), support.base)
        assertFalse(restored.isCurrent())
        // Clearing SecureSession removes the stored session, after which capture finds nothing.
        SecureSession(context).clear()
        assertNull(AccountSessionSnapshot.capture(context))

        assertEquals("Email or password is incorrect.", failure { login("reader@example.com", "wrong password") }.message)
    }

    @Test
    fun aDeviceNamedOutsideAsciiSignsInUnderItsAsciiLetters() = runBlocking {
        // ShadowBuild sets the manufacturer and model the app reads when it names this device at
        // sign-in.
        ShadowBuild.setManufacturer("Ünitel")
        ShadowBuild.setModel("Tab ✓7")
        val phone = support.signIn()
        // The expected name is what remains after Ü and ✓ are dropped and manufacturer and model
        // are joined with a space: "Ünitel" gives "nitel" and "Tab ✓7" gives "Tab 7".
        assertEquals(listOf("nitel Tab 7"), AccountSecurityClient().load(phone).devices.map { it.name })
    }

    @Test
    fun securityDevicesAndSigningOutOtherDevices() = runBlocking {
        val phone = support.signIn()
        // A second login is a second device session whose token is kept here, apart from the
        // persisted one.
        val otherToken = login("reader@example.com", password).getString("token")
        val client = AccountSecurityClient()

        val security = client.load(phone)
        assertEquals("reader@example.com", security.email)
        assertFalse(security.verified)
        // Two sessions exist, and only the one whose token made the request is flagged current.
        assertEquals(2, security.devices.size)
        assertEquals(1, security.devices.count { it.current })
        // parse throws if lastActive is not an offset timestamp, which fails the test.
        OffsetDateTime.parse(security.devices.first().lastActive)
        assertEquals("Verification email sent to reader@example.com.", client.sendVerification(phone))
        // The padded email still gets the generic reset acknowledgement.
        assertEquals("If that email belongs to an account, a reset link is on its way.", client.requestReset(support.base, " reader@example.com "))

        // A wrong password is refused with code invalid_password in the response body.
        assertEquals("invalid_password", failure { client.signOutOthers(phone, "not my password") }.response.optString("code"))
        client.signOutOthers(phone, password)
        // After the sign-out only the current device remains, and the other token now gets 401.
        assertEquals(listOf(true), client.load(phone).devices.map { it.current })
        assertEquals(401, failure { api.call(support.base, "/account/security", token = otherToken) }.code)

        // Logout revokes the phone's own token too.
        api.call(support.base, "/auth/logout", "POST", token = phone.token)
        assertEquals(401, failure { client.load(phone) }.code)
    }

    @Test
    fun recoveryCodeThenRecoverWithANewPassword() = runBlocking {
        val phone = support.signIn()
        val code = api.call(support.base, "/auth/recovery-code", "POST", token = phone.token).getString("recoveryCode")
        val recover = JSONObject().put("email", "reader@example.com").put("recoveryCode", code).put("newPassword", "a new password 7")
        api.call(support.base, "/auth/recover", "POST", recover)

        // Recovery revokes the existing session token and invalidates the old password.
        assertEquals(401, failure { api.call(support.base, "/account/security", token = phone.token) }.code)
        assertEquals(401, failure { login("reader@example.com", password) }.code)
        assertNotEquals("", login("reader@example.com", "a new password 7").getString("token"))
        // Replaying the same request fails, so a recovery code works only once.
        assertEquals("That recovery code is not valid.", failure { api.call(support.base, "/auth/recover", "POST", recover) }.message)
    }

    @Test
    fun removingTheAccountNeedsThePasswordAndEndsIt() = runBlocking {
        val phone = support.signIn()
        val client = AccountSecurityClient()
        // Removal requires both the password and the "DELETE" confirmation text. The wrong
        // password is refused with invalid_password.
        assertEquals("invalid_password", failure { client.removeAccount(phone, "not my password", "DELETE") }.response.optString("code"))
        // With the right password the call returns false. Afterwards the token and the password
        // are both refused with 401.
        assertFalse(client.removeAccount(phone, password, "DELETE"))
        assertEquals(401, failure { client.load(phone) }.code)
        assertEquals(401, failure { login("reader@example.com", password) }.code)
    }

    @Test
    fun repeatedWrongPasswordsAreLimitedAndOnlyHttpsBasesAreUsed() {
        support.signIn()
        // attemptLimit wrong passwords each get 401. The next attempt gets 429 even though its
        // password is correct.
        repeat(support.service.attemptLimit) { assertEquals(401, failure { login("reader@example.com", "wrong password") }.code) }
        assertEquals(429, failure { login("reader@example.com", password) }.code)

        // A plain http base is refused with the message checked below.
        val plain = runCatching { runBlocking { api.call("http://localhost/v1", "/auth/login", "POST") } }.exceptionOrNull()
        assertEquals("Use an HTTPS account service URL ending in /v1.", plain?.message)
    }

    @Test
    fun legacyLanEndpointMovesToTheHostedServiceOnce() {
        val settings = context.getSharedPreferences("evtalio-settings", Context.MODE_PRIVATE)
        val privateSession = context.getSharedPreferences("private-session", Context.MODE_PRIVATE)
        // A phone upgraded from a version that used the LAN server: its sign-in belongs to that server.
        settings.edit().putString("apiBase", "https://192.168.1.107:8849/v1/").commit()
        // Stores a session belonging to the LAN address, with a 64-character token.
        SecureSession(context).save(Account("u-1", "reader@example.com", "Reader"), "t".repeat(64))

        // Reading the endpoint rewrites apiBase to HOSTED_ENDPOINT and removes the stored session
        // under key "value".
        assertEquals(AccountEndpointPolicy.HOSTED_ENDPOINT, AccountServerSettings.endpoint(settings, privateSession))
        assertEquals(AccountEndpointPolicy.HOSTED_ENDPOINT, settings.getString("apiBase", null))
        assertFalse(privateSession.contains("value"))
        // Once moved, a legacy address chosen again stays as chosen.
        settings.edit().putString("apiBase", "https://127.0.0.1:8849/v1").commit()
        // This second read leaves apiBase untouched, so the migration is not repeated.
        assertEquals("https://127.0.0.1:8849/v1", AccountServerSettings.endpoint(settings, privateSession))
    }
}
