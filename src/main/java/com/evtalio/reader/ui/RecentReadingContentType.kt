/*
 * Turns a per-card content-type function into an index lookup over a fixed card list.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.LibraryCardDisplay

internal class RecentReadingContentType(
    private val contentType: (LibraryCardDisplay) -> Any?,
    private val items: List<LibraryCardDisplay>,
) : (Int) -> Any? {
    /**
     * Out-of-range indexes throw, so callers must stay below items.size.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
