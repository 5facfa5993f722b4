/*
 * Maps a list position to the key computed for the item there.
 */
package com.evtalio.reader.ui

internal class AnimeLibraryItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
