/*
 * Turns a list index into a key built from that index and its item.
 */
package com.evtalio.reader.ui

class ReaderItemKey(
    private val key: (index: Int, item: String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
