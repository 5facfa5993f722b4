/*
 * Holds an owner's list of classics, searched by normalized terms and bookmarked by copying.
 * search keeps an item only when every query term appears in its combined fields. bookmark leaves
 * the catalog unchanged and returns a new one.
 */
package com.evtalio.reader

/** An owner's catalog of classics with term search and bookmarking. */
data class AnimeCatalog(val ownerId: String, val note: String, val items: List<AnimeClassic>) {
    fun search(query: String, savedOnly: Boolean): List<AnimeClassic> {
        val terms = AnimeCatalogPolicy.searchText(query).split(' ').filter(String::isNotBlank)
        return items.filter { item ->
            val held = !savedOnly || item.bookmarked
            // A blank query returns every held item.
            held && (terms.isEmpty() || terms.all {
                AnimeCatalogPolicy.searchText("${item.title} ${item.originalTitle} ${item.creator} ${item.year} ${item.description} ${item.kindLabel}").contains(it)
            })
        }
    }

    /**
     * An unknown id yields an equal copy, and every item sharing the id is updated.
     */
    fun bookmark(id: String, saved: Boolean): AnimeCatalog = copy(items = items.map { item -> if (item.id == id) item.copy(bookmarked = saved) else item })
}
