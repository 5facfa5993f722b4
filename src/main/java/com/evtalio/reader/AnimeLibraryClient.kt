/*
 * Talks to a remote anime library service for one account session: loading the whole library,
 * reading a single title's entry, changing its shelf or episode progress, and setting bookmarks.
 * Every request checks the session is still current before sending and again after the response
 * arrives, so a late reply to an ended session throws IllegalStateException instead of being
 * parsed. Responses are capped at AnimeLibraryPolicy.MAX_BYTES and checked against the session's
 * user id before becoming entries, and writes that succeed then call AnimeLibraryChanges.notify.
 */
package com.evtalio.reader

import org.json.JSONException
import org.json.JSONObject

internal class AnimeLibraryClient {
    suspend fun load(session: AccountSessionSnapshot): AnimeLibrary {
        check(session.isCurrent())
        val response = ApiClient().call(
            session.endpoint,
            "/anime/library?catalog=2",
            token = session.token,
            maxResponseBytes = AnimeLibraryPolicy.MAX_BYTES,
        )
        // A session that ended while the call was in flight fails here, so its response never
        // reaches parsing.
        check(session.isCurrent())
        return AnimeLibraryPolicy.parse(response, session.user.id)
    }

    @Throws(JSONException::class)
    suspend fun state(
        session: AccountSessionSnapshot,
        titleId: String,
        providerId: String = "animeheaven",
    ): AnimeLibraryEntry? {
        // The provider id picks the validator: "animeheaven" has its own, and any other id goes to
        // AdditionalAnimePolicy with the provider passed along. A null result makes the require
        // below throw IllegalArgumentException before any request is made.
        val canonicalTitleId =
            if (providerId == "animeheaven") AnimeHeavenPolicy.titleId(titleId)
            else AdditionalAnimePolicy.titleId(providerId, titleId)
        require(canonicalTitleId != null)
        check(session.isCurrent())
        val response = ApiClient().call(
            session.endpoint,
            "/anime/library/$providerId/$titleId/state",
            token = session.token,
            maxResponseBytes = AnimeLibraryPolicy.MAX_BYTES,
        )
        check(session.isCurrent())
        // The envelope call only checks the response for this user and the "anime_library_entry"
        // kind; its result is not used. A null "item" means the title has no library entry.
        AnimeLibraryPolicy.envelope(response, session.user.id, "anime_library_entry")
        return if (response.isNull("item")) null
            else AnimeLibraryPolicy.entry(
                response.getJSONObject("item"),
                titleId,
                providerId,
            )
    }

    suspend fun organize(
        session: AccountSessionSnapshot,
        entry: AnimeLibraryEntry,
        shelf: String? = null,
        episodeId: String? = null,
        watched: Boolean? = null,
    ): AnimeLibraryEntry {
        // episodeId and watched must be given together or both left out, so episodeId "e3" with
        // watched null fails; any shelf must be one of AnimeExperiencePolicy.shelves.
        require(
            (shelf == null || shelf in AnimeExperiencePolicy.shelves) &&
                (episodeId == null) == (watched == null)
        )
        check(session.isCurrent())
        // The entry's revision is always sent, while shelf and the episode pair are added only
        // when supplied.
        val body = JSONObject().put("revision", entry.revision).apply {
            if (shelf != null) put("shelf", shelf)
            if (episodeId != null) put("episodeId", episodeId).put("watched", watched)
        }
        val response = ApiClient().call(
            session.endpoint,
            "/anime/library/${entry.providerId}/${entry.titleId}/preferences",
            "PUT",
            body,
            session.token,
            AnimeLibraryPolicy.MAX_BYTES,
            true,
        )
        check(session.isCurrent())
        AnimeLibraryPolicy.envelope(response, session.user.id, "anime_library_entry")
        val changed = AnimeLibraryPolicy.entry(
            response.getJSONObject("item"),
            entry.titleId,
            entry.providerId,
        )
        // Notification happens only after the returned item parsed, so a failed update notifies no
        // one.
        AnimeLibraryChanges.notify(session)
        return changed
    }

    suspend fun bookmark(
        session: AccountSessionSnapshot,
        titleId: String,
        desired: Boolean,
        providerId: String = "animeheaven",
    ): AnimeLibraryEntry {
        require(
            (if (providerId == "animeheaven") AnimeHeavenPolicy.titleId(titleId)
            else AdditionalAnimePolicy.titleId(providerId, titleId)) != null
        )
        check(session.isCurrent())
        // animeheaven bookmarks use POST to add and DELETE to remove with no body; every other
        // provider uses PUT with a "bookmarked" flag in the body.
        val path = if (providerId == "animeheaven")
            "/anime/animeheaven/titles/$titleId/bookmark"
        else
            "/anime/connectors/$providerId/titles/$titleId/bookmark"
        val method = if (providerId == "animeheaven") {
            if (desired) "POST" else "DELETE"
        } else "PUT"
        val body = if (providerId == "animeheaven") {
            null
        } else {
            JSONObject().put("bookmarked", desired)
        }
        val response = ApiClient().call(
            session.endpoint,
            path,
            method,
            body,
            session.token,
            AnimeLibraryPolicy.MAX_BYTES,
            true,
            if (providerId == "animeheaven") 30 else 35,
        )
        check(session.isCurrent())
        val entry = AnimeLibraryPolicy.bookmark(response, session.user.id, titleId, desired, providerId)
        AnimeLibraryChanges.notify(session)
        return entry
    }

}
