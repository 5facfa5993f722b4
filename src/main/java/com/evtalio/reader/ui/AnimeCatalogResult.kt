/*
 * Parses a catalog JSON response through AnimeCatalogPolicy, passing only the expected scope's
 * owner along with the response.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.AnimeAccountScope
import com.evtalio.reader.AnimeCatalog
import com.evtalio.reader.AnimeCatalogPolicy
import org.json.JSONObject

internal suspend fun animeCatalogResult(response: JSONObject, expected: AnimeAccountScope): AnimeCatalog =
    AnimeCatalogPolicy.parse(response, expected.owner)
