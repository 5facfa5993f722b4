/*
 * Sends one JSON request to an HTTPS account service and returns the parsed JSON reply, using a
 * shared OkHttp client that never follows redirects. Each call checks its limits and base URL,
 * builds the headers and body, and runs the blocking request on the IO dispatcher. It reads a
 * size-bounded reply, then throws ApiException for a non-2xx status or returns the parsed object.
 */
package com.evtalio.reader

import android.os.Build
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ApiClient {
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        // Redirects are never followed.
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    suspend fun call(
        base: String,
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        token: String = "",
        maxResponseBytes: Int = 2_000_000,
        noStore: Boolean = false,
        callTimeoutSeconds: Int = 30
    ): JSONObject = withContext(Dispatchers.IO) {
        // Limits are checked before any network work, and values outside these ranges throw
        // IllegalArgumentException.
        require(maxResponseBytes in 1..2_097_152)
        require(callTimeoutSeconds in 1..45)
        val initial = URI(base)
        // Only the scheme, host, user info, query and fragment are checked, and path is appended
        // to base as plain text.
        require(initial.scheme == "https" && initial.host != null && initial.userInfo == null && initial.query == null && initial.fragment == null) { "Use an HTTPS account service URL ending in /v1." }
        val deviceLabel = "${Build.MANUFACTURER} ${Build.MODEL}".filter { it.code in 0x20..0x7e }.take(80)
        val requestBuilder = Request.Builder()
            .url(base.trimEnd('/') + path)
            .header("Accept", "application/json")
            // Device label limited to printable ASCII characters, at most 80 characters.
            .header("X-EvtaLio-Device", deviceLabel)
        if (noStore) requestBuilder.header("Cache-Control", "no-store").header("Pragma", "no-cache")
        if (token.isNotBlank()) {
            requestBuilder.header("Authorization", "Bearer $token")
        }
        val requestBody = body?.toString()?.toRequestBody("application/json; charset=utf-8".toMediaType())
        // GET and HEAD never carry a body, and any other method given no body sends an empty JSON
        // object, so a POST with body null posts {}.
        val finalBody = if (method == "GET" || method == "HEAD") null else requestBody ?: "{}".toRequestBody("application/json".toMediaType())
        requestBuilder.method(method, finalBody)
        // Any timeout other than 30 builds a derived client that sets both the call and read
        // timeouts, so 45 allows a 45-second read.
        val client = if (callTimeoutSeconds == 30) http else http.newBuilder()
            .callTimeout(callTimeoutSeconds.toLong(), TimeUnit.SECONDS)
            .readTimeout(callTimeoutSeconds.toLong(), TimeUnit.SECONDS)
            .build()
        client.newCall(requestBuilder.build()).execute().use { response ->
            // Read at most one byte past the limit so an oversized response
            // is detected without buffering all of it.
            val bytes = response.body.byteStream().use { input ->
                val limit = maxResponseBytes + 1
                // The buffer is allocated at full size up front, so the default limit reserves
                // about 2 MB for every call.
                val data = ByteArray(limit)
                var total = 0
                while (total < limit) {
                    val read = input.read(data, total, limit - total)
                    if (read < 0) break
                    total += read
                }
                data.copyOf(total)
            }
            // A total of maxResponseBytes + 1 means the body went past the limit.
            require(bytes.size <= maxResponseBytes) { "The account service response is too large." }
            val parsed = runCatching { JSONObject(bytes.toString(Charsets.UTF_8)) }
            // Error statuses carry the parsed body, or an empty object when it was not JSON, so
            // ApiException falls back to its HTTP message.
            if (!response.isSuccessful) throw ApiException(response.code, parsed.getOrDefault(JSONObject()))
            parsed.getOrElse { throw Exception("The account service did not return valid JSON.") }
        }
    }
}
