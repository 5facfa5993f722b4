/*
 * Same index-to-contentType adapter: looks up items[index], then applies contentType.
 */
package com.evtalio.reader.ui

class IndexedContentTypeOther(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
