// Stand-in (not the app's code): the library-sync and support-report paths of the EvtaLio account service.
// Each account keeps its library as rows with revisions drawn from one counter per account; a removal stays as a
// tombstone row. GET /v1/library?after=&limit= lists the rows above a revision; POST /v1/library takes each sent row
// whose baseRevision is still the stored one and answers the others with the stored copy ("conflict").
// Support reports are kept per account by clientId (POST /v1/support/reports) and listed back (GET). Website
// shortcuts ("personal sources") are kept per account as https://<host>/ with an id custom-<32 hex> (/v1/sources/personal).
package com.evtalio.stubs

import org.json.JSONArray
import org.json.JSONObject

class LibraryRow(val id: String, val revision: Long, val deleted: Boolean, val payload: JSONObject?) {
    fun toJson(): JSONObject = JSONObject().put("id", id).put("revision", revision).put("deleted", deleted)
        .apply { if (payload != null) put("payload", payload) }
}

class AccountLibrary {
    var revision = 0L
    val rows = LinkedHashMap<String, LibraryRow>()
    /** Support reports by clientId, as received, with the service's receivedAt. */
    val reports = LinkedHashMap<String, JSONObject>()
    /** Website shortcuts: id to https://<host>/. */
    val shortcuts = LinkedHashMap<String, String>()
}

val AccountService.Account.library: AccountLibrary get() = data.getOrPut("library") { AccountLibrary() } as AccountLibrary

private val reportId = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

fun AccountService.installLibraryRoutes() {
    authed("GET", "/library") { request, account ->
        val after = request.query["after"]?.toLongOrNull() ?: 0L
        val limit = (request.query["limit"]?.toIntOrNull() ?: 200).coerceIn(1, 500)
        val rows = account.library.rows.values.filter { it.revision > after }.sortedBy { it.revision }
        json(body = JSONObject().put("rows", JSONArray(rows.take(limit).map { it.toJson() })).put("more", rows.size > limit))
    }
    authed("POST", "/library") { request, account ->
        val library = account.library
        val rows = request.json.optJSONArray("rows") ?: return@authed error(400, "Send the library rows.")
        val sent = (0 until rows.length()).map { rows.optJSONObject(it) ?: JSONObject() }
        if (sent.any { it.optString("id").isBlank() || (!it.optBoolean("deleted") && it.optJSONObject("payload") == null) })
            return@authed error(400, "Each row needs an id and, unless removed, a payload.")
        val answer = sent.map { row ->
            val id = row.getString("id")
            val current = library.rows[id]
            if (current != null && current.revision != row.optLong("baseRevision")) current.toJson().put("status", "conflict")
            else {
                val deleted = row.optBoolean("deleted")
                val stored = LibraryRow(id, ++library.revision, deleted, if (deleted) null else row.getJSONObject("payload"))
                library.rows[id] = stored
                JSONObject().put("id", id).put("status", "applied").put("revision", stored.revision)
            }
        }
        json(body = JSONObject().put("rows", JSONArray(answer)))
    }
    authed("POST", "/support/reports") { request, account ->
        val report = request.json
        val clientId = report.optString("clientId")
        val message = report.optString("message").trim()
        when {
            !reportId.matches(clientId) -> error(422, "The report ID is invalid.")
            report.optString("category") !in setOf("suggestion", "help", "manga_load") -> error(422, "Choose a report category.")
            message.length !in 5..4000 -> error(422, "Please describe this in 5–4000 characters.")
            else -> {
                // A repeated clientId is the same report sent again: it keeps its first receipt.
                val stored = account.library.reports.getOrPut(clientId) {
                    JSONObject(report.toString()).put("receivedAt", System.currentTimeMillis())
                }
                json(body = JSONObject().put("clientId", clientId).put("state", "received").put("receivedAt", stored.getLong("receivedAt")))
            }
        }
    }
    authed("GET", "/support/reports") { _, account ->
        json(body = JSONObject().put("reports", JSONArray(account.library.reports.values.toList())))
    }
    fun shortcuts(account: AccountService.Account) = json(body = JSONObject().put("sources", JSONArray(
        account.library.shortcuts.map { (id, url) -> JSONObject().put("id", id).put("url", url) })))
    authed("GET", "/sources/personal") { _, account -> shortcuts(account) }
    authed("POST", "/sources/personal") { request, account ->
        val address = request.json.optString("address").trim().lowercase()
        val host = runCatching { java.net.URI(if ("://" in address) address else "https://$address").host }.getOrNull()
        if (host == null || !address.matches(Regex("(https://)?[a-z0-9.-]+\\.[a-z]{2,}/?")))
            return@authed error(400, "Enter a website domain such as example.com.")
        val id = "custom-" + java.security.MessageDigest.getInstance("SHA-256").digest(host.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(32)
        account.library.shortcuts[id] = "https://$host/"
        shortcuts(account)
    }
    authed("DELETE", "/sources/personal/{id}") { request, account ->
        account.library.shortcuts.remove(request.params["id"])
        shortcuts(account)
    }
}
