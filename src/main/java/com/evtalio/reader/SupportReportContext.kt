/*
 * Carries page and network details for a support report and keeps them privacy-filtered.
 * sanitized() runs each text field through SupportReportPolicy and caps its length. toJson() and
 * fromJson() both pass through it, so serialized and restored values are always sanitized.
 */
package com.evtalio.reader

import java.net.URI
import java.util.Locale
import org.json.JSONObject

data class SupportReportContext(
    val title: String = "",
    val source: String = "",
    val chapter: String = "",
    val url: String = "",
    val httpStatus: Int? = null,
    val failure: String = ""
) {
    fun sanitized() = copy(
        title = SupportReportPolicy.redact(title).take(500),
        // Prefer the host of the sanitized URL; otherwise keep the source only if it looks valid.
        source = SupportReportPolicy.safeUrl(url).takeIf { it.isNotBlank() }?.let { URI(it).host }
            ?: source.lowercase(Locale.ROOT).takeIf { it.matches(Regex("[a-z0-9][a-z0-9 ._-]{0,99}")) }.orEmpty(),
        chapter = SupportReportPolicy.redact(chapter).take(500),
        url = SupportReportPolicy.safeUrl(url),
        httpStatus = httpStatus?.takeIf { it in 100..599 },
        failure = SupportReportPolicy.redact(failure).take(800)
    )
    fun toJson() = sanitized().let {
        JSONObject().put("title", it.title).put("source", it.source)
            .put("chapter", it.chapter).put("url", it.url)
            .put("httpStatus", it.httpStatus ?: JSONObject.NULL)
            .put("failure", it.failure)
    }
    companion object {
        /**
         * optInt yields 0 when httpStatus is missing or not a number, and the range check turns
         * that 0 into null.
         */
        fun fromJson(value: JSONObject) = SupportReportContext(
            title = value.optString("title"), source = value.optString("source"),
            chapter = value.optString("chapter"), url = value.optString("url"),
            httpStatus = value.optInt("httpStatus").takeIf { it in 100..599 },
            failure = value.optString("failure")
        ).sanitized()
    }
}
