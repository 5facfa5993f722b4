/*
 * Describes source loading failures as an IOException that carries an optional HTTP status, a
 * request URL without its query or fragment, a chapter URL, an image flag, a failure kind and a
 * reader-required flag. fromHttp turns a status into a user message and a kind. withRequestContext
 * wraps an existing failure and fills in only the request details it lacks.
 */
package com.evtalio.reader.source

import java.io.IOException

class SourceException(
    message: String,
    cause: Throwable? = null,
    val statusCode: Int? = null,
    val requestUrl: String? = null,
    val chapterUrl: String? = null,
    val isImage: Boolean = false,
    val failureKind: String? = null,
    val sourceReaderRequired: Boolean = false
) : IOException(message, cause) {
    /**
     * Builds a new exception with this one as its cause. A request or chapter URL already set
     * takes precedence, and isImage stays true once either side sets it.
     */
    fun withRequestContext(url: String, chapter: String?, image: Boolean): SourceException = SourceException(
        message.orEmpty(), this,
        statusCode,
        this.requestUrl ?: diagnosticUrl(url),
        this.chapterUrl ?: chapter,
        this.isImage || image,
        failureKind,
        sourceReaderRequired
    )

    companion object {
        fun diagnosticUrl(value: String): String? = SourceParser.safeUrl(value, value)?.substringBefore('?')?.substringBefore('#')

        fun fromHttp(status: Int, requestUrl: String, chapterUrl: String? = null, isImage: Boolean = false): SourceException {
            val target = if (isImage) "image" else "chapter or source page"
            val message = when (status) {
                401, 403 -> "The source refused this $target request (HTTP $status). Open the chapter in Browse, wait for it to load, then retry."
                404 -> "This $target is no longer available at the source (HTTP 404)."
                429 -> "The source is rate limiting requests (HTTP 429). Wait before resuming the queue."
                else -> "The source could not load this $target (HTTP $status)."
            }
            // 401 and 403 map to access, 404 to unavailable, 429 to rate_limit and 500 to 599 to
            // server; anything else, such as 400, maps to http.
            val kind = when {
                status == 401 || status == 403 -> "access"
                status == 404 -> "unavailable"
                status == 429 -> "rate_limit"
                status in 500..599 -> "server"
                else -> "http"
            }
            return SourceException(message, statusCode = status, requestUrl = diagnosticUrl(requestUrl), chapterUrl = chapterUrl, isImage = isImage, failureKind = kind)
        }
    }
}
