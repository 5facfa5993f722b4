/*
 * Sends account-security requests to the service and reads small JSON replies. Each call that
 * takes a session checks that the captured sign-in is still current, then sends with its endpoint
 * and token. load and action check again after the reply, so a result is not returned once the
 * sign-in or endpoint has been replaced. requestReset takes a bare endpoint and needs no session.
 */
package com.evtalio.reader

import org.json.JSONObject

internal class AccountSecurityClient(private val api: ApiClient = ApiClient()) {
    suspend fun load(session: AccountSessionSnapshot): AccountSecurity {
        check(session.isCurrent()) { "Your account changed. Open this screen again." }
        val response = api.call(
            session.endpoint,
            "/account/security",
            token = session.token,
            maxResponseBytes = 131072
        )
        // This is checked again after the await because the stored sign-in or endpoint can change
        // while the request is in flight.
        check(session.isCurrent()) { "Your account changed. Open this screen again." }
        return AccountSecurity.fromJson(response)
    }

    suspend fun sendVerification(session: AccountSessionSnapshot): String =
        action(session, "/account/email-verification", JSONObject())

    suspend fun signOutOthers(session: AccountSessionSnapshot, password: String): String =
        action(session, "/account/sign-out-others", JSONObject().put("password", password))

    /**
     * This call sends no token and trims the email first; getString throws if the reply has no
     * message.
     */
    suspend fun requestReset(endpoint: String, email: String): String = api.call(
        endpoint,
        "/auth/password/email",
        "POST",
        JSONObject().put("email", email.trim()),
        maxResponseBytes = 16384
    ).getString("message")

    internal suspend fun removeAccount(
        session: AccountSessionSnapshot,
        password: String,
        confirmation: String
    ): Boolean {
        check(session.isCurrent()) { "Your account changed. Open this screen again." }
        val response = api.call(
            session.endpoint,
            "/account",
            "DELETE",
            JSONObject().put("password", password).put("confirmation", confirmation),
            token = session.token,
            maxResponseBytes = 16384
        )
        // A reply without deleted set to true raises IllegalStateException. The returned flag is
        // false when archiveCleanupPending is missing.
        check(response.optBoolean("deleted")) { "The service could not confirm account removal." }
        return response.optBoolean("archiveCleanupPending")
    }

    private suspend fun action(session: AccountSessionSnapshot, path: String, body: JSONObject): String {
        check(session.isCurrent()) { "Your account changed. Open this screen again." }
        val response = api.call(
            session.endpoint,
            path,
            "POST",
            body,
            token = session.token,
            maxResponseBytes = 16384
        )
        check(session.isCurrent()) { "Your account changed. Open this screen again." }
        return response.getString("message")
    }
}
