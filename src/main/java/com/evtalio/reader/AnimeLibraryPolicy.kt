/*
 * Validates JSON rows from an anime library service and turns them into typed library entries,
 * progress acknowledgements and resume requests. Every public parser first runs envelope, which
 * checks size, owner, schema version and scope, and then hands each nested item to entry. entry
 * checks fields one by one and passes identifier and URL checks to AnimeHeavenPolicy or
 * AdditionalAnimePolicy, depending on the provider. Invalid input is reported by throwing from
 * require or error rather than by returning null. sample and continueRequest clamp playback
 * positions using the same 12-hour ceiling and 5-second tolerance.
 */
package com.evtalio.reader

import org.json.JSONObject

internal object AnimeLibraryPolicy {
    /**
     * 2_097_152 bytes is 2 × 1024 × 1024, measured on the UTF-8 encoding of the re-serialized row.
     */
    const val MAX_BYTES = 2_097_152
    /**
     * 12 hours expressed in milliseconds, which is 43_200_000.
     */
    const val MAX_POSITION_MS = 12L * 60L * 60L * 1_000L

    /**
     * Negative input clamps to "0:00". For example, 3_725_000 ms is 3725 s and gives "1:02:05",
     * while 65_000 ms has no hour part and gives "1:05".
     */
    fun clock(milliseconds: Long): String {
        val seconds = milliseconds.coerceAtLeast(0L) / 1_000L
        val hours = seconds / 3_600L
        val minutes = seconds / 60L % 60L
        val remainder = seconds % 60L
        return if (hours > 0L) "$hours:${minutes.toString().padStart(2, '0')}:${remainder.toString().padStart(2, '0')}"
        else "$minutes:${remainder.toString().padStart(2, '0')}"
    }

    /**
     * Accepts only finite numbers whose Long truncation equals their double value, so 2.0 passes
     * as 2, while 1.5, negatives and values above maximum throw.
     */
    fun integer(value: Any?, maximum: Long = Long.MAX_VALUE): Long {
        require(value is Number && value.toDouble().isFinite())
        val number: Number = value
        val decimal = number.toDouble()
        val integer = number.toLong()
        require(integer >= 0L && integer <= maximum && integer.toDouble() == decimal)
        return integer
    }

    /**
     * The length limit is applied to the raw string before cleaning, and a value that is blank
     * after cleaning throws.
     */
    private fun text(row: JSONObject, key: String, maximum: Int): String {
        val raw = row.opt(key) as? String
        require(raw != null && raw.length in 1..maximum)
        // Control and format characters become spaces, then whitespace runs collapse.
        val cleaned = raw.replace("[\\p{Cc}\\p{Cf}]".toRegex(), " ")
            .replace("\\s+".toRegex(), " ")
            .trim()
        require(cleaned.isNotEmpty())
        return cleaned
    }

