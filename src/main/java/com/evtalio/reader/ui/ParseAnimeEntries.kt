/*
 * Parses an anime connector JSON response into entries on the Default dispatcher, so the parsing
 * runs on a background pool instead of the caller's thread.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.AnimeConnectorEntry
import com.evtalio.reader.AnimeConnectorPolicy
import com.evtalio.reader.ConnectorStatusScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Parses the anime connector response for the expected owner. */
private suspend fun parseAnimeEntries(
    animeResponse: JSONObject,
    expected: ConnectorStatusScope,
): List<AnimeConnectorEntry> = withContext(Dispatchers.Default) {
    // Only the owner from the expected scope is passed to the policy parser.
    AnimeConnectorPolicy.parse(animeResponse, expected.owner)
}
