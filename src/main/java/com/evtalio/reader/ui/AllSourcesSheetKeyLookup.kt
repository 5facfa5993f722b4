/*
 * Maps a lazy-list index to the key the given function returns for the site at that index.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.SourceSite

internal class AllSourcesSheetKeyLookup(
    private val key: (SourceSite) -> Any?,
    private val sites: List<SourceSite>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(sites[index])
    }
}
