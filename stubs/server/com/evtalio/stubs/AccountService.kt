// Stand-in (not the app's code) for the EvtaLio account service, the app's own backend, which can't be had here.
// HTTPS on loopback through StubServer, under /v1 (the app's apiBase is https://localhost:<port>/v1). Keeps accounts
// with PBKDF2-hashed passwords, bearer tokens (one per signed-in device), recovery codes and a per-account key/value
// store in memory. Other areas add their paths in their own file (fun AccountService.installXxxRoutes()) registered
// with one line in init below.
package com.evtalio.stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

class AccountService : StubServer() {
    class Account(val id: String, var email: String, var name: String) {
        internal var salt = ByteArray(0)
        internal var passwordHash = ByteArray(0)
        internal var recoveryHash: String? = null
        internal var verificationCode: String? = null
        var emailVerified = false
        internal var failures = mutableListOf<Long>()
        /** Per-account key/value store other areas keep their rows in. */
        val data: MutableMap<String, Any> = ConcurrentHashMap()
    }

    /** One signed-in device: the bearer token it holds and what the security screen lists. */
    class Device(val id: String, val token: String, val account: Account, val name: String, val description: String) {
        var lastActive: OffsetDateTime = now()
        /** While set, the service answers this device 503, as when the phone can't reach it. */
        var unreachable = false
    }

    private val accounts = ConcurrentHashMap<String, Account>()
    private val devices = ConcurrentHashMap<String, Device>()
    /** Mail the service would have sent: (address, text). */
    val outbox: MutableList<Pair<String, String>> = java.util.Collections.synchronizedList(mutableListOf())
    /** Failed password checks allowed per account within a quarter hour before 429. */
    var attemptLimit = 5

    init {
        installAuthRoutes()
        installAccountRoutes()
        // Other areas' route files, one line each:
        installLibraryRoutes()
        installReleaseRoutes()
        installAnimeRoutes()
        installConnectorRoutes()
    }

    val base: String get() = "https://localhost:$port/v1"

    fun accountByEmail(email: String): Account? = accounts.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    fun device(token: String): Device? = devices[token]

    fun deviceOf(request: StubRequest): Device? = request.bearer?.let(::device)?.also { it.lastActive = now() }

    /** A route under /v1 that needs a live bearer token; anything else gets 401. */
    fun authed(method: String, path: String, handler: (StubRequest, Account) -> StubResponse) =
        route(method, "/v1$path") { request ->
            val device = deviceOf(request) ?: return@route json(401, JSONObject().put("error", "Sign in again.").put("message", "Sign in again.").put("code", "unauthorized"))
            if (device.unreachable) return@route error(503, "The account service is out of reach.")
            synchronized(device.account) { handler(request, device.account) }
        }

    fun openRoute(method: String, path: String, handler: (StubRequest) -> StubResponse) = route(method, "/v1$path", handler)

