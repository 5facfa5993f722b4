/*
 * Maps a list index to the non-null key computed for that item.
 */
package com.evtalio.reader.ui

internal class HomeScreenKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
