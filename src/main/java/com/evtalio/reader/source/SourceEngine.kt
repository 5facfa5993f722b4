/*
 * Fetches chapter, title, catalog and image data from source websites and runs the blocking work
 * on the IO dispatcher. request performs each HTTP exchange. On every hop it re-checks the source
 * policy, sends browser-like headers and a cookie read on the main dispatcher, and follows at most
 * five redirects itself. It also copies Set-Cookie headers back into the cookie store. Callers
 * then close the returned Response, usually through readBounded for a size cap and requireSuccess
 * to turn non-2xx codes into SourceException. JSON POST bodies and the access header are allowed
 * only for the MangaHub metadata endpoint.
 */
package com.evtalio.reader.source

import android.content.Context
import com.evtalio.reader.ChapterImageDecoder
import com.evtalio.reader.SourceCatalog
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class SourceEngine(context: Context) {
    /**
     * Keeps the application context rather than the caller's context, so the engine does not hold
     * on to a shorter-lived context.
     */
    internal val applicationContext = context.applicationContext

    suspend fun loadChapter(chapterUrl: String): JSONObject = withContext(Dispatchers.IO) {
        loadChapterData(chapterUrl)
    }

    /**
     * The first matching loader wins: MangaFire, then MangaHub, and anything else falls back to
     * the generic title loader with no preferred scanlation.
     */
    suspend fun loadReleaseCatalog(titleUrl: String): JSONObject = when {
        MangaFireTitleBrowserLoader.supports(titleUrl) -> MangaFireTitleBrowserLoader(applicationContext).load(titleUrl)
        MangaHubReleaseCatalog.supports(titleUrl) -> MangaHubReleaseCatalog.load(applicationContext, titleUrl)
        else -> loadTitle(titleUrl)
    }
    suspend fun loadTitle(titleUrl: String): JSONObject = loadTitle(titleUrl, null)

    internal suspend fun loadTitle(titleUrl: String, preferredScanlationId: String?): JSONObject = withContext(Dispatchers.IO) {
        loadTitleBody(titleUrl, preferredScanlationId)
    }

    /**
     * Caps the body at 2 MiB and closes the response through use. The referer is passed as the
     * chapter URL, so HTTP errors carry it as context.
     */
    internal suspend fun loadPublicJson(url: String, referer: String): String = request(url, referer, "application/json").use { it.requireSuccess(referer); String(it.readBounded(2 * 1024 * 1024), Charsets.UTF_8) }
    internal suspend fun loadMangaHubJson(spec: MangaHubMetadata.RequestSpec): String {
        // The cookie is read on the main dispatcher and then reduced to the issued access value
        // that request sends as x-mhub-access.
        val cookie = withContext(Dispatchers.Main.immediate) { mangaHubCookie(spec) }
        val access = MangaHubMetadata.issuedAccessCookie(cookie)
        return request(spec.endpoint, spec.referer, "application/json", post = true, jsonBody = spec.body, mangaHubAccess = access).use { it.requireSuccess(spec.referer); String(it.readBounded(2 * 1024 * 1024), Charsets.UTF_8) }
    }
    /**
     * Maps only IllegalArgumentException and JSONException to a browser_required SourceException
     * tied to the chapter; any other exception propagates unchanged.
     */
    private fun <T> parsePublicMetadata(chapterUrl: String, parse: () -> T): T = try {
        parse()
    } catch (error: IllegalArgumentException) {
        throw SourceException("The source's chapter data changed or is incomplete. Open this chapter in Browse and Detect again.", error, failureKind = "browser_required", chapterUrl = chapterUrl)
    } catch (error: JSONException) {
        throw SourceException("The source's chapter data changed or is incomplete. Open this chapter in Browse and Detect again.", error, failureKind = "browser_required", chapterUrl = chapterUrl)
    }
    fun detectDocument(html: String, pageUrl: String): JSONObject = SourceParser.parse(html, pageUrl)

    /**
     * Public image fetches validate the decoded pixels, while fetchReaderImage skips that check.
     */
    suspend fun fetchImage(url: String, referer: String): ByteArray = fetchImageBytes(url, referer, validatePixels = true)
    internal suspend fun fetchReaderImage(url: String, referer: String): ByteArray = fetchImageBytes(url, referer, validatePixels = false)

    private suspend fun fetchImageBytes(url: String, referer: String, validatePixels: Boolean): ByteArray = withContext(Dispatchers.IO) {
        fetchImageBytesBlock(url, referer, validatePixels)
    }

    internal suspend fun <T> fetchCoverImage(url: String, referer: String, decode: (ByteArray) -> T?): Pair<ByteArray, T?> = withContext(Dispatchers.IO) {
        fetchCoverImageBlock(url, referer, decode)
    }
    /**
     * The caller owns the returned Response and must close it. Redirect responses are closed here,
     * and any 3xx answer to a MangaHub JSON request ends in a SourceException.
     */
    internal suspend fun request(initial: String, referer: String, accept: String, post: Boolean = false, isImage: Boolean = false, jsonBody: String? = null, mangaHubAccess: String? = null): Response {
        // JSON bodies and access credentials may only go to the MangaHub metadata endpoint.
        val mangaHubJson = jsonBody != null && post && MangaHubMetadata.maySendAccessHeader(initial) && SourceCatalog.forUrl(referer)?.id == "mangahub"
        require(jsonBody == null || mangaHubJson) { "Unsupported source metadata request." }
        require(mangaHubAccess == null || mangaHubJson) { "Unsupported source credential destination." }
        var url = initial
        var usePost = post
        // Six passes allow the initial request plus five redirects. A sixth consecutive 3xx falls
        // through to the "too many times" error.
        repeat(6) {
            coroutineContext.ensureActive()
            // The policy is checked again on each hop, so a redirect onto a host where native
            // access is not allowed is refused.
            if (!SourceCatalog.nativeAllowed(url) || !SourceCatalog.nativeAllowed(referer)) {
                throw SourceException("This source uses its website or official reader. Native extraction and downloads are disabled.", failureKind = "source_policy")
            }
            // Takes a snapshot of the mutable url for the main-dispatcher lambda.
            val cookieUrl = url
            val cookie = withContext(Dispatchers.Main.immediate) { requestCookie(cookieUrl) }
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", BROWSER_USER_AGENT)
                .header("Accept", accept)
                .header("Referer", referer)
            if (usePost) {
                // The empty form-encoded POST with X-Requested-With is used when no JSON body is
                // given.
                if (jsonBody != null) request.post(jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
                else request.header("X-Requested-With", "XMLHttpRequest").post(ByteArray(0).toRequestBody("application/x-www-form-urlencoded; charset=UTF-8".toMediaType()))
            }
            // MangaHub headers go only on the first hop. The check below asserts that a MangaHub
            // JSON request never reaches a later hop, which holds because its redirects throw
            // further down.
            val mangaHubHeadersAllowed = mangaHubJson && url == initial && MangaHubMetadata.maySendAccessHeader(url)
            check(!mangaHubJson || mangaHubHeadersAllowed)
            if (mangaHubHeadersAllowed) {
                // header() replaces values, so this overwrites the Referer set above with the
                // MangaHub root.
                request.header("Origin", "https://mangahub.io").header("Referer", "https://mangahub.io/")
                if (mangaHubAccess != null) request.header("x-mhub-access", mangaHubAccess)
            }
            if (!cookie.isNullOrBlank()) request.header("Cookie", cookie)
            // Uses the HTTP/1.1-only client when the transport policy requires it for this url,
            // referer and image flag.
            val httpClient = if (SourceImageTransportPolicy.requiresHttp1(url, referer, isImage)) wordpressMediaClient else client
            val response = try {
                httpClient.newCall(request.build()).await()
            } catch (error: SourceException) {
                // Adds the url, referer and image flag to network failures before rethrowing.
                throw error.withRequestContext(url, referer, isImage)
            }
            // Cookies are synced for redirect responses too, so a cookie set during a redirect
            // applies to the next hop. On failure the response is closed before rethrowing.
            try {
                synchronizeResponseCookies(response)
            } catch (error: Exception) {
                response.close()
                throw error
            }
            // Any non-redirect response, including 4xx and 5xx, is returned open. Status checks
            // are left to requireSuccess.
            if (response.code !in listOf(301, 302, 303, 307, 308)) return response
            if (mangaHubJson) {
                response.close()
                throw SourceException("The source's chapter API redirected. Open its normal reader before retrying.", failureKind = "browser_required", chapterUrl = referer)
            }
            val nextLocation = response.header("Location")
            // The Location value is resolved against the current url. A missing or rejected
            // location ends the loop with an error.
            val next = nextLocation?.let { SourceParser.safeUrl(it, url) }
            response.close()
            if (next == null) throw SourceException("The source redirected to an unsupported address.")
            url = next
            // 301, 302 and 303 switch to GET for the next hop, while 307 and 308 keep the original
            // method.
            if (response.code == 303 || response.code == 301 || response.code == 302) usePost = false
        }
        throw SourceException("The source redirected too many times.")
    }

    private suspend fun synchronizeResponseCookies(response: Response) {
        // Only Set-Cookie values of at most 8192 characters are kept, and only the first 20 of
        // those. The store is updated on the main dispatcher and flushed on IO.
        val setCookies = response.headers.values("Set-Cookie").filter { it.length <= 8 * 1024 }.take(20)
        if (setCookies.isEmpty()) return
        withContext(Dispatchers.Main.immediate) { synchronizeResponseCookies(setCookies, response) }
        withContext(Dispatchers.IO) { flushCookies() }
    }

    /**
     * Rejects a declared length over the limit up front (an unknown length of -1 passes), then
     * checks the running total. For example, with a 2 MiB limit, 2,040 KiB already read plus a 16
     * KiB chunk gives 2,056 KiB, which is over 2,048 KiB and throws. Cancellation is checked
     * between reads.
     */
    internal suspend fun Response.readBounded(maximum: Int): ByteArray {
        if (body.contentLength() > maximum) throw SourceException("The source file exceeds the size limit.", failureKind = "file_too_large")
        val output = ByteArrayOutputStream()
        body.byteStream().use { input ->
            val buffer = ByteArray(16 * 1024)
            while (true) {
                coroutineContext.ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                if (output.size() + read > maximum) throw SourceException("The source file exceeds the size limit.", failureKind = "file_too_large")
                output.write(buffer, 0, read)
            }
        }
        return output.toByteArray()
    }

    internal fun Response.requireSuccess(chapterUrl: String? = null, isImage: Boolean = false) {
        // The error is built from the status code and final request URL, plus the optional chapter
        // URL and image flag.
        if (!isSuccessful) throw SourceException.fromHttp(code, request.url.toString(), chapterUrl, isImage)
    }

    // A connection failure arrives as SourceException "network"; a response that comes after
    // cancellation is closed instead of leaked.
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation(CallCancellation(this))
        // A cancelled continuation cancels the OkHttp call through CallCancellation.
        enqueue(CallContinuationCallback(continuation))
    }

    companion object {
        const val BROWSER_USER_AGENT = "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/132.0.0.0 Mobile Safari/537.36"
        internal const val MAX_HTML_BYTES = 8 * 1024 * 1024
        const val MAX_IMAGE_BYTES = 20 * 1024 * 1024
        /**
         * Automatic redirects are off so that request can apply its policy and cookie handling to
         * every hop.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .callTimeout(75, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
        /**
         * newBuilder shares the connection pool and timeouts with client and only restricts the
         * protocol to HTTP/1.1.
         */
        private val wordpressMediaClient = client.newBuilder()
            .protocols(listOf(Protocol.HTTP_1_1))
            .build()

        fun validateImage(bytes: ByteArray) = ChapterImageDecoder.validate(bytes)
    }
}
