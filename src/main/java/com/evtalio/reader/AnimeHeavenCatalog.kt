/*
 * Search results for a query, tagged with the owner id they were loaded for.
 */
package com.evtalio.reader

data class AnimeHeavenCatalog(
    val ownerId: String,
    val query: String,
    val items: List<AnimeHeavenItem>,
)
