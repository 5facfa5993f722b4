/*
 * Turns a per-item content-type function into a per-index one over items.
 */
package com.evtalio.reader.ui

internal class AnimeLibraryItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