    /**
     * Throws unless the owner is non-blank, is not "device", and matches ownerId, with
     * schemaVersion 1 and the given scope.
     */
    fun envelope(row: JSONObject, owner: String, scope: String) {
        val bytes = row.toString().toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_BYTES)
        require(
            !owner.isBlank() && owner != "device" &&
                row.opt("ownerId") == owner && row.opt("schemaVersion") == 1 &&
                row.opt("scope") == scope
        )
    }

    fun entry(
        row: JSONObject,
        expectedTitleId: String? = null,
        expectedProviderId: String? = null,
    ): AnimeLibraryEntry {
        // Every key must be present, although several may hold JSON null.
        val requiredKeys = listOf(
            "provider",
            "titleId",
            "title",
            "sourceUrl",
            "bookmarked",
            "lastEpisodeId",
            "lastEpisodeLabel",
            "positionMs",
            "durationMs",
            "watchedAt",
            "updatedAt",
            "revision",
        )
        require(requiredKeys.all { row.has(it) })
        // A row without providerId is treated as AnimeHeaven, with the shorter length limits that
        // apply to it.
        val providerId = if (row.has("providerId")) {
            text(row, "providerId", 30)
        } else "animeheaven"
        val providerName = if (providerId == "animeheaven") {
            "AnimeHeaven"
        } else {
            AdditionalAnimePolicy.providers[providerId]?.name
                ?: error("The saved anime provider is unsupported.")
        }
        // The stored display name must agree with the provider id. A caller's expected provider,
        // when given, must also match.
        require(
            row.opt("provider") == providerName &&
                (expectedProviderId == null || providerId == expectedProviderId)
        )
        val titleId = text(row, "titleId", if (providerId == "animeheaven") 24 else 128)
            .let {
                if (providerId == "animeheaven") AnimeHeavenPolicy.titleId(it)
                else AdditionalAnimePolicy.titleId(providerId, it)
            } ?: error("The saved anime identifier is invalid.")
        require(expectedTitleId == null || titleId == expectedTitleId)
        val sourceUrl = text(row, "sourceUrl", if (providerId == "animeheaven") 240 else 512)
            .let {
                if (providerId == "animeheaven") AnimeHeavenPolicy.sourceUrl(titleId, it)
                else AdditionalAnimePolicy.sourceUrl(providerId, titleId, it)
            } ?: error("The saved anime source is invalid.")
        require(row.opt("bookmarked") is Boolean)
        // isNull is true both for a missing key and for JSON null.
        val lastEpisodeId = row.takeIf { !it.isNull("lastEpisodeId") }?.let {
            text(row, "lastEpisodeId", if (providerId == "animeheaven") 36 else 128)
                .let {
                    if (providerId == "animeheaven") AnimeHeavenPolicy.episodeId(it)
                    else AdditionalAnimePolicy.episodeId(providerId, it)
                } ?: error("The saved episode is invalid.")
        }
        val lastEpisodeLabel = row.takeIf { !it.isNull("lastEpisodeLabel") }?.let {
            text(row, "lastEpisodeLabel", 160)
        }
        val positionMs = integer(row.opt("positionMs"), MAX_POSITION_MS)
        val durationMs = integer(row.opt("durationMs"), MAX_POSITION_MS)
        val watchedAt = row.takeIf { !it.isNull("watchedAt") }?.let {
            integer(row.opt("watchedAt"))
        }
        // Episode, label and watch time are either all present or all absent.
        require(
            (lastEpisodeId == null) == (lastEpisodeLabel == null) &&
                (lastEpisodeId == null) == (watchedAt == null)
        )
        // Without a last episode, both position and duration must be zero.
        require(lastEpisodeId != null || positionMs == 0L && durationMs == 0L)
        require(durationMs == 0L || positionMs <= durationMs + 5_000L)
        // A missing shelf defaults to plan_to_watch, which must still appear in
        // AnimeExperiencePolicy.shelves.
        val shelf = row.optString("shelf", "plan_to_watch")
        require(shelf in AnimeExperiencePolicy.shelves)
        // Up to 5,000 ids are accepted, and duplicates collapse into the resulting set.
        val watchedEpisodeIds = row.optJSONArray("watchedEpisodeIds")?.let { values ->
            require(values.length() <= 5_000)
            List(values.length()) { index ->
                val raw = values.getString(index)
                (if (providerId == "animeheaven") AnimeHeavenPolicy.episodeId(raw)
                else AdditionalAnimePolicy.episodeId(providerId, raw))
                    ?: error("Invalid watched episode")
            }.toSet()
        }.orEmpty()
        return AnimeLibraryEntry(
            titleId,
            text(row, "title", 240),
            sourceUrl,
            row.getBoolean("bookmarked"),
            lastEpisodeId,
            lastEpisodeLabel,
            positionMs.coerceAtMost(if (durationMs > 0L) durationMs else MAX_POSITION_MS),
            durationMs,
            watchedAt,
            integer(row.opt("updatedAt")),
            integer(row.opt("revision"), Int.MAX_VALUE.toLong()).toInt(),
            providerId,
            providerName,
            shelf,
            watchedEpisodeIds,
        )
    }

    /**
     * Entries are parsed without expected ids, and two entries with the same key make the whole
     * list fail.
     */
    private fun parseEntries(row: JSONObject, key: String, maximum: Int): List<AnimeLibraryEntry> {
        val values = row.getJSONArray(key)
        require(values.length() <= maximum)
        val parsed = (0 until values.length()).map {
            entry(values.getJSONObject(it))
        }
        require(parsed.map(AnimeLibraryEntry::key).distinct().size == parsed.size)
        return parsed
    }

    fun parse(row: JSONObject, owner: String): AnimeLibrary {
        envelope(row, owner, "anime_library")
        val items = parseEntries(row, "items", 500)
        val history = parseEntries(row, "history", 100)
        // Library items must all be bookmarked, and history rows must all carry history.
        require(items.all { it.bookmarked } && history.all { it.hasHistory })
        return AnimeLibrary(owner, items, history)
    }

    fun bookmark(
        row: JSONObject,
        owner: String,
        titleId: String,
        desired: Boolean,
        providerId: String = "animeheaven",
    ): AnimeLibraryEntry {
        envelope(row, owner, "anime_library_entry")
        val parsed = entry(row.getJSONObject("item"), titleId, providerId)
        // The server's copy must reflect the bookmark state that was requested.
        require(parsed.bookmarked == desired)
        return parsed
    }

    fun progress(
        row: JSONObject,
        owner: String,
        titleId: String,
        providerId: String = "animeheaven",
    ): AnimeProgressAcknowledgement {
        envelope(row, owner, "anime_progress")
        require(row.opt("accepted") is Boolean && row.opt("stale") is Boolean)
        val accepted = row.getBoolean("accepted")
        val stale = row.getBoolean("stale")
        // Exactly one of accepted and stale may be true.
        require(accepted != stale)
        val parsed = entry(row.getJSONObject("item"), titleId, providerId)
        return AnimeProgressAcknowledgement(parsed, accepted, stale)
    }

    /**
     * Returns null for out-of-range input. A completed sample with a known duration reports the
     * full duration. Otherwise position 62_000 with duration 60_000 becomes 60_000.
     */
    fun sample(position: Long, duration: Long, completed: Boolean): AnimeProgressSample? {
        if (position !in 0L..MAX_POSITION_MS ||
            duration !in 0L..MAX_POSITION_MS ||
            duration > 0L && position > duration + 5_000L
        ) return null
        return AnimeProgressSample(
            if (completed && duration > 0L) duration else position.coerceAtMost(
                if (duration > 0L) duration else MAX_POSITION_MS
            ),
            duration,
        )
    }

    /**
     * A position at or past a known duration resumes from 0, and an unknown duration (0) keeps the
     * stored position.
     */
    fun continueRequest(entry: AnimeLibraryEntry): AnimeContinueRequest {
        return AnimeContinueRequest(
            entry.titleId,
            entry.lastEpisodeId,
            if (entry.durationMs <= 0L || entry.positionMs < entry.durationMs) entry.positionMs else 0L,
            entry.providerId,
        )
    }
}
