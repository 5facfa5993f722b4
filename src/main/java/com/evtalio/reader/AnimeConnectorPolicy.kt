/*
 * Parses a connector status payload into entries and rejects the whole payload on any bad field
 * instead of skipping rows. parse hands the envelope to AnimeLibraryPolicy.envelope first. It then
 * checks each row's provider, title id and title against the AnimeHeaven or additional provider
 * policies. Each of the three phase objects goes to parsePhase, and the list fails if a
 * provider/title pair repeats.
 */
package com.evtalio.reader

import org.json.JSONObject

internal object AnimeConnectorPolicy {
    fun parse(data: JSONObject, owner: String): List<AnimeConnectorEntry> {
        AnimeLibraryPolicy.envelope(data, owner, "anime_connector_status")
        // opt returns the raw value, so only a JSON boolean true passes; a string "true" or a
        // missing key fails.
        require(data.opt("libraryOnly") == true)
        val rows = data.getJSONArray("items")
        // Caps the payload at 500 rows before any row is parsed.
        require(rows.length() <= 500)
        val result = (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            val providerId = row.getString("providerId")
            require(
                providerId == "animeheaven" ||
                    AdditionalAnimePolicy.providers.containsKey(providerId)
            )
            val titleId = row.getString("titleId")
            // The provider policy only validates the id; the raw id is kept.
            val safeTitleId = if (providerId == "animeheaven") {
                AnimeHeavenPolicy.titleId(titleId)
            } else {
                AdditionalAnimePolicy.titleId(providerId, titleId)
            }
            require(safeTitleId != null)
            val title = row.getString("title")
            require(title.length in 1..240)
            val expectedProvider = if (providerId == "animeheaven") {
                "AnimeHeaven"
            } else {
                AdditionalAnimePolicy.providers.getValue(providerId).name
            }
            // The row's provider name must match the canonical name, and the entry stores that
            // canonical name.
            require(row.getString("provider") == expectedProvider)
            AnimeConnectorEntry(
                providerId,
                expectedProvider,
                title = title,
                titleId = titleId,
                details = parsePhase(row, "details"),
                subtitles = parsePhase(row, "subtitles"),
                playback = parsePhase(row, "playback")
            )
        }
        // Each provider/title pair may appear only once.
        require(result.map { "${it.providerId}:${it.titleId}" }.distinct().size == result.size)
        return result
    }

    private fun parsePhase(row: JSONObject, name: String): AnimeConnectorPhase {
        val phase = row.getJSONObject(name)
        val status = phase.getString("status")
        // Any status outside these five values is rejected.
        require(
            status in setOf("not_checked", "working", "limited", "access_required", "ready")
        )
        val message = phase.getString("message")
        require(message.length in 1..320)
        return AnimeConnectorPhase(
            status,
            message,
            if (phase.isNull("checkedAt")) {
                null
            } else {
                AnimeLibraryPolicy.integer(phase.get("checkedAt"))
            }
        )
    }
}
