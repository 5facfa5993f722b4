/*
 * Loads one chapter as a JSONObject by fetching its page and turning it into parsed chapter data.
 * URLs that SourceParser.safeUrl rejects stop here, and two kinds of URL are handed to their own
 * browser loaders. For the rest, the page HTML goes through SourceParser. A MangaHub request or a
 * public chapter endpoint found in the same HTML then triggers more JSON requests, and their
 * result replaces the first parse. The surviving result must be an unlocked chapter, an image-list
 * endpoint may re-parse it with fetched JSON, and an empty imageUrls array is rejected.
 */
package com.evtalio.reader.source

import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Runs on the IO dispatcher. Parse failures surface as SourceException with failure kind
 * "browser_required", so the caller can send the user back to Browse.
 */
internal suspend fun SourceEngine.loadChapterData(chapterUrl: String): JSONObject = withContext(Dispatchers.IO) {
    // A null from safeUrl throws before any network request is made.
    val safeUrl = SourceParser.safeUrl(chapterUrl, chapterUrl)
        ?: throw SourceException("Use a valid HTTPS chapter URL.")
    // Sources that need a rendered page are handled by their browser loaders.
    if (MangaFireMetadata.chapterEndpoint(safeUrl) != null) {
        // The MangaFire check runs first, so a URL that both loaders accept goes to
        // MangaFireBrowserLoader.
        return@withContext MangaFireBrowserLoader(applicationContext).loadChapter(safeUrl)
    }
    if (MangaHubBrowserLoader.supports(safeUrl)) {
        return@withContext MangaHubBrowserLoader(applicationContext).loadChapter(safeUrl)
    }
    // use closes the response on every exit, including the early throws below.
    request(safeUrl, safeUrl, "text/html,application/xhtml+xml").use { response ->
        response.requireSuccess(safeUrl)
        val contentType = response.body.contentType()?.toString().orEmpty().lowercase(Locale.ROOT)
        // A missing content type gives an empty string, which passes. For example, "text/html;
        // charset=utf-8" passes and "application/json" throws.
        if (contentType.isNotEmpty() && !contentType.contains("html")) {
            throw SourceException("The source did not return a manga page.")
        }
        // The body is capped at MAX_HTML_BYTES and decoded as UTF-8, whatever charset the server
        // declared.
        val sourceHtml = String(response.readBounded(SourceEngine.MAX_HTML_BYTES), Charsets.UTF_8)
        // With OkHttp this is the URL after redirects. It is the base for parsing and the
        // chapterUrl reported in errors.
        val finalUrl = response.request.url.toString()
        // This is a var because the MangaHub or public-endpoint branch may replace it with a
        // richer parse.
        var parsedSource = try {
            SourceParser.parse(sourceHtml, finalUrl)
        } catch (error: IllegalArgumentException) {
            throw SourceException(
                "The source's chapter data changed or is incomplete. Open this chapter in Browse and Detect again.",
                error,
                chapterUrl = finalUrl,
                failureKind = "browser_required"
            )
        } catch (error: JSONException) {
            throw SourceException(
                "The source's chapter data changed or is incomplete. Open this chapter in Browse and Detect again.",
                error,
                chapterUrl = finalUrl,
                failureKind = "browser_required"
            )
        }
        // Both lookups read the same HTML. When both match, the MangaHub branch wins and the
        // public endpoint is ignored.
        val publicEndpoint = SourcePublicMetadata.chapterEndpoint(sourceHtml, finalUrl)
        val mangaHubRequest = try {
            MangaHubMetadata.chapterRequest(sourceHtml, finalUrl)
        } catch (error: IllegalArgumentException) {
            throw SourceException(
                "The source's chapter data changed or is incomplete. Open this chapter in Browse and Detect again.",
                error,
                chapterUrl = finalUrl,
                failureKind = "browser_required"
            )
        } catch (error: JSONException) {
            throw SourceException(
                "The source's chapter data changed or is incomplete. Open this chapter in Browse and Detect again.",
                error,
                chapterUrl = finalUrl,
                failureKind = "browser_required"
            )
        }
        if (mangaHubRequest != null) {
            // This JSON request goes out before any ID is read, because the chapter list request
            // needs the mangaId held in this response.
            val chapter = loadMangaHubJson(mangaHubRequest)
            val mangaId = try { MangaHubMetadata.mangaId(chapter) } catch (error: IllegalArgumentException) {
                throw SourceException("The source's chapter data changed or is incomplete. Open this chapter in Browse and Detect again.", error, chapterUrl = finalUrl, failureKind = "browser_required")
            } catch (error: JSONException) {
                throw SourceException("The source's chapter data changed or is incomplete. Open this chapter in Browse and Detect again.", error, chapterUrl = finalUrl, failureKind = "browser_required")
            }
            val listRequest = try {
                MangaHubMetadata.chapterListRequest(sourceHtml, finalUrl, mangaId)
            } catch (error: IllegalArgumentException) {
                throw SourceException(
                    "The source's chapter data changed or is incomplete. Open this chapter in Browse and Detect again.",
                    error,
                    chapterUrl = finalUrl,
                    failureKind = "browser_required"
                )
            } catch (error: JSONException) {
                throw SourceException(
                    "The source's chapter data changed or is incomplete. Open this chapter in Browse and Detect again.",
                    error,
                    chapterUrl = finalUrl,
                    failureKind = "browser_required"
                )
            }
            // When no list request can be built, chapterList stays null and parseChapter gets null
            // for it.
            val chapterList = listRequest?.let { loadMangaHubJson(it) }
            parsedSource = try { MangaHubMetadata.parseChapter(sourceHtml, finalUrl, chapter, chapterList) } catch (error: IllegalArgumentException) {
                throw SourceException("The source's chapter data changed or is incomplete. Open this chapter in Browse and Detect again.", error, chapterUrl = finalUrl, failureKind = "browser_required")
            } catch (error: JSONException) {
                throw SourceException("The source's chapter data changed or is incomplete. Open this chapter in Browse and Detect again.", error, chapterUrl = finalUrl, failureKind = "browser_required")
            }
        } else if (publicEndpoint != null) {
            val chapter = loadPublicJson(publicEndpoint, finalUrl)
            // titleUrl comes from the first SourceParser result. optString gives an empty string
            // when the key is absent.
            val seriesUrl = parsedSource.optString("titleUrl")
            val scanlationId = SourcePublicMetadata.chapterScanlationId(chapter)
            val series = loadTitle(seriesUrl, scanlationId)
            parsedSource = try { SourcePublicMetadata.parseChapter(sourceHtml, finalUrl, chapter, series) } catch (error: IllegalArgumentException) { throw SourceException("The source's chapter data changed or is incomplete. Open this chapter in Browse and Detect again.", error, chapterUrl = finalUrl, failureKind = "browser_required") } catch (error: JSONException) { throw SourceException("The source's chapter data changed or is incomplete. Open this chapter in Browse and Detect again.", error, chapterUrl = finalUrl, failureKind = "browser_required") }
        }
        val source = parsedSource
        // The check runs on whichever result survived the branches above, so a MangaHub or public
        // parse must also report kind "chapter".
        if (source.optString("kind") != "chapter") {
            throw SourceException(
                "Open a chapter in Browse, wait for it to load, then tap Detect.",
                failureKind = "browser_required"
            )
        }
        // This throw sets no failureKind, unlike the other parse failures.
        if (source.optBoolean("locked")) throw SourceException("This chapter is locked by the source. Open an accessible chapter.")
        // The endpoint is taken from the original HTML, not from the replaced parse result.
        val imageEndpoint = SourceParser.imageListEndpoint(sourceHtml, response.request.url.toString())
        // When an endpoint exists, its parse replaces source entirely. The kind and locked checks
        // above are not repeated on it.
        val resolvedSource = imageEndpoint?.let { endpoint ->
            request(
                endpoint,
                response.request.url.toString(),
                "application/json"
            ).use { imageResponse ->
                imageResponse.requireSuccess(response.request.url.toString())
                // The image-list body is capped at 2 * 1024 * 1024 = 2,097,152 bytes.
                SourceParser.parseWithImageList(
                    sourceHtml,
                    response.request.url.toString(),
                    String(imageResponse.readBounded(2 * 1024 * 1024), Charsets.UTF_8)
                )
            }
        } ?: source
        // Only an array that is present and empty throws. A missing imageUrls gives null, and null
        // == 0 is false, so the result is returned.
        if (resolvedSource.optJSONArray("imageUrls")?.length() == 0) {
            throw SourceException(
                resolvedSource.optString("error", "No chapter pages were detected."),
                failureKind = "browser_required"
            )
        }
        // The result is either the image-list parse or the checked source.
        return@withContext resolvedSource
    }
}
