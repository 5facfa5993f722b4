// Stand-in (not the app's code): the hosted connector-status path of the EvtaLio account service (GET /v1/connector-status).
// It checks the sources of the account's synced library the way a hosted reader would: for each source, the newest
// chapter the library names is fetched over HTTPS (reading) and the first page image that chapter page links
// (images). Working, Needs access (401/403) or Issue follow from what those fetches answered; lastSuccessAt is kept
// per account. The service's own source list covers the hosts the replacement website serves.
package com.evtalio.stubs

import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

private val monitored = mapOf("asurascans.com" to "asura", "atsu.moe" to "atsu", "gdscans.com" to "gdscans", "mangahub.io" to "mangahub", "mangafire.to" to "mangafire")
private val pageImage = Regex("https://[^\"'\\s<>]+\\.(?:png|jpe?g|webp)")

/** The answer of one hosted fetch: HTTP status (0 when unreachable) and body. */
private class Fetch(val status: Int, val type: String, val body: String)

private fun fetch(url: String): Fetch = try {
    val connection = URI(url).toURL().openConnection() as HttpURLConnection
    connection.connectTimeout = 5_000
    connection.readTimeout = 5_000
    val status = connection.responseCode
    val body = (if (status < 400) connection.inputStream else connection.errorStream)?.use { String(it.readBytes(), Charsets.ISO_8859_1) }.orEmpty()
    Fetch(status, connection.contentType.orEmpty(), body)
} catch (e: java.io.IOException) {
    Fetch(0, "", "")
}

private fun observation(status: String, message: String, at: Long) = JSONObject().put("status", status).put("message", message).put("checkedAt", at)

private fun failed(fetch: Fetch) = if (fetch.status == 401 || fetch.status == 403) "access_required" else "issue"

fun AccountService.installConnectorRoutes() {
    authed("GET", "/connector-status") { _, account ->
        val now = System.currentTimeMillis()
        @Suppress("UNCHECKED_CAST")
        val lastSuccess = account.data.getOrPut("connector.lastSuccess") { HashMap<String, Long>() } as HashMap<String, Long>
        // Newest chapter per monitored source, from the library rows the phone synced.
        val samples = LinkedHashMap<String, String>()
        account.library.rows.values.filter { !it.deleted && it.payload != null }.sortedByDescending { it.revision }.forEach { row ->
            val payload = row.payload!!
            if (payload.optString("status").equals("Archived", true)) return@forEach
            val host = runCatching { URI(payload.getJSONObject("manga").getString("url")).host }.getOrNull() ?: return@forEach
            val id = monitored[host.removePrefix("www.")] ?: return@forEach
            val chapter = payload.optJSONObject("latestChapter")?.optString("url").orEmpty().ifBlank { payload.optString("resumeChapterUrl") }
            if (chapter.startsWith("https://")) samples.putIfAbsent(id, chapter)
        }
        val sources = samples.map { (id, chapterUrl) ->
            val page = fetch(chapterUrl)
            val reading = if (page.status in 200..299) observation("working", "The sample chapter opened.", now)
                else observation(failed(page), "The sample chapter answered HTTP ${page.status}.", now)
            val imageUrl = pageImage.find(page.body)?.value
            val images = when {
                page.status !in 200..299 -> observation("not_checked", "Images were not checked because the chapter did not open.", now)
                imageUrl == null -> observation("issue", "The sample chapter links no page image.", now)
                else -> fetch(imageUrl).let { image ->
                    if (image.status in 200..299 && image.type.startsWith("image/")) observation("working", "The first page image loaded.", now)
                    else observation(if (image.status in 200..299) "issue" else failed(image), "The first page image answered HTTP ${image.status} (${image.type.ifBlank { "no type" }}).", now)
                }
            }
            val status = when {
                reading.getString("status") == "working" && images.getString("status") == "working" -> "working"
                reading.getString("status") != "working" -> reading.getString("status")
                else -> images.getString("status")
            }
            if (status == "working") lastSuccess[id] = now
            JSONObject().put("id", id).put("mode", "native").put("status", status)
                .put("message", if (status == "working") "The hosted reader opened a sample chapter and its first image." else "The hosted reader could not complete the sample check.")
                .put("checkedAt", now).put("lastSuccessAt", lastSuccess[id] ?: JSONObject.NULL).put("nextCheckAt", now + 6 * 3_600_000L)
                .put("reading", reading).put("images", images).put("sampleChapterUrl", chapterUrl).put("androidCheckMode", "native")
        }
        json(body = JSONObject().put("schemaVersion", 1).put("scope", "hosted_reader").put("libraryOnly", true)
            .put("ownerId", account.id).put("generatedAt", now).put("checkIntervalHours", 6).put("sources", JSONArray(sources)))
    }
}
