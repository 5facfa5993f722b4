/*
 * Persists the user's source order as comma-joined ids in private preferences and resolves them
 * against the catalog on read.
 */
package com.evtalio.reader

import android.content.Context

class MangaSourceOrderPreferences(context: Context) {
    private val values = context.applicationContext.getSharedPreferences("manga-source-order", Context.MODE_PRIVATE)

    fun read(catalog: List<SourceSite> = SourceCatalog.entries): List<SourceSite> {
        // Splitting reverses the join in save, and resolve adds catalog sources missing from the
        // saved ids.
        val saved = values.getString("ids", "").orEmpty().split(',')
        return MangaSourceOrder.resolve(saved, catalog)
    }

    fun save(sources: List<SourceSite>) {
        values.edit().putString("ids", sources.joinToString(",") { it.id }).apply()
    }
}