    private fun installAuthRoutes() {
        openRoute("POST", "/auth/register") { request ->
            val email = request.json.optString("email").trim()
            val password = request.json.optString("password")
            val name = request.json.optString("name").trim()
            when {
                !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) || email.length > 254 ->
                    error(400, "Enter a valid email address.")
                password.length !in 10..256 -> error(400, "Use a password of at least 10 characters.")
                name.isEmpty() || name.length > 100 -> error(400, "Enter a display name.")
                else -> synchronized(accounts) {
                    if (accountByEmail(email) != null) return@synchronized error(409, "An account with that email already exists.")
                    val account = Account(java.util.UUID.randomUUID().toString(), email, name)
                    setPassword(account, password)
                    accounts[account.id] = account
                    signedIn(account, request)
                }
            }
        }
        openRoute("POST", "/auth/login") { request ->
            val account = accountByEmail(request.json.optString("email"))
                ?: return@openRoute json(401, JSONObject().put("error", "Email or password is incorrect.").put("code", "invalid_credentials"))
            synchronized(account) {
                checkPassword(account, request.json.optString("password"), "invalid_credentials")?.let { return@openRoute it }
                signedIn(account, request)
            }
        }
        authed("POST", "/auth/logout") { request, _ ->
            devices.remove(request.bearer)
            json(body = JSONObject().put("ok", true))
        }
        authed("POST", "/auth/recovery-code") { _, account ->
            val code = (1..4).joinToString("-") { randomHex(3).uppercase() }
            account.recoveryHash = sha256(code)
            json(body = JSONObject().put("recoveryCode", code))
        }
        openRoute("POST", "/auth/recover") { request ->
            val account = accountByEmail(request.json.optString("email"))
            val code = request.json.optString("recoveryCode").trim().uppercase()
            val password = request.json.optString("newPassword")
            if (account == null) return@openRoute error(400, "That recovery code is not valid.")
            synchronized(account) {
                when {
                    limited(account) -> error(429, "Too many attempts. Try again later.")
                    account.recoveryHash == null || account.recoveryHash != sha256(code) -> {
                        account.failures += System.currentTimeMillis()
                        error(400, "That recovery code is not valid.")
                    }
                    password.length !in 10..256 -> error(400, "Use a password of at least 10 characters.")
                    else -> {
                        // The code works once; the new password ends every sign-in.
                        account.recoveryHash = null
                        setPassword(account, password)
                        devices.values.removeIf { it.account === account }
                        json(body = JSONObject().put("ok", true).put("message", "Password reset."))
                    }
                }
            }
        }
        openRoute("POST", "/auth/password/email") { request ->
            accountByEmail(request.json.optString("email"))?.let { outbox += it.email to "Reset your EvtaLio password" }
            json(body = JSONObject().put("message", "If that email belongs to an account, a reset link is on its way."))
        }
    }

    private fun installAccountRoutes() {
        authed("GET", "/account/security") { request, account ->
            json(body = JSONObject()
                .put("email", account.email)
                .put("emailVerified", account.emailVerified)
                .put("mailAvailable", true)
                .put("devices", JSONArray(devices.values.filter { it.account === account }.map { device ->
                    JSONObject().put("id", device.id).put("name", device.name).put("description", device.description)
                        .put("lastActive", device.lastActive.toString()).put("current", device.token == request.bearer)
                })))
        }
        authed("POST", "/account/email-verification") { _, account ->
            if (account.emailVerified) return@authed json(body = JSONObject().put("message", "Your email address is already verified."))
            val code = randomHex(16)
            account.verificationCode = code
            outbox += account.email to "Verify your EvtaLio email address: $base/account/verify/$code"
            json(body = JSONObject().put("message", "Verification email sent to ${account.email}."))
        }
        // The link in the verification mail, opened in a browser.
        openRoute("GET", "/account/verify/{code}") { request ->
            val account = accounts.values.firstOrNull { it.verificationCode == request.params["code"] }
                ?: return@openRoute text("This link is not valid.", status = 404)
            account.emailVerified = true
            account.verificationCode = null
            text("Email verified. Return to EvtaLio and tap Refresh.")
        }
        authed("POST", "/account/sign-out-others") { request, account ->
            checkPassword(account, request.json.optString("password"))?.let { return@authed it }
            val others = devices.values.filter { it.account === account && it.token != request.bearer }
            others.forEach { devices.remove(it.token) }
            json(body = JSONObject().put("message", "Signed out ${others.size} other device(s)."))
        }
        authed("DELETE", "/account") { request, account ->
            checkPassword(account, request.json.optString("password"))?.let { return@authed it }
            if (request.json.optString("confirmation") != "DELETE") return@authed error(400, "Type DELETE to confirm.")
            accounts.remove(account.id)
            devices.values.removeIf { it.account === account }
            account.data.clear()
            json(body = JSONObject().put("deleted", true).put("archiveCleanupPending", false))
        }
        // Website shortcuts ("personal sources"): rows {id: custom-<32 hex>, url: https://<host>/}.
        authed("GET", "/sources/personal") { _, account -> personalSources(account) }
        authed("POST", "/sources/personal") { request, account ->
            val address = request.json.optString("address").trim()
            val host = runCatching { java.net.URI(if ("://" in address) address else "https://$address").host?.lowercase() }.getOrNull()
            if (host == null || '.' !in host) return@authed error(400, "Enter a website address such as example.com.")
            val rows = sourceRows(account)
            val url = "https://$host/"
            if (rows.none { it.getString("url") == url }) {
                if (rows.size >= 50) return@authed error(400, "You can save up to 50 website shortcuts.")
                rows += JSONObject().put("id", "custom-" + sha256(url).take(32)).put("url", url)
            }
            personalSources(account)
        }
        authed("DELETE", "/sources/personal/{id}") { request, account ->
            if (!sourceRows(account).removeIf { it.getString("id") == request.params["id"] }) return@authed error(404, "That shortcut was not found.")
            personalSources(account)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun sourceRows(account: Account) = account.data.getOrPut("sources.personal") { mutableListOf<JSONObject>() } as MutableList<JSONObject>

    private fun personalSources(account: Account) = json(body = JSONObject().put("sources", JSONArray(sourceRows(account))))

    /** Null when the password matches; else the 401/429 reply (code "invalid_password", or [code]: sign-in's "invalid_credentials"). */
    private fun checkPassword(account: Account, password: String, code: String = "invalid_password"): StubResponse? {
        if (limited(account)) return error(429, "Too many attempts. Try again later.")
        if (MessageDigest.isEqual(hash(password, account.salt), account.passwordHash)) {
            account.failures.clear()
            return null
        }
        account.failures += System.currentTimeMillis()
        return json(401, JSONObject().put("error", "Email or password is incorrect.").put("code", code))
    }

    private fun limited(account: Account): Boolean {
        account.failures.removeIf { it < System.currentTimeMillis() - 15 * 60_000 }
        return account.failures.size >= attemptLimit
    }

    private fun signedIn(account: Account, request: StubRequest): StubResponse {
        val label = request.header("X-EvtaLio-Device").orEmpty().ifBlank { "Unknown device" }
        val device = Device("d-" + randomHex(8), randomHex(32), account, label.take(80), "Signed in ${now().toLocalDate()}")
        devices[device.token] = device
        val user = JSONObject().put("id", account.id).put("email", account.email).put("name", account.name)
        return json(body = JSONObject().put("user", user).put("token", device.token))
    }

    private fun setPassword(account: Account, password: String) {
        account.salt = ByteArray(16).also(random::nextBytes)
        account.passwordHash = hash(password, account.salt)
    }

    private companion object {
        val random = SecureRandom()
        fun now(): OffsetDateTime = OffsetDateTime.now(ZoneOffset.UTC).withNano(0)
        fun randomHex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
        fun hash(password: String, salt: ByteArray): ByteArray =
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded
    }
}
