/*
 * Filters its sources by the words of a query.
 */
package com.evtalio.reader

data class AnimeSourceCatalog(val ownerId: String, val sources: List<AnimeSource>) {
    fun search(query: String): List<AnimeSource> {
        val terms = AnimeCatalogPolicy.searchText(query).split(' ').filter { it.isNotBlank() }
        // Each term must be a substring of searchText over name, host and language joined
        // together; if no terms remain, every source matches.
        return sources.filter { source -> terms.all { it in AnimeCatalogPolicy.searchText("${source.name} ${source.host} ${source.language}") } }
    }
}
