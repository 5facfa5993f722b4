/*
 * Turns a per-element key function into a lookup by list index.
 */
package com.evtalio.reader.ui

private class AnimeHeavenCatalogKeyLookup(
    val key: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
