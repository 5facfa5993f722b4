/*
 * Orders source sites by saved ids and moves one id within a list.
 */
package com.evtalio.reader

object MangaSourceOrder {
    fun resolve(savedIds: List<String>, catalog: List<SourceSite> = SourceCatalog.entries): List<SourceSite> {
        val automatic = catalog.associateBy { it.id }
        // Saved ids come first, then catalog ids not yet listed, and ids missing from the catalog
        // are dropped.
        return (savedIds + automatic.keys)
            .distinct()
            .mapNotNull(automatic::get)
    }

    fun move(ids: List<String>, id: String, offset: Int): List<String> {
        val from = ids.indexOf(id)
        val to = from + offset
        // The list is returned unchanged if the id is absent or the target is out of range; for
        // example, moving "c" by -1 in [a,b,c] gives [a,c,b].
        if (from < 0 || to !in ids.indices) return ids
        return ids.toMutableList().apply { add(to, removeAt(from)) }
    }
}
