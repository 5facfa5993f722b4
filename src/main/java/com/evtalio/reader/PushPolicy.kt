/*
 * Checks whether hosted push alerts apply and validates the data they carry. eligible combines the
 * account, endpoint, settings and permission checks. needsRegistration reports when the stored
 * acknowledgement of a binding and token is stale. parse turns a raw message map into a
 * PushRelease only when every field passes, and returns null otherwise; chapterBelongs tests
 * whether a chapter URL lies under a series URL.
 */
package com.evtalio.reader

import java.net.URI
import java.util.UUID
import kotlin.math.abs

object PushPolicy {
    private const val HOSTED = AccountEndpointPolicy.HOSTED_ENDPOINT
    private val tokenPattern = Regex("[A-Za-z0-9_:-]{32,4096}")
    private val hash = Regex("[0-9a-f]{64}")
    private val libraryId = Regex("[A-Za-z0-9_-]{1,128}")

    fun hosted(endpoint: String): Boolean {
        // Whitespace and trailing slashes are dropped first, so "X/" and " X " both match HOSTED.
        return endpoint.trim().trimEnd('/') == HOSTED
    }

    fun eligible(
        accountPresent: Boolean,
        endpoint: String,
        settings: ReleaseAlertSettings,
        permission: Boolean
    ): Boolean {
        return accountPresent &&
            hosted(endpoint) &&
            settings.enabled &&
            settings.pushEnabled &&
            permission
    }

    fun validToken(value: String): Boolean {
        return tokenPattern.matches(value)
    }

    fun installation(value: String): Boolean {
        return runCatching {
            // The round trip demands the canonical lowercase form, so uppercase or shortened
            // spellings that fromString accepts still fail.
            UUID.fromString(value).toString() == value
        }.getOrDefault(false)
    }

    fun chapterBelongs(title: String, chapter: String): Boolean {
        return runCatching {
            val series = URI(title)
            val released = URI(chapter)
            if (!ReleaseAlertCatalogPolicy.sameSource(title, chapter)) {
                return false
            }
            // For the two hosts in scan, series and chapter paths are parsed against /comics/
            // patterns, and other sources fall back to a path-prefix test.
            val scan = setOf("asurascans.com", "asuracomic.net")
            val legacy = series.host.lowercase().removePrefix("www.") in scan
            if (legacy) {
                // Series and chapter must share the same /comics/ slug identity
                val current = Regex("^/comics/([A-Za-z0-9_-]+)/?$")
                    .matchEntire(series.path)?.groupValues ?: return false
                val currentChapter = Regex("^/comics/([A-Za-z0-9_-]+)/chapter/[0-9]{1,6}(?:\\.[0-9]{1,4})?/?$")
                    .matchEntire(released.path)?.groupValues ?: return false
                // A slug ending in -<8 hex digits> is compared without that suffix, so
                // /comics/solo-1a2b3c4d and /comics/solo-9f8e7d6c/chapter/12 give the same
                // identity, hashed:solo.
                chapterBelongsIdentity(current[1]) == chapterBelongsIdentity(currentChapter[1])
            } else {
                val prefix = series.path.trimEnd('/')
                // Example: series /series/x and chapter /series/x/chapter-5/ leave the remainder
                // chapter-5, which the pattern accepts.
                val remainder = released.path.removePrefix("$prefix/").trimEnd('/')
                released.path.startsWith("$prefix/") &&
                    Regex("""chapter(?:/|[-_])[A-Za-z0-9._-]{1,100}""").matches(remainder)
            }
        }.getOrDefault(false)
    }

    private fun chapterBelongsIdentity(value: String): String {
        val hashed = Regex("^(.+)-[0-9a-f]{8}$").matchEntire(value)
        return if (hashed == null) "slug:$value" else "hashed:${hashed.groupValues[1]}"
    }

    fun needsRegistration(
        binding: String,
        tokenHash: String,
        acknowledgedBinding: String,
        acknowledgedHash: String,
        acknowledgedAt: Long,
        now: Long
    ): Boolean {
        // A change in binding or token hash, a missing timestamp, a clock that moved backwards, or
        // 86,400,000 ms (24 hours) since acknowledgement each force registration again.
        return binding != acknowledgedBinding ||
            tokenHash != acknowledgedHash ||
            acknowledgedAt <= 0L ||
            now < acknowledgedAt ||
            now - acknowledgedAt >= 24L * 60L * 60L * 1_000L
    }

    fun parse(data: Map<String, String>, now: Long = System.currentTimeMillis()): PushRelease? {
        // Caps the payload at 20 entries and 4,096 key-plus-value characters before any field is
        // read.
        if (data.size > 20 || data.entries.sumOf { it.key.length + it.value.length } > 4_096) {
            return null
        }
        if (data["type"] != "library_release") {
            return null
        }
        val owner = data["accountId"] ?: return null
        val mangaId = data["mangaId"] ?: return null
        val chapterId = data["chapterId"] ?: return null
        val url = data["chapterUrl"] ?: return null
        val number = data["chapterNumber"]?.toDoubleOrNull()?.takeIf {
            // abs(it) <= MAX_VALUE is false for infinities and NaN, so only finite non-negative
            // numbers pass.
            abs(it) <= Double.MAX_VALUE && it >= 0.0
        } ?: return null
        val observedAt = data["observedAt"]?.toLongOrNull()?.takeIf {
            // Accepts timestamps at most 5 minutes ahead of now and at most 7 days behind it.
            it > 0L && it <= now + 300_000L && it >= now - 7L * 24L * 60L * 60L * 1_000L
        } ?: return null
        if (!installation(owner) || !libraryId.matches(mangaId) ||
            !hash.matches(chapterId) || chapterId != stableId(url) ||
            url.length > 2_048
        ) {
            return null
        }
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        val supportedHosts = setOf(
            "asurascans.com",
            "www.asurascans.com",
            "asuracomic.net",
            "www.asuracomic.net",
            "manhuaplus.com",
            "www.manhuaplus.com"
        )
        // Keeps only https URLs on the listed hosts that have the default port, a non-blank path,
        // and no user info, query or fragment.
        if (uri.scheme != "https" || uri.userInfo != null || uri.query != null ||
            uri.fragment != null || uri.port !in setOf(-1, 443) ||
            uri.host?.lowercase() !in supportedHosts || uri.path.isNullOrBlank()
        ) {
            return null
        }
        // A blank or missing title becomes, for example, "Chapter 12.0", because number is a
        // Double.
        val title = data["chapterTitle"].orEmpty().take(200).ifBlank { "Chapter $number" }
        return PushRelease(
            owner,
            mangaId,
            MangaChapter(chapterId, title, url, number),
            observedAt
        )
    }
}
