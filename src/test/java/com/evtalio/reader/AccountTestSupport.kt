package com.evtalio.reader

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.evtalio.stubs.AccountService
import com.evtalio.stubs.AndroidKeyStoreStub
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * For tests of every area that need the account service: starts the stand-in, points the app's
 * `apiBase` at it, and signs a user in the way the app does (register, then persist the session).
 * Call [stop] in @After.
 */
internal class AccountTestSupport {
    val context: Context = ApplicationProvider.getApplicationContext()
    val service = AccountService().apply { start() }
    val base: String get() = service.base

    init {
        AndroidKeyStoreStub.install()
        context.getSharedPreferences("evtalio-settings", Context.MODE_PRIVATE).edit().putString("apiBase", base).commit()
    }

    /** Registers an account and stores its session on the phone, as sign-up in the app does. */
    fun signIn(email: String = "reader@example.com", password: String = PASSWORD, name: String = "Reader"): AccountSessionSnapshot = runBlocking {
        val response = ApiClient().call(base, "/auth/register", "POST", JSONObject().put("email", email).put("password", password).put("name", name))
        AccountSessionSnapshot.persist(context, Account.fromJson(response.getJSONObject("user")), response.getString("token"), base)
    }

    /** Signs [email] in on another device, as a second phone does, and returns that device's bearer token. */
    fun otherDevice(email: String = "reader@example.com"): String = runBlocking {
        ApiClient().call(base, "/auth/login", "POST", JSONObject().put("email", email).put("password", PASSWORD)).getString("token")
    }

    fun stop() = service.stop()

    companion object { const val PASSWORD = "correct horse 42" }
}
