/*
 * Turns a per-element content-type function into a lookup by list index.
 */
package com.evtalio.reader.ui

private class AnimeHeavenNestedTypeLookup(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
