/*
 * Same index-to-key adapter: looks up items[index], then applies key.
 */
package com.evtalio.reader.ui

class IndexedItemKeyOther(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
