/*
 * Validates and privacy-filters support reports before they are queued or kept as drafts. create()
 * checks the owner, category, ID and message length, then redacts the message. redact() rewrites
 * embedded links through safeUrl(), endpoint() checks the service address, and the encoded payload
 * is bounded at 16 KiB.
 */
package com.evtalio.reader

import java.net.URI
import java.util.Locale
import java.util.UUID

object SupportReportPolicy {
    val categories = listOf("suggestion", "help", "manga_load")
    /**
     * Matches the lowercase hyphenated form that UUID.randomUUID().toString() produces for the
     * default clientId.
     */
    private val reportId = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    fun categoryLabel(category: String) = when (category) {
        "help" -> "Need help"
        "manga_load" -> "Manga won't load"
        else -> "Suggestion"
    }
    // Keeps only scheme, host and path of an HTTPS URL; anything else yields "".
    fun safeUrl(value: String) = runCatching {
        require(value.length in 1..4096)
        require(value.none { it <= ' ' || it.code == 127 })
        val uri = URI(value)
        require(uri.scheme.equals("https", true))
        val host = uri.host?.takeIf { it.isNotBlank() }.orEmpty()
        require(host.isNotEmpty())
        // Only the default port is accepted because the rebuilt URL drops the port.
        require(uri.port == -1 || uri.port == 443)
        URI("https", null, host.lowercase(Locale.ROOT), -1, uri.path.orEmpty().ifBlank { "/" }, null, null).toASCIIString()
    }.getOrDefault("")
    fun endpoint(value: String): String {
        val uri = URI(value.trim())
        require(uri.scheme == "https" && uri.host.orEmpty().isNotBlank() && uri.rawUserInfo == null &&
            uri.rawQuery == null && uri.rawFragment == null && uri.path.trimEnd('/').endsWith("/v1")) {
            "Use the HTTPS account service address ending in /v1."
        }
        return value.trim().trimEnd('/')
    }
    // Strips image data, unsafe URLs, credentials, local paths and control characters.
    fun redact(value: String): String {
        // Order matters: URLs are rewritten before the credential patterns run, so a token inside
        // a query string is already gone.
        var text = value.replace(Regex("data:image/[^\\s]+", RegexOption.IGNORE_CASE), "[image data omitted]")
        text = Regex("https?://[^\\s<>\"']+", RegexOption.IGNORE_CASE).replace(text) { match ->
            safeUrl(match.value).ifBlank { "[unsupported URL omitted]" }
        }
        text = text.replace(Regex("\\b(authorization|set-cookie|cookie)\\s*:\\s*[^\\r\\n]*", RegexOption.IGNORE_CASE)) {
            "${it.groupValues[1]}: [redacted]"
        }
        // For example, "token=abc" becomes "token=[redacted]", with the value cut at a line break,
        // comma or semicolon.
        text = text.replace(Regex("\\b(password|passwd|token|access_token|refresh_token|authorization|cookie|api[_-]?key|recovery[_-]?code)\\s*[:=]\\s*(?:Bearer\\s+)?[^\\r\\n,;]+", RegexOption.IGNORE_CASE)) {
            "${it.groupValues[1]}=[redacted]"
        }
        text = text.replace(Regex("\\bBearer\\s+[^\\s,;]+", RegexOption.IGNORE_CASE), "Bearer [redacted]")
        text = text.replace(Regex("(?:file://|/data/(?:user|data)/|/storage/|/sdcard/)[^\\s]+", RegexOption.IGNORE_CASE), "[local path omitted]")
        return text.filterNot { it.code < 32 && it != '\n' && it != '\t' }.trim()
    }
    fun create(owner: String, apiBase: String, category: String, message: String, details: SupportReportContext, draft: Boolean = false, clientId: String = UUID.randomUUID().toString(), now: Long = System.currentTimeMillis()): SupportReport {
        require(owner.isNotBlank() && (draft || owner != "device")) { "Sign in to send a suggestion or report." }
        require(category in categories) { "Choose a report category." }
        require(reportId.matches(clientId)) { "The report ID is invalid." }
        // Length is checked again after redaction because redaction changes the length. Drafts
        // have only an upper bound.
        require(if (draft) message.trim().length < 4001 else message.trim().length in 5..4000) { "Please describe this in 5–4000 characters." }
        val cleanMessage = redact(message)
        require(if (draft) cleanMessage.length < 4001 else cleanMessage.length in 5..4000) { "Please use 5–4000 characters after privacy filtering." }
        val report = SupportReport(clientId, owner, if (draft && apiBase.isBlank()) "" else endpoint(apiBase), category,
            cleanMessage, details.sanitized(), "0.3.24", 67, now, if (draft) "draft" else "queued")
        // The size counts the payload's UTF-8 bytes, so multi-byte characters count more than
        // once.
        require(report.payload().toString().toByteArray().size <= 16 * 1024) { "Please shorten the report; it exceeds 16 KiB." }
        return report
    }
}
