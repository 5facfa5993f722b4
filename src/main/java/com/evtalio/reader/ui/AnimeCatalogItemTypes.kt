/*
 * Adapts a per-item content-type function into an index-based lookup, reading the list on each
 * call.
 */
package com.evtalio.reader.ui

private class AnimeCatalogItemTypes(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
