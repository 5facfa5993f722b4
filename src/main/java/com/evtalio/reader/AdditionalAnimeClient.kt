/*
 * Fetches a connector's catalog, title details and playable stream from the account endpoint, and
 * passes each raw response to AdditionalAnimePolicy for parsing tied to the user and provider.
 * Every call validates its inputs and checks the session is current both before and after the
 * request, throwing instead of returning data fetched under a stale session.
 */
package com.evtalio.reader

import android.net.Uri

internal class AdditionalAnimeClient {
    /**
     * Rejects any provider not in the policy's list with IllegalArgumentException, so a request
     * path is built only for a known connector.
     */
    private fun prefix(provider: String): String {
        require(provider in AdditionalAnimePolicy.providers)
        return "/anime/connectors/$provider"
    }

    suspend fun catalog(
        session: AccountSessionSnapshot,
        provider: String,
        query: String
    ): AdditionalAnimeCatalog {
        check(session.isCurrent())
        val body = ApiClient().call(
            session.endpoint, "${prefix(provider)}?q=${Uri.encode(AnimeHeavenPolicy.editQuery(query))}",
            token = session.token, maxResponseBytes = AdditionalAnimePolicy.MAX_BYTES, noStore = true, callTimeoutSeconds = 35
        )
        // This second check throws if the session changed while the request was in flight, so its
        // response is never parsed.
        check(session.isCurrent())
        return AdditionalAnimePolicy.catalog(body, session.user.id, provider)
    }

    suspend fun title(
        session: AccountSessionSnapshot,
        provider: String,
        id: String
    ): AdditionalAnimeTitle {
        // Ids go straight into the request path, so they must pass the policy's validation first.
        require(AdditionalAnimePolicy.titleId(provider, id) != null)
        check(session.isCurrent())
        val body = ApiClient().call(
            session.endpoint, "${prefix(provider)}/titles/$id", token = session.token,
            maxResponseBytes = AdditionalAnimePolicy.MAX_BYTES, noStore = true, callTimeoutSeconds = 35
        )
        check(session.isCurrent())
        return AdditionalAnimePolicy.title(body, session.user.id, provider, id)
    }

    suspend fun resolve(
        session: AccountSessionSnapshot,
        provider: String,
        titleId: String,
        episode: String
    ): AdditionalAnimeStream {
        require(
            AdditionalAnimePolicy.titleId(provider, titleId) != null &&
                AdditionalAnimePolicy.episodeId(provider, episode) != null
        )
        check(session.isCurrent())
        // Resolving is a POST and is given 45 seconds, where the read calls get 35.
        val body = ApiClient().call(
            session.endpoint,
            "${prefix(provider)}/titles/$titleId/episodes/$episode/resolve",
            method = "POST", token = session.token, maxResponseBytes = AdditionalAnimePolicy.MAX_BYTES,
            noStore = true, callTimeoutSeconds = 45
        )
        check(session.isCurrent())
        return AdditionalAnimePolicy.stream(
            body, session.user.id, provider, titleId, episode, session.endpoint
        )
    }
}
