// Stand-in (not the app's code) for two parts of the EvtaLio account service: the Android release it publishes
// (GET /v1/app-release describes the APK that publishAndroid put on it, GET /android serves that APK) and the
// hosted-push device list (PUT/DELETE /v1/push/device keep each account's installations and FCM tokens, in
// Account.data under "push.devices"). Registered with installReleaseRoutes() in AccountService's init.
package com.evtalio.stubs

import java.security.MessageDigest
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject

class AndroidRelease(val version: String, val build: Int, val apk: ByteArray, val notes: List<String>)

private val published: MutableMap<AccountService, AndroidRelease> = Collections.synchronizedMap(WeakHashMap())

/** Publishes an Android build on this service; null withdraws it. */
fun AccountService.publishAndroid(release: AndroidRelease?) {
    if (release == null) published.remove(this) else published[this] = release
}

/** The push registrations of the account with this email: installation id to its registration. */
@Suppress("UNCHECKED_CAST")
fun AccountService.pushDevices(email: String): Map<String, JSONObject> =
    (accountByEmail(email)?.data?.get("push.devices") as? Map<String, JSONObject>).orEmpty().toMap()

fun AccountService.installReleaseRoutes() {
    openRoute("GET", "/app-release") { request ->
        val release = published[this] ?: return@openRoute json(body = JSONObject().put("android", JSONObject.NULL))
        val sha256 = MessageDigest.getInstance("SHA-256").digest(release.apk).joinToString("") { "%02x".format(it) }
        json(body = JSONObject().put("android", JSONObject()
            .put("version", release.version)
            .put("build", release.build)
            .put("bytes", release.apk.size)
            .put("sha256", sha256)
            // The install page sits on the service's own host, as the app requires.
            .put("installUrl", "https://${request.header("Host")}/android")
            .put("notes", JSONArray(release.notes))))
    }
    route("GET", "/android") { _ ->
        val release = published[this] ?: return@route error(404, "No Android build is published.")
        bytes(release.apk, "application/vnd.android.package-archive")
    }
    authed("PUT", "/push/device") { request, account ->
        val installation = request.json.optString("installationId")
        val token = request.json.optString("token")
        when {
            runCatching { UUID.fromString(installation).toString() == installation }.getOrDefault(false).not() ->
                error(400, "installationId must be a UUID.")
            token.isBlank() || token.length > 4096 -> error(400, "A messaging token is required.")
            request.json.optString("platform") != "android" -> error(400, "Only Android devices can register.")
            else -> {
                val enabled = request.json.optBoolean("enabled", true)
                devices(account)[installation] = JSONObject().put("token", token).put("enabled", enabled)
                    .put("appVersion", request.json.optString("appVersion"))
                json(body = JSONObject().put("registered", true).put("enabled", enabled).put("status", "ready"))
            }
        }
    }
    authed("DELETE", "/push/device") { request, account ->
        val removed = devices(account).remove(request.json.optString("installationId")) != null
        json(body = JSONObject().put("removed", removed))
    }
}

@Suppress("UNCHECKED_CAST")
private fun devices(account: AccountService.Account): MutableMap<String, JSONObject> =
    account.data.getOrPut("push.devices") { java.util.concurrent.ConcurrentHashMap<String, JSONObject>() } as MutableMap<String, JSONObject>
