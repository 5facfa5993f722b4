/*
 * Talks to a personal library server over HTTPS: it lists series, turns a chapter into either the
 * server's own chapter document or a manifest of image addresses, and fetches single images.
 * Public methods use a PersonalServerConfig, either passed in or looked up for an owner in
 * PersonalServerStore. They then go through json, which builds the address with endpoint, and
 * request, which checks that address against the configured base, adds credentials and reads a
 * size-capped body. When requestOverride is set, request hands the call to it instead of the
 * shared OkHttp client. The client refuses redirects, and request turns 3xx, 401, 403 and other
 * failing statuses into SourceException.
 */
package com.evtalio.reader

import android.content.Context
import com.evtalio.reader.source.SourceEngine
import com.evtalio.reader.source.SourceException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import kotlin.text.Charsets

class PersonalLibraryClient(
    context: Context? = null,
    private val requestOverride: (suspend (PersonalServerConfig, String, String, JSONObject?) -> ByteArray)? = null
) {
    /**
     * Null when no Context is given; then every owner-based lookup through config throws, while
     * methods that take a config directly still work.
     */
    private val store = context?.let { PersonalServerStore(it) }

    /**
     * Counts the titles on the first page; any address, HTTP or JSON error from listTitles
     * propagates, so a failed connection throws rather than returning zero.
     */
    suspend fun testConnection(config: PersonalServerConfig): Int = listTitles(config, 0).size

    suspend fun listTitles(config: PersonalServerConfig, page: Int = 0): List<MangaTitle> = withContext(Dispatchers.IO) {
        // A "evtalio" server lists from its library endpoint; any other type uses the series
        // endpoint and reads "name" instead of "title".
        val path = if (config.type == "evtalio") "api/v1/library" else "api/v1/series"
        // The query asks for page `page` with PAGE_SIZE rows, and asObjects accepts either a bare
        // array or a page object holding "content".
        val rows = asObjects(json(config, path, mapOf("page" to page.toString(), "size" to PAGE_SIZE.toString())))
        rows.mapNotNull { row ->
            val id = if (config.type == "evtalio") row.optString("id") else row.optString("id").nullValue()
            val title = if (config.type == "evtalio") row.optString("title") else row.optString("name").nullValue()
            // Rows without a usable id or title are dropped by mapNotNull rather than failing the
            // whole list.
            if (id.isNullOrBlank() || title.isNullOrBlank()) null else MangaTitle(
                id = stableId(PersonalServerPolicy.reference(config.id, id, "series")),
                title = title,
                source = config.type,
                coverUrl = row.optString("coverUrl").nullValue().orEmpty(),
                url = PersonalServerPolicy.reference(config.id, id, "series"),
                seriesStatus = PublicationMetadata.status(row.optString("publicationStatus").nullValue() ?: row.optString("status").nullValue().orEmpty())
            )
        }
    }

    suspend fun loadTitle(owner: String, url: String): MangaTitle {
        // The chapter url is split back into the server id and series id that listTitles packed
        // into the reference.
        val (serverId, seriesId) = PersonalServerPolicy.reference(url, "series")
        return loadTitleFor(config(owner, serverId), seriesId)
    }

    suspend fun loadChapter(owner: String, chapter: MangaChapter): JSONObject {
        // Only the server id is needed here; the overload below reads the chapter id from the url
        // itself.
        val (serverId, _) = PersonalServerPolicy.reference(chapter.url, "chapter")
        return loadChapter(config(owner, serverId), chapter)
    }

    /**
     * A evtalio result carries the server's chapter document. Other servers produce the page
     * image addresses (imageUrls, as the download manifest reads them) plus macro indices.
     */
    suspend fun loadChapter(config: PersonalServerConfig, chapter: MangaChapter): JSONObject = withContext(Dispatchers.IO) {
        val result = JSONObject()
        if (config.type == "evtalio") {
            val id = PersonalServerPolicy.reference(chapter.url, "chapter").second
            // URLEncoder writes a space as "+", which a path would read as a literal plus, so it
            // is rewritten as "%20"; for example "a b/c" becomes "a%20b%2Fc", and the encoded
            // slash keeps the id a single path segment.
            val encoded = URLEncoder.encode(id, "UTF-8").replace("+", "%20")
            result.put("kind", "evtalio")
            result.put("document", json(config, "api/v1/chapters/$encoded") as JSONObject)
            result.put("chapter", chapter.toJson())
            return@withContext result
        }
        val id = PersonalServerPolicy.reference(chapter.url, "chapter").second
        val encoded = URLEncoder.encode(id, "UTF-8").replace("+", "%20")
        // Here only a bare array is accepted, unlike asObjects, which also accepts a page object.
        val pages = json(config, "api/v1/books/$encoded/pages") as? org.json.JSONArray ?: throw IllegalStateException("The personal server did not return a valid page list.")
        val globals = ArrayList<String>()
        val macros = ArrayList<Sequence<Int>>()
        var macroCount = 0L
        var globalTotal = 0L
        for (index in 0 until pages.length()) {
            // Checked on each page so that cancelling the caller stops a long page list early.
            coroutineContext.ensureActive()
            val page = pages.optJSONObject(index) ?: continue
            // A page without "number" takes its 1-based position, so the third entry becomes page
            // 3.
            val number = page.optInt("number", index + 1)
            val media = page.optString("media_type").nullValue() ?: page.optString("mediaType").nullValue().orEmpty()
            val pageId = page.optString("id").nullValue().orEmpty()
            // Pages with a non-positive number, or with an id that is empty, longer than 256
            // characters, or holds whitespace, control characters, backslash, "?", "#" or "%", are
            // skipped silently.
            if (number <= 0 || pageId.length !in 1..256 || pageId.any { it <= ' ' || it == '\\' || it == '?' || it == '#' || it == '%' }) continue
            if (media.startsWith("image/")) {
                // An image page yields the address of its image on the server.
                globals += endpoint(config, "api/v1/books/$encoded/pages/$number")
                continue
            }
            val width = page.optInt("width", 0)
            val height = page.optInt("height", 0)
            // A non-image page with missing or zero dimensions, or more than MAX_CHAPTERS such
            // pages, fails the whole chapter instead of being skipped.
            macroCount += 1L
            if (width <= 0 || height <= 0 || macroCount > MAX_CHAPTERS) throw SourceException("The personal server returned an invalid public-reader page entry.", failureKind = "source_policy")
            // toList runs the sequence at once, so its entries are appended to globals now and in
            // page order; for example, a 2×3 page after four earlier entries adds indices 4 to 9,
            // with x in the outer loop and y in the inner one.
            macros.add(sequence {
                for (x in 0 until width) {
                    for (y in 0 until height) {
                        globals += PersonalServerPolicy.reference(config.id, "$id|$number|$x|$y", "pages")
                        globalTotal += 1L
                        // globalTotal counts only these grid entries; image pages are bounded by
                        // the final size check below.
                        if (globalTotal > MAX_CHAPTERS) {
                            throw SourceException("Personal public-reader support is limited to $MAX_CHAPTERS images per volume.", failureKind = "source_policy")
                        }
                        yield(globals.lastIndex)
                    }
                }
            }.toList().asSequence())
        }
        // Also rejects a chapter where every page was skipped.
        if (globals.isEmpty() || globals.size > MAX_CHAPTERS) throw SourceException("Personal public-reader support is limited to $MAX_CHAPTERS readable images per volume.", failureKind = "source_policy")
        result.put("kind", "personal_server")
        // The download task fetches these images through this server only when the manifest names it,
        // and reads the chapter's address on the server (where its page list came from).
        result.put("personalServerId", config.id)
        result.put("chapterUrl", endpoint(config, "api/v1/books/$encoded/pages"))
        result.put("imageUrls", JSONArray().apply { globals.forEach { put(it) } })
        // Every page's indices are flattened into one array, with no marker between pages.
        result.put("macros", JSONArray().apply { macros.forEach { it.forEach { index -> put(index) } } })
        result.put("chapter", chapter.toJson())
        result
    }

    suspend fun fetchImage(owner: String, serverId: String, url: String): ByteArray = withContext(Dispatchers.IO) {
        val config = config(owner, serverId)
        // The cap of 20_971_520 bytes is 20 × 1024 × 1024, and the bytes must also pass
        // SourceEngine.validateImage, or require throws IllegalArgumentException.
        request(config, url, "GET", null, 20_971_520, "image/*").also { bytes ->
            require(SourceEngine.validateImage(bytes)) { "The personal server returned an invalid or unsupported image." }
        }
    }

    /**
     * Resolves a server only among those saved for this owner on this device.
     */
    private fun config(owner: String, id: String): PersonalServerConfig =
        store?.list(owner)?.firstOrNull { it.id == id }
            ?: throw IllegalStateException("Reconnect this personal server in Account on this device before opening or downloading its chapters.")

    /**
     * Builds an API address under the configured base address; the path must already be
     * percent-encoded, while query values are encoded here.
     */
    internal fun endpoint(config: PersonalServerConfig, path: String, query: Map<String, String> = emptyMap()): String {
        // A path outside "api/" or containing a "." or ".." segment is refused, so an id such as
        // "..", which URLEncoder leaves unchanged, cannot climb out of the API path.
        require(path.startsWith("api/") && path.split('/').none { it == "." || it == ".." })
        val builder = config.baseUrl.toHttpUrl().newBuilder()
            .addEncodedPathSegments(path)
        query.forEach { (key, value) -> builder.addQueryParameter(key, value) }
        val url = builder.build().toString()
        // The built address is checked again against the base in case the path or query moved it
        // elsewhere.
        require(PersonalServerPolicy.authorizeUrl(config.baseUrl, url)) { "The personal-server API address is outside its connection." }
        return url
    }

    /**
     * The result may be a JSONObject, a JSONArray or any other JSON value; callers cast or check
     * it.
     */
    internal suspend fun json(
        config: PersonalServerConfig,
        path: String,
        query: Map<String, String> = emptyMap(),
        method: String = "GET",
        body: JSONObject? = null
    ): Any {
        val url = endpoint(config, path, query)
        val bytes = request(config, url, method, body, MAX_JSON_BYTES, "application/json")
        // Any parse failure is replaced by one IllegalStateException with a user-facing message.
        return runCatching { JSONTokener(String(bytes, Charsets.UTF_8)).nextValue() }.getOrElse {
            throw IllegalStateException("The personal server did not return valid JSON.")
        }
    }

    private suspend fun request(
        config: PersonalServerConfig,
        url: String,
        method: String,
        body: JSONObject?,
        limit: Int,
        accept: String
    ): ByteArray {
        // Checked before the override as well, so both paths only reach addresses under the
        // configured base.
        require(PersonalServerPolicy.authorizeUrl(config.baseUrl, url)) {
            "A personal-server request attempted to leave its configured HTTPS origin."
        }
        coroutineContext.ensureActive()
        // The override receives the checked url, and its result is held to the same size limit,
        // though only after it is fully produced.
        requestOverride?.let { custom ->
            return custom(config, url, method, body).also {
                require(it.size <= limit) { "The personal-server response is too large." }
            }
        }
        // An API key, when present, replaces Basic sign-in, so only one of the two credentials is
        // sent.
        val request = Request.Builder().url(url).header("Accept", accept).apply {
            if (config.apiKey.isNotBlank()) header("X-API-Key", config.apiKey)
            else header("Authorization", Credentials.basic(config.username, config.password))
        }
        // Every non-GET method sends a JSON body, an empty object when none is given.
        val requestBody = if (method != "GET") {
            (body ?: JSONObject()).toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        } else null
        request.method(method, requestBody)
        val call = client.newCall(request.build())
        val received = try {
            call.await()
        } catch (error: IOException) {
            // The network error is replaced by a message pointing at the address, certificate or
            // connection.
            throw IOException("The personal server could not be reached. Check its HTTPS address, certificate and connection.")
        }
        // use closes the response on every return and throw below.
        received.use { response ->
            if (response.code in 300..399) {
                throw SourceException(
                    "The personal server redirected the API request. Enter its final HTTPS base address; credentials were not forwarded.",
                    statusCode = response.code, failureKind = "source_policy"
                )
            }
            if (response.code == 401) throw SourceException(
                "The personal-server credentials were rejected. Check the API key or Komga sign-in details.",
                failureKind = "personal_access", statusCode = 401
            )
            if (response.code == 403) throw SourceException(
                "This personal-server account does not have access to this item or download.",
                failureKind = "personal_access", statusCode = 403
            )
            if (!response.isSuccessful) throw SourceException("The personal server returned HTTP ${response.code}.", failureKind = "personal_server", statusCode = response.code)
            // OkHttp reports -1 when the length is unknown, so only a declared length over the
            // limit fails early.
            if (response.body.contentLength() > limit && response.body.contentLength() >= 0) {
                throw IllegalArgumentException("The personal-server response is too large.")
            }
            // The declared length may be missing or wrong, so the limit is also enforced while reading.
            val output = ByteArrayOutputStream()
            response.body.byteStream().use { input ->
                val buffer = ByteArray(32768)
                while (true) {
                    coroutineContext.ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Checked before writing, so the buffer never grows past the limit; with 8 MiB
                    // (8,388,608 bytes), 8,380,000 already read plus a full 32,768-byte read
                    // fails.
                    require(output.size().toLong() + read <= limit) {
                        "The personal-server response is too large."
                    }
                    output.write(buffer, 0, read)
                }
            }
            return output.toByteArray()
        }
    }

    // org.json reads a JSON null as the text "null"; both it and a blank value mean absent.
    private fun String.nullValue(): String? = takeUnless { it.isBlank() || it == "null" }

    // A list is either a bare array or a page object holding it under "content".
    private fun asObjects(value: Any): List<JSONObject> = when (value) {
        is JSONArray -> value.objects()
        is JSONObject -> value.optJSONArray("content")?.objects() ?: throw IllegalStateException("The personal server did not return a valid list.")
        else -> throw IllegalStateException("The personal server did not return a valid list.")
    }

    /**
     * Bridges OkHttp's callback API to a suspending call.
     */
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                continuation.resumeWithException(error)
            }
            // If the coroutine was cancelled before the response arrived, the response is closed
            // instead of being delivered.
            override fun onResponse(call: Call, response: Response) = continuation.resume(response) { response.close() }
        })
    }

    companion object {
        const val PAGE_SIZE = 50
        /**
         * Caps the image addresses one chapter may produce, and the count of non-image pages.
         */
        const val MAX_CHAPTERS = 15_000
        private const val MAX_JSON_BYTES = 8 * 1024 * 1024

        // Redirects are refused so credentials never follow the request to another address.
        private val client: OkHttpClient by lazy {
            // Created once and shared by every instance; connecting may take 15 s, each read 40 s,
            // and the whole call 60 s.
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .callTimeout(60, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .build()
        }
    }
}
