/*
 * Parses a source catalog JSON response through AnimeSourceCatalogPolicy, handing it the response
 * and only the owner taken from the expected account scope.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.AnimeAccountScope
import com.evtalio.reader.AnimeSourceCatalog
import com.evtalio.reader.AnimeSourceCatalogPolicy
import org.json.JSONObject

internal suspend fun animeSourceCatalogResult(
    response: JSONObject,
    expected: AnimeAccountScope,
): AnimeSourceCatalog =
    AnimeSourceCatalogPolicy.parse(response, expected.owner)
