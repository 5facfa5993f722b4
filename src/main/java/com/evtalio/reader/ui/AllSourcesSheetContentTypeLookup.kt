/*
 * Maps a lazy-list index to the content type the given function returns for the site at that
 * index.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.SourceSite

internal class AllSourcesSheetContentTypeLookup(
    private val contentType: (SourceSite) -> Any?,
    private val sites: List<SourceSite>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(sites[index])
    }
}
