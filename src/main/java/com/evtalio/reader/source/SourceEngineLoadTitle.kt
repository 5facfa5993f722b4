/*
 * Fetches a title page and turns it into a title JSON object with its chapter list, picking one of
 * four extraction paths based on what the page contains. The title HTML is read once and reused by
 * every path. A MangaHub-style request specification takes priority. Without one, the code tries a
 * public metadata endpoint, then paginated WordPress chapter-list pages, then the generic parser.
 * Parsing failures on the MangaHub path become a SourceException tagged "browser_required" that
 * carries a diagnostic form of the final URL.
 */
package com.evtalio.reader.source

import kotlin.io.use
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

internal suspend fun SourceEngine.loadTitleBody(titleUrl: String, preferredScanlationId: String?): JSONObject {
    // The title URL is passed as both target and base, so a URL that SourceParser.safeUrl rejects
    // stops the load before any request is made.
    val safeUrl = SourceParser.safeUrl(titleUrl, titleUrl)
        ?: throw SourceException("Use a valid HTTPS title URL.")
    // use closes the title response once the whole result is built, including any nested page or
    // JSON requests.
    return request(safeUrl, safeUrl, accept = "text/html,application/xhtml+xml").use { response ->
        response.requireSuccess()
        val html = response.readBounded(SourceEngine.MAX_HTML_BYTES).toString(Charsets.UTF_8)
        // This URL, taken from the response rather than the input, is the base for every later
        // parse, endpoint lookup and error report.
        val finalUrl = response.request.url.toString()
        val specification = try {
            // A null result means the page offers no MangaHub request, which sends the load to the
            // fallback chain below.
            MangaHubMetadata.titleRequest(html, finalUrl)
        } catch (error: IllegalArgumentException) {
            throw SourceException(
                "The source's chapter data changed or is incomplete. Open this chapter in Browse and Detect again.",
                cause = error,
                requestUrl = SourceException.diagnosticUrl(finalUrl),
                failureKind = "browser_required",
            )
        } catch (error: JSONException) {
            throw SourceException(
                "The source's chapter data changed or is incomplete. Open this chapter in Browse and Detect again.",
                cause = error,
                requestUrl = SourceException.diagnosticUrl(finalUrl),
                failureKind = "browser_required",
            )
        }
        if (specification == null) {
            val publicEndpoint = SourcePublicMetadata.titleEndpoint(html, finalUrl)
            val wordPressEndpoint = WordPressTitleMetadata.endpoint(html, finalUrl)
            // Only the first matching branch runs: a public endpoint wins over a WordPress
            // endpoint, and the generic parser runs only when neither is found.
            val parsed = when {
                publicEndpoint != null -> SourcePublicMetadata.parseTitle(
                    html,
                    finalUrl,
                    loadPublicJson(publicEndpoint, finalUrl),
                    preferredScanlationId,
                )
                wordPressEndpoint != null -> {
                    // Fetch the advertised chapter-list pages, capped in page count and total size.
                    val pages = mutableListOf<String>()
                    // The page budget starts from the title page's decoded length, so the title
                    // page and every list page share the single MAX_HTML_BYTES limit.
                    var receivedBytes = html.length.toLong()
                    var pageCount = 1
                    var page = 1
                    // pageCount starts at 1 and can grow as pages are read. For example, if page 1
                    // advertises 3 pages, pages 2 and 3 are then fetched. The page < 251 bound
                    // stops the loop after page 250 whatever is advertised.
                    while (page <= pageCount && page < 251) {
                        val pageUrl = WordPressTitleMetadata.endpoint(html, finalUrl, page)
                            ?: throw SourceException("The source chapter-list page is unsupported.", failureKind = "browser_required")
                        val pageHtml = request(pageUrl, finalUrl, accept = "text/html", post = true).use { response ->
                            response.requireSuccess(finalUrl)
                            response.readBounded(SourceEngine.MAX_HTML_BYTES).toString(Charsets.UTF_8)
                        }
                        receivedBytes += pageHtml.length
                        if (receivedBytes > SourceEngine.MAX_HTML_BYTES) {
                            throw SourceException("The source chapter list exceeds the size limit.")
                        }
                        pages += pageHtml
                        // maxOf keeps the highest count seen, so a later page that advertises
                        // fewer pages cannot cut the loop short.
                        pageCount = maxOf(pageCount, WordPressTitleMetadata.advertisedPages(pageHtml).size)
                        page += 1
                    }
                    WordPressTitleMetadata.parseTitle(html, finalUrl, pages)
                }
                else -> SourceParser.parse(html, finalUrl)
            }
            // A missing "chapters" array gives null, which does not equal 0, so only a present but
            // empty array or a kind other than "title" is rejected here.
            if (parsed.optString("kind") != "title" || parsed.optJSONArray("chapters")?.length() == 0) {
                throw SourceException("The title's chapter list is not available yet. Open the title in Browse and tap Detect.")
            }
            parsed
        } else {
            // The catalog is loaded first because the chapter-list request needs the manga id
            // taken from it.
            val catalog = loadMangaHubJson(specification)
            val chapterRequest = try {
                MangaHubMetadata.chapterListRequest(
                    html = html,
                    pageUrl = finalUrl,
                    mangaId = MangaHubMetadata.titleMangaId(catalog, finalUrl),
                ) ?: throw IllegalArgumentException("The source title catalog is unavailable.")
            } catch (error: IllegalArgumentException) {
                throw SourceException(
                    "The source's chapter data changed or is incomplete. Open this chapter in Browse and Detect again.",
                    cause = error,
                    requestUrl = SourceException.diagnosticUrl(finalUrl),
                    failureKind = "browser_required",
                )
            } catch (error: JSONException) {
                throw SourceException(
                    "The source's chapter data changed or is incomplete. Open this chapter in Browse and Detect again.",
                    cause = error,
                    requestUrl = SourceException.diagnosticUrl(finalUrl),
                    failureKind = "browser_required",
                )
            }
            val chapters = loadMangaHubJson(chapterRequest)
            try {
                // The parsed title becomes the value of the else branch and so the function's
                // result.
                MangaHubMetadata.parseTitle(
                    html = html,
                    pageUrl = finalUrl,
                    catalog = catalog,
                    chapters = chapters,
                )
            } catch (error: IllegalArgumentException) {
                throw SourceException(
                    "The source's chapter data changed or is incomplete. Open this chapter in Browse and Detect again.",
                    cause = error,
                    requestUrl = SourceException.diagnosticUrl(finalUrl),
                    failureKind = "browser_required",
                )
            } catch (error: JSONException) {
                throw SourceException(
                    "The source's chapter data changed or is incomplete. Open this chapter in Browse and Detect again.",
                    cause = error,
                    requestUrl = SourceException.diagnosticUrl(finalUrl),
                    failureKind = "browser_required",
                )
            }
        }
    }
}
